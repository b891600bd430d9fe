/*
 * Creates named tracers from the OpenTelemetry tracer provider, passing the same OpenTelemetry
 * instance so tracers can reach its context factory.
 */
package com.belrono.telemetry.tracing.internal

import com.belrono.telemetry.tracing.api.Tracer
import com.belrono.telemetry.tracing.api.Tracing
import io.opentelemetry.kotlin.OpenTelemetry

internal class OpenTelemetryTracing(
    private val openTelemetry: OpenTelemetry
) : Tracing {
    override fun newTracer(name: String): Tracer {
        return OpenTelemetryTracer(openTelemetry.tracerProvider.getTracer(name), openTelemetry)
    }
}
