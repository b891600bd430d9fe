package com.belrono.telemetry.core.internal

import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.write
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.core.api.processors.EventProcessor
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import okio.Path.Companion.toPath

/**
 * Writes each event as one JSON line into a cache file of its own, named after the event id, so
 * calls from several threads never share a writer.
 */
internal class CacheEventProcessor(
    private val cache: Cache,
    private val applicationId: String,
    private val domainId: String?,
) : EventProcessor {

    override fun process(event: (eventId: Uuid, eventTimestamp: Instant, applicationId: String, domainId: String?) -> EventSchema) {
        // A random id names the file, so two events never share a file or a writer.
        val eventId = Uuid.random()
        // The timestamp is taken before the event lambda runs.
        val schema = event(eventId, Clock.System.now(), applicationId, domainId)
        // Writing as EventSchema adds the type discriminator that read<EventSchema> needs. Closing
        // the writer queues the file.
        cache.writer(eventId.toString().toPath()).use { it.write<EventSchema>(schema) }
    }
}
