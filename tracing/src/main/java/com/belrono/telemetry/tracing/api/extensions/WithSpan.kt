package com.belrono.telemetry.tracing.api.extensions

import com.belrono.telemetry.tracing.api.Tracer
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

/**
 * Wraps a cold [Flow] in a span created from the [tracer].
 *
 * Every time the returned flow is collected, a new span is started (parented to the span of the
 * collecting coroutine, if any), the upstream flow runs within that span's context, and the span
 * is ended when the flow completes.
 *
 * @param tracer The tracer being used to track the traces being created.
 * @param spanName The name of the span to create.
 * @return The modified Flow wrapping [this] in a new `Span` named [spanName].
 */
public fun <T> Flow<T>.withSpan(tracer: Tracer, spanName: String): Flow<T> = flow {
    // Pass on whatever context we already have, if any.
    val builder = tracer.newSpan(spanName).apply {
        // Resolved inside the flow builder, so the parent is taken anew at each collection from
        // the collector's context.
        setParent(parent = tracer.coCurrentSpan())
    }
    val span = builder.startSpan()
    // `flowOn` puts only the upstream in the span's context, and the collector keeps its own.
    // `onCompletion` ends the span on normal completion, error or cancellation.
    emitAll(
        flow = this@withSpan
            .flowOn(span.asContextElement())
            .onCompletion { span.end() },
    )
}

/**
 * Runs [block] within a new span named [spanName]; usable independently of coroutines.
 */
public fun <T> Tracer.withSpan(
    spanName: String,
    block: () -> T,
): T {
    val span = newSpan(spanName).startSpan()
    try {
        // The scope is closed before the span ends, including when `block` returns or throws.
        span.attach().use {
            return block()
        }
    } finally {
        span.end()
    }
}

/**
 * Coroutine-friendly variant for call sites that need cooperative execution but still rely on the
 * same span wiring.
 */
public suspend fun <T> Tracer.coWithSpan(
    spanName: String,
    block: suspend () -> T,
): T {
    val builder = newSpan(spanName).apply {
        // The parent is read from the coroutine context first, so nested coWithSpan calls chain to
        // the enclosing span.
        setParent(parent = this@coWithSpan.coCurrentSpan())
    }
    val span = builder.startSpan()
    try {
        return withContext(span.asContextElement()) {
            block()
        }
    } finally {
        // Also runs when `block` throws or the coroutine is cancelled.
        span.end()
    }
}
