/*
 * Declares the tracing feature and how it is installed. provide applies the caller's config block,
 * then builds an OpenTelemetry-backed Tracing wired to the shared EventProcessor.
 * serializersModule lets recorded spans be read back as EventSchema.
 */
package com.belrono.telemetry.tracing.api

import com.belrono.telemetry.core.api.UnifiedTelemetryFeature
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.core.api.processors.EventProcessor
import com.belrono.telemetry.tracing.internal.OpenTelemetryTracing
import com.belrono.telemetry.tracing.internal.TracingSchema
import com.belrono.telemetry.tracing.internal.initOpenTelemetrySdk
import kotlin.properties.Delegates
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

interface Tracing {
    fun newTracer(name: String): Tracer

    class Config {
        /**
         * Has no default; provide reads it, so an install block that leaves it unset makes the
         * delegate throw IllegalStateException.
         */
        var serviceName: String by Delegates.notNull()
        var otlpExporterEnabled: Boolean = false
        var otlpExporterEndpoint: String? = null
    }

    companion object : UnifiedTelemetryFeature<Config, Tracing> {
        /**
         * Registers Uuid as contextual and TracingSchema as the EventSchema subclass, so ended
         * spans can be serialized polymorphically.
         */
        override val serializersModule: SerializersModule = SerializersModule {
            contextual(Uuid::class, Uuid.serializer())
            polymorphic(EventSchema::class) {
                subclass(
                    TracingSchema::class,
                    TracingSchema.Key.serializer(),
                )
            }
        }

        /**
         * A fresh Config is built for each call, so settings from one install never carry over to
         * another.
         */
        override fun provide(
            processor: EventProcessor,
            block: (Config) -> Unit,
        ): Tracing = Config()
            .apply(block)
            .let {
                OpenTelemetryTracing(
                    initOpenTelemetrySdk(it.serviceName, it.otlpExporterEnabled, it.otlpExporterEndpoint, processor),
                )
            }

        /**
         * UnifiedTelemetry stores the feature under this key, and get puts it in the error message
         * when the feature is missing.
         */
        override val name: String = "tracing"
    }
}
