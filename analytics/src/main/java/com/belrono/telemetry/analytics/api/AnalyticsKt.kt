/*
 * Reads the Analytics feature from UnifiedTelemetry, using the companion as the key.
 */
package com.belrono.telemetry.analytics.api

import com.belrono.telemetry.core.api.UnifiedTelemetry

val UnifiedTelemetry.analytics: Analytics
    get() = this[Analytics]
