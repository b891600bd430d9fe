package com.belrono.telemetry.tracing.api

import com.belrono.telemetry.core.api.UnifiedTelemetry

/**
 * Looks up the Tracing feature through its companion, which acts as the feature key.
 */
val UnifiedTelemetry.tracing: Tracing
    get() = this[Tracing]
