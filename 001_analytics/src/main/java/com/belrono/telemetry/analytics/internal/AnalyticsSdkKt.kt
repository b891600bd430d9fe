package com.belrono.telemetry.analytics.internal

/**
 * Maps property names to string values.
 */
private typealias UserDataMap = Map<String, String>
