/*
 * Implements the library Tracer on top of an OpenTelemetry tracer; the builders it returns create
 * real spans through tracer.startSpan.
 */
package com.belrono.telemetry.tracing.internal

import com.belrono.telemetry.tracing.api.Span
import com.belrono.telemetry.tracing.api.Tracer
import io.opentelemetry.kotlin.OpenTelemetry
import io.opentelemetry.kotlin.tracing.SpanKind
import io.opentelemetry.kotlin.tracing.Tracer as OtelTracer

internal class OpenTelemetryTracer(
    private val tracer: OtelTracer,
    internal val openTelemetry: OpenTelemetry
) : Tracer {
    /**
     * Each read wraps the span currently held by the implicit context in a new adapter; nothing is
     * cached.
     */
    override val currentSpan: Span
        get() = OpenTelemetrySpan(openTelemetry.context.implicit().extractSpan(), openTelemetry.context)
    override fun newSpan(spanName: String): Span.Builder {
        return OpenTelemetrySpan.Builder { parent, spanKind, startTimestamp ->
            val context = parent?.let { openTelemetry.context.implicit().storeSpan(it) }
            val span = tracer.startSpan(spanName, context, spanKind ?: SpanKind.INTERNAL, startTimestamp)
            OpenTelemetrySpan(span, openTelemetry.context)
        }
    }
}
