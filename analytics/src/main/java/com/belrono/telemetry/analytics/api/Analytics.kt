/*
 * Declares the analytics API and registers it as a telemetry feature. The companion supplies
 * serializers for Uuid values and for analytics schema keys. Its provide method runs the config
 * block on a fresh Config, then wraps the given processor in AnalyticsSdk.
 */
package com.belrono.telemetry.analytics.api

import com.belrono.telemetry.analytics.internal.AnalyticsSchema
import com.belrono.telemetry.analytics.internal.AnalyticsSdk
import com.belrono.telemetry.core.api.UnifiedTelemetryFeature
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.core.api.processors.EventProcessor
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

interface Analytics {
    fun setUserData(businessId: String, userId: String?)
    fun clearUserData()
    fun setDefaultProperties(block: PropertiesBuilder.() -> Unit)
    fun clearDefaultProperties()
    /**
     * The default block adds no properties.
     */
    fun logEvent(name: String, block: PropertiesBuilder.() -> Unit = {})

    class Config

    companion object : UnifiedTelemetryFeature<Config, Analytics> {
        override val serializersModule: SerializersModule = SerializersModule {
            contextual(Uuid::class, Uuid.serializer())
            // Lets values typed as EventSchema be encoded and decoded as AnalyticsSchema through
            // its Key serializer.
            polymorphic(EventSchema::class) {
                subclass(
                    AnalyticsSchema::class,
                    AnalyticsSchema.Key.serializer(),
                )
            }
        }
        override fun provide(
            processor: EventProcessor,
            block: (Config) -> Unit,
        ): Analytics = Config()
            .apply(block)
            .let {
                AnalyticsSdk(processor)
            }
        /**
         * Fixed feature name exposed through UnifiedTelemetryFeature.
         */
        override val name: String = "analytics-v2"
    }
}
