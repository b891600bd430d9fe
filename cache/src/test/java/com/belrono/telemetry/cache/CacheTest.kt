/*
 * Tests the file cache: records written as lines and read back, the queue of cached paths,
 * malformed input, the limit on the number of files, and the order in which files already on disk
 * are queued. Each test gets its own temporary folder and builds a Cache over it with an empty
 * serializers module, since Record needs no polymorphism.
 */
package com.belrono.telemetry.cache

import com.belrono.telemetry.cache.api.CACHE
import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.read
import com.belrono.telemetry.cache.api.write
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.EmptySerializersModule
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class CacheTest {

    @Serializable
    data class Record(val name: String, val count: Long)

    private val folder = Files.createTempDirectory("cache").toOkioPath()

    private fun cache() = Cache.create(FileSystem.CACHE, folder, EmptySerializersModule())

    @Test
    fun writesAndReadsRecordsAndQueuesThePath() = runBlocking {
        val cache = cache()
        val records = listOf(Record("a", 1), Record("b", 2), Record("c", 3))
        cache.writer("events".toPath()).use { writer -> records.forEach { writer.write(it) } }
        cache.writer("later".toPath()).use { it.write(Record("d", 4)) }

        /**
         * Files written through the cache are queued under the path given to writer, while files
         * already on disk at creation are queued with the folder prefix, as the last test expects.
         */
        assertEquals("events".toPath(), cache.cachedFiles.first())
        // Stopping the collection keeps the files still queued for the next start.
        assertTrue(FileSystem.SYSTEM.exists(folder / "later"))
        /**
         * Records come back in the order they were written.
         */
        assertEquals(records, cache.reader("events".toPath()).use { it.read<Record>() })
        cache.delete("events".toPath())
        assertFalse(FileSystem.SYSTEM.exists(folder / "events"))
    }

    @Test
    fun malformedLineThrows() {
        FileSystem.SYSTEM.write(folder / "bad") { writeUtf8("{\"name\":\"a\",\"count\":1}\nnot json\n") }
        val cache = cache()
        // The second line is not JSON, so read throws instead of returning the first record; the
        // kotlinx serialization error is an IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { cache.reader("bad".toPath()).use { it.read<Record>() } }
    }

    @Test
    fun overflowDeletesTheOldestFile() {
        val cache = cache()
        // After 26 writes only file0 is gone, so the cache keeps at most 25 files and evicts the
        // oldest first.
        repeat(26) { i -> cache.writer("file$i".toPath()).use { it.write(Record("r", i.toLong())) } }

        assertFalse(FileSystem.SYSTEM.exists(folder / "file0"))
        assertTrue(FileSystem.SYSTEM.exists(folder / "file1"))
        assertTrue(FileSystem.SYSTEM.exists(folder / "file25"))
    }

    @Test
    fun existingFilesAreQueuedOldestFirst() = runBlocking {
        // Modification times decide the queue order, not names or creation order: old at 1000 ms,
        // mid at 2000 ms, new at 3000 ms.
        listOf("new" to 3_000L, "old" to 1_000L, "mid" to 2_000L).forEach { (name, time) ->
            FileSystem.SYSTEM.write(folder / name) { writeUtf8("") }
            (folder / name).toFile().setLastModified(time)
        }

        // take(3) stops the collection after the three existing files.
        val queued = cache().cachedFiles.take(3).toList()
        assertEquals(listOf(folder / "old", folder / "mid", folder / "new"), queued)
    }
}
