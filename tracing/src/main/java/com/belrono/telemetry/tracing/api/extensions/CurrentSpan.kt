package com.belrono.telemetry.tracing.api.extensions

import com.belrono.telemetry.tracing.api.Span
import com.belrono.telemetry.tracing.api.Tracer
import com.belrono.telemetry.tracing.internal.OpenTelemetryContextElement
import com.belrono.telemetry.tracing.internal.OpenTelemetrySpan
import com.belrono.telemetry.tracing.internal.OpenTelemetryTracer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext

/**
 * Returns the span carried by the current coroutine context.
 *
 * Useful when a span was attached via `Span.asContextElement()` and you want to access or extend
 * it downstream without threading it through parameters. Falls back to [Tracer.currentSpan] when
 * the context carries no span or the tracer is not OpenTelemetry-backed.
 */
@DelicateCoroutinesApi
public suspend fun Tracer.coCurrentSpan(): Span {
    // The lookup only finds a span placed in this coroutine's context, for example through
    // `asContextElement()`.
    val element = currentCoroutineContext()[OpenTelemetryContextElement.Key]
    return if (element != null && this is OpenTelemetryTracer) {
        // Wraps the span stored in the element together with this tracer's context, so callers can
        // attach or extend it like any other span.
        OpenTelemetrySpan(element.context.extractSpan(), openTelemetry.context)
    } else {
        // Used when no element is present or the tracer is not OpenTelemetry-backed.
        currentSpan
    }
}
