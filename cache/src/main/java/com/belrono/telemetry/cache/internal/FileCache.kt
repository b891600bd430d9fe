/*
 * Keeps a folder of line-per-record JSON files and announces finished files on a channel holding
 * at most 25 paths. The constructor creates the folder and queues the files already there, oldest
 * first. Each closed writer queues its path, and on overflow the oldest path is dropped and its
 * file deleted. Readers and writers share one Json configuration.
 */
package com.belrono.telemetry.cache.internal

import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.CacheReader
import com.belrono.telemetry.cache.api.CacheWriter
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.buffer

internal class FileCache(
    private val fileSystem: FileSystem,
    private val folderPath: Path,
    serializersModule: SerializersModule,
) : Cache {

    /**
     * Defaults are always written, and unknown keys are skipped when decoding, so records with
     * extra fields still decode.
     */
    private val json = Json {
        this.encodeDefaults = true
        this.ignoreUnknownKeys = true
        this.serializersModule = serializersModule
    }

    // When the buffer is full, the oldest entry is dropped and its file deleted.
    private val _cachedFiles = Channel<Path>(
        capacity = MAX_CACHED_FILES,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
        onUndeliveredElement = ::onDroppedCacheFile,
    )

    /**
     * consumeAsFlow lets this Flow be collected only once; a second collection throws.
     */
    override val cachedFiles: Flow<Path> = _cachedFiles.consumeAsFlow()

    init {
        ensureFolderExists()

        // Sorting by modification time makes overflow drop the oldest files: with 30 files
        // present, the first 5 sent are deleted.
        fileSystem.list(folderPath)
            .sortedBy { fileSystem.metadata(it).lastModifiedAtMillis }
            .forEach {
                _cachedFiles.trySend(it)
            }
    }

    override fun writer(
        path: Path,
    ): CacheWriter {
        // The folder may have been removed since construction.
        ensureFolderExists()

        // The path is queued only after close flushes, so collectors never see a file still being
        // appended; closing two writers for one path queues it twice.
        return FileCacheWriter(
            json = json,
            sink = fileSystem.appendingSink(folderPath.resolve(path)).buffer(),
            onClose = {
                _cachedFiles.trySend(path)
            },
        )
    }

    override fun reader(
        path: Path,
    ): CacheReader = FileCacheReader(
        json = json,
        source = fileSystem.source(folderPath.resolve(path)).buffer(),
    )

    override fun delete(
        path: Path,
    ) {
        fileSystem.delete(folderPath.resolve(path))
    }

    /**
     * Called for paths dropped on overflow; deletes the file so disk use stays bounded.
     * Also called when the collection stops and the channel is cancelled: those files are kept.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun onDroppedCacheFile(
        path: Path,
    ) {
        if (_cachedFiles.isClosedForSend) return
        fileSystem.delete(folderPath.resolve(path))
    }

    private fun ensureFolderExists() {
        if (!fileSystem.exists(folderPath)) {
            fileSystem.createDirectories(folderPath)
        }
    }

    private companion object {

        private const val MAX_CACHED_FILES = 25
    }
}
