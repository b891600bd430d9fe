package com.belrono.telemetry.core.api

import com.belrono.telemetry.core.api.processors.EventProcessor
import kotlinx.serialization.modules.SerializersModule

/**
 * A feature installed into [UnifiedTelemetry]; its companion object usually implements this.
 */
interface UnifiedTelemetryFeature<Config, Feature> {
    /**
     * The key the feature is registered under.
     */
    val name: String

    /**
     * Merged with the other features' modules to serialize their events.
     */
    val serializersModule: SerializersModule

    /**
     * Called once by UnifiedTelemetry.create with the processor shared by all features.
     */
    fun provide(processor: EventProcessor, block: (Config) -> Unit): Feature
}
