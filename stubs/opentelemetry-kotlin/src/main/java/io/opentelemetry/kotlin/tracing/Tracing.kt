// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.tracing): tracers and spans
// of the OpenTelemetry Java SDK. Timestamps are in nanoseconds.
package io.opentelemetry.kotlin.tracing

import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.kotlin.AttributesBuilder
import io.opentelemetry.kotlin.context.Context
import io.opentelemetry.sdk.trace.SdkTracerProvider
import java.util.concurrent.TimeUnit.NANOSECONDS
import io.opentelemetry.api.trace.Span as JavaSpan
import io.opentelemetry.api.trace.SpanKind as JavaSpanKind
import io.opentelemetry.api.trace.Tracer as JavaTracer

class TracerProvider internal constructor(private val delegate: SdkTracerProvider) {
    fun getTracer(name: String): Tracer = Tracer(delegate.get(name))
}

class Tracer internal constructor(private val delegate: JavaTracer) {
    /**
     * Starts a span under [parentContext], or under the current context when it is null.
     */
    fun startSpan(
        name: String,
        parentContext: Context? = null,
        spanKind: SpanKind = SpanKind.INTERNAL,
        startTimestamp: Long? = null,
    ): Span {
        val builder = delegate.spanBuilder(name).setSpanKind(JavaSpanKind.valueOf(spanKind.name))
        parentContext?.let { builder.setParent(it.delegate) }
        startTimestamp?.let { builder.setStartTimestamp(it, NANOSECONDS) }
        return Span(builder.startSpan())
    }
}

class Span internal constructor(internal val delegate: JavaSpan) {
    val spanContext: SpanContext get() = delegate.spanContext

    fun setStatus(status: StatusData) {
        when (status) {
            StatusData.Ok -> delegate.setStatus(StatusCode.OK)
            StatusData.Unset -> delegate.setStatus(StatusCode.UNSET)
            is StatusData.Error -> delegate.setStatus(StatusCode.ERROR, status.description.orEmpty())
        }
    }

    fun setStringAttribute(key: String, value: String) {
        delegate.setAttribute(key, value)
    }

    fun addEvent(name: String, timestamp: Long? = null, attributes: AttributesBuilder.() -> Unit = {}) {
        val eventAttributes = AttributesBuilder().apply(attributes).delegate.build()
        if (timestamp == null) {
            delegate.addEvent(name, eventAttributes)
        } else {
            delegate.addEvent(name, eventAttributes, timestamp, NANOSECONDS)
        }
    }

    fun end() = delegate.end()

    fun end(timestamp: Long) = delegate.end(timestamp, NANOSECONDS)
}

enum class SpanKind { INTERNAL, SERVER, CLIENT, PRODUCER, CONSUMER }

sealed class StatusData {
    object Ok : StatusData()

    object Unset : StatusData()

    class Error(val description: String?) : StatusData()
}
