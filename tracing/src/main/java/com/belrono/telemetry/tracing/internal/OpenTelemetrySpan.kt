/*
 * Adapts an OpenTelemetry Kotlin span to the library's Span interface. Status, attribute, event
 * and end calls pass through to the wrapped span, with string limits applied and millisecond
 * timestamps converted to nanoseconds. The nested Builder records a parent and a kind, then hands
 * them to a build function supplied by the tracer, which creates the real span. attach and
 * asContextElement both store the span in the implicit context: the first makes it current on the
 * calling thread, the second makes it current for a coroutine.
 */
package com.belrono.telemetry.tracing.internal

import com.belrono.telemetry.tracing.api.Span
import com.belrono.telemetry.tracing.api.SpanStatus
import com.belrono.telemetry.tracing.api.context.TracingContextScope
import io.opentelemetry.kotlin.factory.ContextFactory
import io.opentelemetry.kotlin.tracing.SpanKind
import io.opentelemetry.kotlin.tracing.StatusData
import kotlin.coroutines.CoroutineContext
import kotlin.text.take
import kotlin.time.Duration.Companion.milliseconds
import io.opentelemetry.kotlin.tracing.Span as OtelSpan

internal class OpenTelemetrySpan(
    private val span: OtelSpan,
    private val contextFactory: ContextFactory
) : Span {
    // Trace flags in W3C form: "01" when sampled, "00" otherwise
    override val context = Span.Context(
        span.spanContext.traceId,
        span.spanContext.spanId,
        if (span.spanContext.traceFlags.isSampled) "01" else "00"
    )

    override fun setStatus(status: SpanStatus) = when (status) {
        SpanStatus.Ok -> span.setStatus(StatusData.Ok)
        SpanStatus.Error -> span.setStatus(StatusData.Error(null))
        SpanStatus.Unset -> span.setStatus(StatusData.Unset)
    }

    /**
     * Keys are cut to 32 characters and values to 256; take returns shorter strings whole, so
     * "http.method" passes unchanged.
     */
    override fun setAttribute(key: String, value: String) = span.setStringAttribute(key.take(32), value.take(256))

    override fun addEvent(event: String) = span.addEvent(event.take(256))

    /**
     * Example: 1500 ms becomes 1_500_000_000 ns.
     */
    override fun addEvent(event: String, eventTimestampMs: Long) = span.addEvent(event.take(256), eventTimestampMs.milliseconds.inWholeNanoseconds)

    /**
     * Records the exception as an event named "exception" with type, message and stack trace
     * attributes; a null message is stored as an empty string, and the span status is left
     * unchanged.
     */
    override fun recordException(exception: Exception) {
        span.addEvent("exception") {
            setStringAttribute("exception.type", exception.errorTypeName())
            setStringAttribute("exception.message", exception.message ?: "")
            setStringAttribute("exception.stacktrace", exception.stackTraceToString())
        }
    }

    override fun end() = span.end()

    override fun end(endTimestampMs: Long) = span.end(endTimestampMs.milliseconds.inWholeNanoseconds)

    /**
     * The context stays attached until the returned scope's callback runs and detaches it.
     */
    override fun attach(): TracingContextScope {
        val contextScope = contextFactory.implicit().storeSpan(span).attach()
        return TracingContextScope { contextScope.detach() }
    }

    override fun asContextElement(): CoroutineContext {
        val otelContext = contextFactory.implicit().storeSpan(span)
        // Pairs an element that carries the context with a thread element that attaches the
        // context whenever the coroutine runs on a thread.
        return OpenTelemetryContextElement(otelContext) + otelContext.threadContextElement()
    }

    // The start timestamp handed to build is in nanoseconds
    class Builder(private val build: (parent: OtelSpan?, kind: SpanKind?, startTimestamp: Long?) -> Span) : Span.Builder {
        private var parentSpan: OtelSpan? = null
        /**
         * INTERNAL stays in effect when setSpanKind is never called.
         */
        private var spanKind: SpanKind = SpanKind.INTERNAL

        override fun setParent(parent: Span) {
            // Only spans created by this adapter can be parents, because the raw OpenTelemetry
            // span is needed; any other Span fails with IllegalArgumentException.
            require(parent is OpenTelemetrySpan)
            parentSpan = parent.span
        }

        override fun setSpanKind(kind: com.belrono.telemetry.tracing.api.SpanKind) {
            spanKind = when (kind) {
                com.belrono.telemetry.tracing.api.SpanKind.Internal -> SpanKind.INTERNAL
                com.belrono.telemetry.tracing.api.SpanKind.Client -> SpanKind.CLIENT
            }
        }

        override fun startSpan(): Span {
            // A null start timestamp leaves the start time to the build function.
            return build(parentSpan, spanKind, null)
        }

        override fun startSpan(startTimestampMs: Long): Span {
            return build(parentSpan, spanKind, startTimestampMs.milliseconds.inWholeNanoseconds)
        }
    }
}
