/*
 * Defines one analytics event record that kotlinx.serialization encodes under snake_case names,
 * and links it through its companion Key to a topic name and an Avro record schema shared by every
 * instance.
 */
package com.belrono.telemetry.analytics.internal

import com.belrono.telemetry.avro.api.AvroSchema
import com.belrono.telemetry.core.api.exporters.EventSchema
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Encoding eventId needs a Uuid serializer registered for contextual lookup in the format's
 * serializers module; domainId is the only nullable property.
 */
@Serializable
@SerialName("co.teya.entities.frontend.telemetry_analytics_v2")
internal data class AnalyticsSchema(
    @SerialName("event_id")
    @Contextual
    val eventId: Uuid,
    @SerialName("event_timestamp")
    val eventTimestamp: Instant,
    @SerialName("event_name")
    val eventName: String,
    @SerialName("event_properties")
    val eventProperties: Map<String, PropertyValue>,
    @SerialName("application_id")
    val applicationId: String,
    @SerialName("domain_id")
    val domainId: String?,
) : EventSchema {

    /**
     * Transient keeps key out of the encoded event; a transient property needs a default, so every
     * instance holds the same companion.
     */
    @Transient
    override val key: EventSchema.Key = Key

    /**
     * Naming the companion Key lets the class name itself be passed as an EventSchema.Key without
     * an instance.
     */
    companion object Key : EventSchema.Key {
        override val topicName: String = "saltdata-platform-hyrule-byod-telemetry-analytics-v2"
        /**
         * The field list gives only types, in the same order as the constructor properties.
         */
        override val avroSchema: AvroSchema =
            AvroSchema.Record(
                name = "co.teya.entities.frontend.telemetry_analytics_v2",
                fields = listOf(
                    AvroSchema.Primitive.STRING,                 // eventId
                    AvroSchema.Primitive.STRING,                    // timestamp
                    AvroSchema.Primitive.STRING,                 // eventName
                    AvroSchema.Map(PropertyValue.avroSchema),    // eventProperties
                    AvroSchema.Primitive.STRING,                 // application_id
                    AvroSchema.Union(                            // domain_id
                        AvroSchema.Primitive.STRING,
                        AvroSchema.Primitive.NULL
                    )
                )
            )
    }
}
