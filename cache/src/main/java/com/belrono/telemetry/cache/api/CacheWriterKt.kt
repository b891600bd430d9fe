/*
 * Finds the serializer from the reified type, then writes one value.
 */
@file:JvmName("CacheWriterKt")

package com.belrono.telemetry.cache.api

import kotlinx.serialization.serializer

public inline fun <reified T> CacheWriter.write(
    value: T,
): Unit = write(
    serializer = serializer<T>(),
    value = value,
)
