/*
 * Supplies a coroutine context element that makes an OpenTelemetry context current on whichever
 * thread a coroutine runs on, using the ThreadContextElement hooks that run on resume and on
 * suspend.
 */
package com.belrono.telemetry.tracing.internal

import io.opentelemetry.kotlin.context.Scope
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import io.opentelemetry.kotlin.context.Context as OtelContext

internal fun OtelContext.threadContextElement(): CoroutineContext {
    return OpenTelemetryThreadContextElement(this)
}

// Attaches the context on each thread the coroutine resumes on and detaches it when it suspends
private class OpenTelemetryThreadContextElement(
    private val otelContext: OtelContext
) : AbstractCoroutineContextElement(Key), ThreadContextElement<Scope> {
    /**
     * There is a single key, so a coroutine context holds at most one such element and adding
     * another replaces it.
     */
    private companion object Key : CoroutineContext.Key<OpenTelemetryThreadContextElement>
    /**
     * The Scope from attach becomes the saved state that restoreThreadContext receives and
     * detaches.
     */
    override fun updateThreadContext(context: CoroutineContext): Scope = otelContext.attach()
    override fun restoreThreadContext(context: CoroutineContext, oldState: Scope) = oldState.detach()
}
