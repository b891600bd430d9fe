/*
 * Builds the telemetry container. The create block registers the features, and their serializers
 * modules are merged into one Cache. Each feature is then built against a single
 * CacheEventProcessor that stamps events with the application and domain ids. Afterwards get looks
 * features up by name.
 */
package com.belrono.telemetry.core.api

import com.belrono.telemetry.cache.api.CACHE
import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.core.api.processors.EventProcessor
import com.belrono.telemetry.core.internal.CacheEventProcessor
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path

/**
 * The installed features, sharing one event processor that writes their events to the cache.
 */
class UnifiedTelemetry private constructor(private val features: Map<String, Any?>) {

    /**
     * The cast is unchecked; it holds because the value comes from the same feature's provide, as
     * long as no two features share a name. A provide that returns null also reads as not
     * installed.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <Feature> get(feature: UnifiedTelemetryFeature<*, Feature>): Feature =
        checkNotNull(features[feature.name]) { "Feature ${feature.name} is not installed" } as Feature

    class Builder internal constructor() {
        /**
         * Keyed by the feature object, so installing the same feature twice keeps only the last
         * block.
         */
        internal val features = mutableMapOf<UnifiedTelemetryFeature<*, *>, (EventProcessor) -> Any?>()

        fun <Config, Feature> install(feature: UnifiedTelemetryFeature<Config, Feature>, block: (Config) -> Unit = {}) {
            features[feature] = { processor -> feature.provide(processor, block) }
        }
    }

    companion object {

        fun create(
            applicationId: String,
            domainId: String?,
            cacheFolder: Path,
            fileSystem: FileSystem = FileSystem.CACHE,
            block: Builder.() -> Unit,
        ): UnifiedTelemetry {
            val features = Builder().apply(block).features
            val serializersModule = SerializersModule {
                features.keys.forEach { include(it.serializersModule) }
            }
            val processor = CacheEventProcessor(
                cache = Cache.create(fileSystem, cacheFolder, serializersModule),
                applicationId = applicationId,
                domainId = domainId,
            )
            return UnifiedTelemetry(features.entries.associate { (feature, provide) -> feature.name to provide(processor) })
        }
    }
}
