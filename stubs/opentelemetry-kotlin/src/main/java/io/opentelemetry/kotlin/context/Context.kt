// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.context): wraps the
// OpenTelemetry Java context.
package io.opentelemetry.kotlin.context

import io.opentelemetry.kotlin.tracing.Span
import io.opentelemetry.api.trace.Span as JavaSpan
import io.opentelemetry.context.Context as JavaContext
import io.opentelemetry.context.Scope as JavaScope

class Context internal constructor(internal val delegate: JavaContext) {
    /**
     * Makes this context the current one on this thread until the scope is detached.
     */
    fun attach(): Scope = Scope(delegate.makeCurrent())

    /**
     * The span stored in this context, or the invalid span when there is none.
     */
    fun extractSpan(): Span = Span(JavaSpan.fromContext(delegate))

    fun storeSpan(span: Span): Context = Context(delegate.with(span.delegate))
}

class Scope internal constructor(private val delegate: JavaScope) {
    fun detach() = delegate.close()
}

enum class ImplicitContextStorageMode { THREAD_LOCAL }
