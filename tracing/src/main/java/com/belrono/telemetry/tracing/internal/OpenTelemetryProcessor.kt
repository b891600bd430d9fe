/*
 * Turns each ended, sampled OpenTelemetry span into a TracingPayload and hands it to the
 * EventProcessor, whose callback supplies the event id, timestamp, application id and domain id
 * used to build a TracingSchema. Only onEnd does work; the start, ending, flush and shutdown hooks
 * do nothing, so no span is held between calls.
 */
package com.belrono.telemetry.tracing.internal

import com.belrono.telemetry.core.api.processors.EventProcessor
import com.belrono.telemetry.tracing.api.SpanKind
import com.belrono.telemetry.tracing.api.SpanStatus

import io.opentelemetry.kotlin.context.Context
import io.opentelemetry.kotlin.export.OperationResultCode
import io.opentelemetry.kotlin.tracing.StatusData
import io.opentelemetry.kotlin.tracing.export.SpanProcessor
import io.opentelemetry.kotlin.tracing.model.ReadWriteSpan
import io.opentelemetry.kotlin.tracing.model.ReadableSpan

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Custom OpenTelemetry kotlin SpanProcessor that routes spans to the Hakky processor pipeline.
 */
internal class OpenTelemetryProcessor(
    private val processor: EventProcessor,
    private val clock: Clock,
) : SpanProcessor {

    /**
     * onStart has an empty body, so it is reported as not needed, while onEnd carries all the
     * forwarding.
     */
    override fun isStartRequired(): Boolean = false
    override fun isEndRequired(): Boolean = true

    override fun onStart(span: ReadWriteSpan, parentContext: Context) {
        // Optional span start handling
    }

    override fun onEnding(span: ReadWriteSpan) {
        // Called before the span ends (useful only if we read mutable state - "onEnd" is enough for copy to SpanData)
    }

    override fun onEnd(span: ReadableSpan) {
        // Spans whose trace flags are not sampled are dropped, such as children of a sampled-out
        // parent under the parent-based sampler.
        if (!span.spanContext.traceFlags.isSampled) {
            return
        }

        val spanData = span.toSpanData()
        val spanParentId = spanData.parent.spanId

        // If the span has no end timestamp, the clock is read at millisecond precision and scaled,
        // e.g. 1500 ms becomes 1500000000 ns; attribute values are stringified, so a Long 42
        // becomes "42".
        val payload = TracingPayload(
            traceId = spanData.spanContext.traceId,
            spanId = spanData.spanContext.spanId,
            // An all-zero parent span id means the span has no parent
            parentId = if (spanParentId != "0000000000000000") spanParentId else null,
            name = spanData.name,
            kind = when (spanData.spanKind) {
                // Only CLIENT keeps its kind; SERVER, PRODUCER, CONSUMER and INTERNAL all map to
                // Internal.
                io.opentelemetry.kotlin.tracing.SpanKind.CLIENT -> SpanKind.Client
                io.opentelemetry.kotlin.tracing.SpanKind.INTERNAL -> SpanKind.Internal
                else -> SpanKind.Internal
            },
            status = when (spanData.status) {
                is StatusData.Ok -> SpanStatus.Ok
                is StatusData.Error -> SpanStatus.Error
                else -> SpanStatus.Unset
            },
            attributes = spanData.attributes.mapValues { (_, value) -> value.toString() },
            startTimeUnixNano = spanData.startTimestamp,
            endTimeUnixNano = spanData.endTimestamp
                ?: clock.now().toEpochMilliseconds().toDuration(DurationUnit.MILLISECONDS).inWholeNanoseconds,
        )

        processor.process { eventId, eventTimestamp, applicationId, domainId ->
            TracingSchema(
                eventId = eventId,
                eventTimestamp = eventTimestamp,
                spans = payload,
                applicationId = applicationId,
                domainId = domainId,
            )
        }
    }

    /**
     * Nothing is buffered here, so there is nothing to flush.
     */
    override suspend fun forceFlush(): OperationResultCode {
        return OperationResultCode.Success
    }

    override suspend fun shutdown(): OperationResultCode {
        return OperationResultCode.Success
    }
}
