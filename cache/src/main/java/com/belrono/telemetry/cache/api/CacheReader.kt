/*
 * Contract for decoding a cached file's records with a given serializer.
 */
package com.belrono.telemetry.cache.api

import kotlinx.serialization.KSerializer

public interface CacheReader : AutoCloseable {

    public fun <T> read(
        serializer: KSerializer<T>,
    ): List<T>
}
