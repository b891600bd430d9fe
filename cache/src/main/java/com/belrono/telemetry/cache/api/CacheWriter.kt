/*
 * Contract for writing single records with a given serializer; closable.
 */
package com.belrono.telemetry.cache.api

import kotlinx.serialization.KSerializer

public interface CacheWriter : AutoCloseable {

    public fun <T> write(
        serializer: KSerializer<T>,
        value: T,
    )
}
