/*
 * Keeps user and default properties in atomic references to immutable maps and attaches them to
 * each logged event. logEvent collects the event's own properties, and process merges them with
 * the currently stored maps before handing the processor a factory that builds an AnalyticsSchema.
 */
package com.belrono.telemetry.analytics.internal

import com.belrono.telemetry.analytics.api.Analytics
import com.belrono.telemetry.analytics.api.PropertiesBuilder
import com.belrono.telemetry.core.api.processors.EventProcessor
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

internal class AnalyticsSdk(private val processor: EventProcessor) : Analytics {
  private val userProperties = atomic(emptyMap<String, Any>())
  private val defaultProperties = atomic(emptyMap<String, Any>())

  override fun setUserData(businessId: String, userId: String?) {
    val updatedUserProperties = buildMap {
      put(BUSINESS_ID, businessId)
      if (userId != null) put(USER_ID, userId)
    }

    // This replaces the map rather than merging it, so a call without userId drops any earlier
    // user_id.
    userProperties.update { updatedUserProperties }
  }

  override fun clearUserData() {
    userProperties.update { emptyMap() }
  }

  override fun setDefaultProperties(block: PropertiesBuilder.() -> Unit) {
    val builder = PropertiesBuilder()
    builder.block()
    val updatedDefaultProperties = builder.properties
    // This merges into the existing defaults, and a repeated key takes the newest value.
    defaultProperties.update { it + updatedDefaultProperties }
  }

  override fun clearDefaultProperties() {
    defaultProperties.update { emptyMap() }
  }

  override fun logEvent(name: String, block: PropertiesBuilder.() -> Unit) {
    val builder = PropertiesBuilder()
    builder.block()

    process(name, builder.properties)
  }

  private fun process(name: String, properties: PropertiesMap) {
    // Map plus lets the right side win on duplicate keys, so user data overrides defaults and
    // defaults override event properties; an event's business_id is replaced by the stored one.
    val mergedProperties =
        properties.toPropertyMap() +
            defaultProperties.value.toPropertyMap() +
            userProperties.value.toPropertyMap()

    processor.process { eventId, eventTimestamp, applicationId, domainId ->
      AnalyticsSchema(
          eventId = eventId,
          eventTimestamp = eventTimestamp,
          eventName = name,
          eventProperties = mergedProperties,
          applicationId = applicationId,
          domainId = domainId,
      )
    }
  }

  /**
   * Values of other types, such as Int or Float, are dropped, so 5 survives only when passed as
   * 5L.
   */
  private fun PropertiesMap.toPropertyMap(): AnalyticsSchemaPropertiesMap =
      mapNotNull { (key, value) ->
            when (value) {
              is Boolean -> key to PropertyValue.Boolean(value)
              is String -> key to PropertyValue.String(value)
              is Long -> key to PropertyValue.Long(value)
              is Double -> key to PropertyValue.Double(value)
              else -> null
            }
          }
          .toMap()

  private companion object {
    const val USER_ID = "user_id"
    const val BUSINESS_ID = "business_id"
  }
}
