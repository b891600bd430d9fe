package com.belrono.telemetry.tracing.api.extensions

import com.belrono.telemetry.tracing.api.Span
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * This method injects a [Span] in the flow coroutine and overrides the current
 * [Span.scope] and restores it after the flow [Flow.emitAll] completes.
 * This is an internal method, might change so be careful. In case you want
 * to use it, use it with care.
 */
fun <T> Flow<T>.wrap(span: Span) : Flow<T> = flow {
    // flowOn changes only the context of the upstream flow, so the span is active while upstream
    // runs, and the collector's own context is left as it was.
    emitAll(flowOn(span.asContextElement()))
}

/**
 * This method injects a [Span] in the current Coroutine or Thread scope and override the current
 * [Span.scope] and restores it after the block is done with the [block] execution.
 *
 * This is a tracing utility method, use it as usual as you would with [io.opentracing.Scope.use].
 */
fun <T> Span.wrap(block: () -> T) : T = attach().use {
    // use closes the scope from attach even if block throws, so the earlier current span is always
    // restored.
    return@use block()
}

/**
 * This method performs [Span.wrap] method in the coroutines context
 * so as this will exists for the coroutine execution.
 */
suspend inline fun <T> Span.coWrap(crossinline block: suspend () -> T): T =
    withContext(asContextElement()) {
        // The span travels as a coroutine context element, so it stays current when the coroutine
        // resumes on another thread.
        block()
    }
