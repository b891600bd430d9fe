/*
 * Decodes every remaining line of the source into one list, one record per line, stopping at end
 * of input.
 */
package com.belrono.telemetry.cache.internal

import com.belrono.telemetry.cache.api.CacheReader
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okio.BufferedSource

internal class FileCacheReader(
    private val json: Json,
    private val source: BufferedSource,
) : CacheReader {

    override fun <T> read(
        serializer: KSerializer<T>,
    ): List<T> {
        val result = mutableListOf<T>()

        do {
            // Null marks end of input, so an empty file gives an empty list; a line that fails to
            // decode throws.
            val line = source.readUtf8Line() ?: break
            result += json.decodeFromString(serializer, line)
        } while (true)

        return result
    }

    override fun close() {
        source.close()
    }
}
