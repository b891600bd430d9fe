package com.belrono.telemetry.core.api.processors

import com.belrono.telemetry.core.api.exporters.EventSchema
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Records one event built by [event]; may be called from any thread.
 */
interface EventProcessor {
    /**
     * domainId may be null. The returned schema is recorded as built.
     */
    fun process(event: (eventId: Uuid, eventTimestamp: Instant, applicationId: String, domainId: String?) -> EventSchema)
}
