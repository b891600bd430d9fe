/*
 * Sets the reserved "__amplitude" flag directly, bypassing the builder's reserved-name filter.
 */
package com.belrono.telemetry.analytics.api

fun PropertiesBuilder.amplitude() {
    properties["__amplitude"] = true
}
