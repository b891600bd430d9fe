package com.belrono.telemetry.cache.api

import com.belrono.telemetry.cache.internal.FileCache
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path

/**
 * File-based cache of serialized records.
 *
 * **Format:** One record per line, serialized as JSON.
 */
public interface Cache {

    /**
     * [Flow] of cached file paths.
     */
    public val cachedFiles: Flow<Path>

    /**
     * Opens an appending writer; closing it queues the path into cachedFiles.
     */
    public fun writer(
        path: Path,
    ): CacheWriter

    public fun reader(
        path: Path,
    ): CacheReader

    /**
     * Path is resolved against the cache folder before deletion.
     */
    public fun delete(
        path: Path,
    )

    public companion object {

        // The folder path is normalized once here so every resolved path shares one form.
        public fun create(
            fileSystem: FileSystem,
            folderPath: Path,
            serializersModule: SerializersModule,
        ): Cache = FileCache(
            fileSystem = fileSystem,
            folderPath = folderPath.normalized(),
            serializersModule = serializersModule,
        )
    }
}
