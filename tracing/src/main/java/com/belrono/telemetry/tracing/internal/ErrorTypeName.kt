package com.belrono.telemetry.tracing.internal

/**
 * Returns a best-effort, SDK-less error type string for a [Throwable].
 *
 * Preference order:
 * 1. Kotlin qualified name (when available)
 * 2. Kotlin simple name (when available)
 * 3. Platform class string fallback
 */
internal fun Throwable.errorTypeName(): String =
    this::class.qualifiedName ?: this::class.simpleName ?: this::class.toString()
