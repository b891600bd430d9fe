/*
 * Finds the serializer from the reified type, so callers pass none.
 */
@file:JvmName("CacheReaderKt")

package com.belrono.telemetry.cache.api

import kotlinx.serialization.serializer

public inline fun <reified T> CacheReader.read(): List<T> =
    read(serializer<T>())
