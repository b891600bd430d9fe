/*
 * Type aliases for raw and converted property maps.
 */
package com.belrono.telemetry.analytics.internal

private typealias UserDataMap = Map<String, String>

internal typealias PropertiesMap = Map<String, Any>

internal typealias AnalyticsSchemaPropertiesMap = Map<String, PropertyValue>
