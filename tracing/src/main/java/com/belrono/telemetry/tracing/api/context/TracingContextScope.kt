package com.belrono.telemetry.tracing.api.context

/**
 * Closing it restores the span that was current before.
 */
fun interface TracingContextScope : AutoCloseable
