/*
 * Appends each value as one JSON line, and on close flushes, closes, then runs the callback.
 */
package com.belrono.telemetry.cache.internal

import com.belrono.telemetry.cache.api.CacheWriter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okio.BufferedSink

internal class FileCacheWriter(
    private val json: Json,
    private val sink: BufferedSink,
    private val onClose: () -> Unit,
) : CacheWriter {

    override fun <T> write(
        serializer: KSerializer<T>,
        value: T,
    ) {
        sink.writeUtf8(json.encodeToString(serializer, value))
        sink.writeUtf8("\n")
        // emit pushes the buffered bytes to the file after every record.
        sink.emit()
    }

    override fun close() {
        sink.flush()
        sink.close()

        // Skipped if flush or close throws.
        onClose()
    }
}
