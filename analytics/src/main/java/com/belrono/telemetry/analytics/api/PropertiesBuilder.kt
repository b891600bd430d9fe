/*
 * Collects typed event properties into a map. Names that start with "__" are skipped, other names
 * are cut to 128 characters, and string values are cut to 256. A later write to the same cut name
 * replaces the earlier value, so two long names that share a 128-character prefix collide.
 */
package com.belrono.telemetry.analytics.api

class PropertiesBuilder internal constructor(
    internal val properties: MutableMap<String, Any> = mutableMapOf()
) {
    // Names starting with "__" are reserved and silently ignored.
    fun property(name: String, value: Boolean) {
        if(name.startsWith("__")) { return }
        properties[name.sanitizeName()] = value
    }
    fun property(name: String, value: String) {
        if(name.startsWith("__")) { return }
        properties[name.sanitizeName()] = value.sanitizeValue()
    }
    fun property(name: String, value: Long) {
        if(name.startsWith("__")) { return }
        properties[name.sanitizeName()] = value
    }
    fun property(name: String, value: Double) {
        if(name.startsWith("__")) { return }
        properties[name.sanitizeName()] = value
    }

    private fun String.sanitizeName(): String {
        return take(128)
    }

    private fun String.sanitizeValue(): String {
        return take(256)
    }
}
