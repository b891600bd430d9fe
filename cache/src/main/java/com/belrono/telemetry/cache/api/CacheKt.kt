/*
 * Exposes the system file system under a cache-specific name.
 */
@file:JvmName("CacheKt")

package com.belrono.telemetry.cache.api

import okio.FileSystem

public val FileSystem.Companion.CACHE: FileSystem
    get() = FileSystem.SYSTEM
