package com.belrono.telemetry.tracing.api.extensions

import com.belrono.telemetry.tracing.api.Span
import com.belrono.telemetry.tracing.api.Tracer
import com.belrono.telemetry.tracing.internal.OpenTelemetrySpan
import com.belrono.telemetry.tracing.internal.OpenTelemetryTracer
import com.belrono.telemetry.tracing.internal.propagationOpenTelemetry
import io.opentelemetry.kotlin.OpenTelemetry
import io.opentelemetry.kotlin.propagation.TextMapGetter

/**
 * Returns a new [Span] instance based on the span context extracted from the provided string.
 *
 * The [traceParent] string is parsed as a W3C Trace Context `traceparent` header using the
 * propagator of the given [tracer], allowing span information to be propagated across services.
 *
 * @param tracer The tracer whose OpenTelemetry instance is used; must be OpenTelemetry-backed.
 * @param traceParent A string containing the version, trace ID, span ID and trace flags separated
 *   by hyphens. For example, "00-ca3e6d5b72a68fbfec60ed5c671270d8-fe5d6b7c38a189c5-01".
 * @return A [Span] instance wrapping the extracted span context.
 */
public fun Span.Companion.fromTraceParent(tracer: Tracer, traceParent: String): Span {
    // Fails with IllegalArgumentException for any other Tracer, since only OpenTelemetryTracer
    // exposes `openTelemetry`.
    require(tracer is OpenTelemetryTracer)

    return spanFromTraceParent(
        openTelemetry = tracer.openTelemetry,
        traceParent = traceParent,
    )
}

/**
 * @deprecated Relies on global SDK state rather than on the [Tracer] that will hold the child
 * [Span]. Please use the [Span.Companion.fromTraceParent] overload that takes the [Tracer].
 */
@Deprecated(
    message = "Provide the active Tracer; this overload relies on global SDK state and will be " +
        "removed.",
    replaceWith = ReplaceWith("fromTraceParent(tracer, traceParent)"),
    level = DeprecationLevel.ERROR,
)
/**
 * Cannot be called (ERROR level). It resolves the instance through `propagationOpenTelemetry()`
 * instead of a tracer.
 */
public fun Span.Companion.fromTraceParent(traceParent: String): Span =
    spanFromTraceParent(
        openTelemetry = propagationOpenTelemetry(),
        traceParent = traceParent,
    )

public fun spanFromTraceParent(openTelemetry: OpenTelemetry, traceParent: String): Span {
    // The carrier is the traceparent string itself, exposed under the single "traceparent" key.
    val getter = object : TextMapGetter<String> {
        // The carrier argument is ignored. Every lookup answers from the captured `traceParent`.
        override fun keys(carrier: String): Set<String> = setOf("traceparent")

        override fun get(carrier: String, key: String): String? {
            // Only the traceparent key yields a value, so keys such as tracestate see nothing.
            return if (key == "traceparent") traceParent else null
        }

        // Gives an empty list for any other key and a single element for traceparent.
        override fun getAll(carrier: String, key: String): List<String> =
            listOfNotNull(get(carrier, key))
    }

    // Extraction starts from the implicit current context, so the result is layered on whatever
    // that context already holds.
    val propagatedContext = openTelemetry.propagator.extract(
        context = openTelemetry.context.implicit(),
        carrier = traceParent,
        getter = getter,
    )

    return OpenTelemetrySpan(
        span = propagatedContext.extractSpan(),
        contextFactory = openTelemetry.context,
    )
}
