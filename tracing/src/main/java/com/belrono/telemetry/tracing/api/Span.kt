package com.belrono.telemetry.tracing.api

import com.belrono.telemetry.tracing.api.context.TracingContextScope
import kotlin.coroutines.CoroutineContext

/**
 * A unit of traced work; timestamps are in milliseconds.
 */
interface Span {
    val context: Context

    fun setStatus(status: SpanStatus)
    fun setAttribute(key: String, value: String)
    fun addEvent(event: String)
    fun addEvent(event: String, eventTimestampMs: Long)
    fun recordException(exception: Exception)
    fun end()
    fun end(endTimestampMs: Long)

    /**
     * Makes this span current on this thread until the returned scope is closed.
     */
    fun attach(): TracingContextScope

    /**
     * Makes this span current in the coroutine that runs with the returned context.
     */
    fun asContextElement(): CoroutineContext

    /**
     * Ids in hex as in a W3C traceparent; flags "01" when sampled.
     */
    data class Context(val traceId: String, val spanId: String, val flags: String)

    interface Builder {
        fun setParent(parent: Span)
        fun setSpanKind(kind: SpanKind)
        fun startSpan(): Span
        fun startSpan(startTimestampMs: Long): Span
    }

    /**
     * Empty on purpose, so extensions such as fromTraceParent can be called as
     * Span.fromTraceParent.
     */
    companion object
}
