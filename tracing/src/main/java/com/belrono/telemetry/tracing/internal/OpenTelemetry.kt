package com.belrono.telemetry.tracing.internal

import com.belrono.telemetry.core.api.processors.EventProcessor

import io.opentelemetry.kotlin.OpenTelemetry
import io.opentelemetry.kotlin.context.ImplicitContextStorageMode
import io.opentelemetry.kotlin.createOpenTelemetry
import io.opentelemetry.kotlin.tracing.export.compositeSpanProcessor
import io.opentelemetry.kotlin.tracing.export.otlpHttpSpanExporter
import io.opentelemetry.kotlin.tracing.export.simpleSpanProcessor
import io.opentelemetry.kotlin.tracing.sampling.alwaysOn
import io.opentelemetry.kotlin.tracing.sampling.parentBased

import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Clock

/**
 * Most recent SDK instance installed by [initOpenTelemetrySdk].
 */
private val activeOpenTelemetry = AtomicReference<OpenTelemetry?>(null)

/**
 * Built only on first use, so a process that installs an SDK before any propagation never creates
 * it.
 */
private val fallbackOpenTelemetry: OpenTelemetry by lazy {
    createOpenTelemetry {
        propagator {
            w3cTraceContext()
        }
    }
}

/**
 * Returns the SDK that should be used for HTTP propagation.
 *
 * The resolution order is:
 * 1. The current value installed by [initOpenTelemetrySdk] in this process.
 * 2. A fallback SDK that only propagates W3C trace context.
 */
internal fun propagationOpenTelemetry(): OpenTelemetry {
    // A later initOpenTelemetrySdk call replaces the active SDK, so propagation always follows the
    // most recent install.
    return activeOpenTelemetry.get() ?: fallbackOpenTelemetry
}

/**
 * Initializes and installs the OpenTelemetry kotlin SDK with the given service name.
 *
 * This function:
 * - Creates an OpenTelemetry kotlin SDK instance
 * - Stores it as the active SDK used for HTTP propagation
 * - Configures text map propagators for distributed tracing
 * - Sets up the OpenTelemetryProcessor to route spans to Hakky
 * - Optionally adds an OTLP exporter for external backends (e.g. Jaeger)
 *
 * OpenTelemetry kotlin creates parent-child relationships for spans started inside other spans, whether in the same thread or
 * propagated across threads (using messages with trace context headers like `traceparent`).
 * If a span already exists, the new span becomes its child. If not, a new root span is created.
 *
 * @param serviceName The name of your service (e.g. "MyApp"), used in span metadata
 * @param otlpExporterEnabled Whether to enable OTLP export
 * @param otlpExporterEndpoint Optional OTLP HTTP endpoint (e.g. "http://localhost:4318/v1/traces")
 * @param processor Internal processor that routes spans to the Hakky processor pipeline
 * @param clock Clock used to timestamp the event payload
 * @return The installed OpenTelemetry kotlin SDK instance
 */
fun initOpenTelemetrySdk(
    serviceName: String,
    otlpExporterEnabled: Boolean,
    otlpExporterEndpoint: String?,
    processor: EventProcessor,
    clock: Clock = Clock.System
): OpenTelemetry {
    val openTelemetry = createOpenTelemetry {
        // Thread-local storage means the current context does not follow a coroutine across
        // threads on its own.
        context { setStorageMode(ImplicitContextStorageMode.THREAD_LOCAL) }
        resource { setStringAttribute("service.name", serviceName) }
        tracerProvider {
            // Spans with a parent reuse its sampling decision; root spans are always sampled.
            sampler { parentBased(alwaysOn()) }
            export {
                // Always forward sampled spans into Hakky SDK
                val spanProcessor = OpenTelemetryProcessor(processor, clock)

                // Conditionally add OTLP exporter if enabled by user
                if (otlpExporterEnabled && otlpExporterEndpoint != null) {
                    // Both processors see every span; the OTLP path is added only when the flag is
                    // set and an endpoint is given.
                    compositeSpanProcessor(
                        spanProcessor,
                        simpleSpanProcessor(otlpHttpSpanExporter(otlpExporterEndpoint)),
                    )
                } else {
                    // Only use internal processor (no OTLP)
                    spanProcessor
                }
            }
        }
        // Trace context and baggage are both injected and extracted, unlike the fallback, which
        // carries trace context alone.
        propagator {
            composite(w3cTraceContext(), w3cBaggage())
        }
    }

    // Installed only after the SDK is fully built, so readers never see a partially configured
    // instance.
    activeOpenTelemetry.set(openTelemetry)
    return openTelemetry
}
