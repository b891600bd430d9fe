/*
 * Wraps an OpenTelemetry Context as a coroutine context element, so the context can travel with a
 * coroutine and be looked up through the companion Key.
 */
package com.belrono.telemetry.tracing.internal

import io.opentelemetry.kotlin.context.Context

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that carries an OpenTelemetry [Context].
 */
internal class OpenTelemetryContextElement(
    val context: Context,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<OpenTelemetryContextElement>
}
