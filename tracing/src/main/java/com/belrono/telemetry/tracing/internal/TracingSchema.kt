/*
 * Defines the stored form of one ended span as an exportable event. TracingPayload carries the
 * span's ids, kind, status, attributes and times, and TracingSchema wraps it with an event id, a
 * timestamp, the application id and an optional domain id. The companion object Key serves as the
 * EventSchema key and supplies the topic name and a hand-written Avro schema, and each instance
 * points its key at that companion. The Avro fields are listed by position and not by name, so any
 * change to the property order of either class must be made to these lists too.
 */
package com.belrono.telemetry.tracing.internal

import com.belrono.telemetry.avro.api.AvroSchema
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.tracing.api.SpanKind
import com.belrono.telemetry.tracing.api.SpanStatus
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One ended span; times are in nanoseconds since the epoch.
 */
@Serializable
internal data class TracingPayload(
    @SerialName("trace_id")
    val traceId: String,
    @SerialName("span_id")
    val spanId: String,
    @SerialName("parent_id")
    val parentId: String?,
    @SerialName("name")
    val name: String,
    @SerialName("kind")
    val kind: SpanKind,
    @SerialName("status")
    val status: SpanStatus,
    @SerialName("attributes")
    val attributes: Map<String, String>,
    @SerialName("start_time_unix_nano")
    val startTimeUnixNano: Long,
    @SerialName("end_time_unix_nano")
    val endTimeUnixNano: Long,
)

/**
 * Envelope for a single span: spans holds one TracingPayload, not a list. eventId is Contextual,
 * so serializing it needs a Uuid serializer from the serializers module in use.
 */
@Serializable
@SerialName("co.teya.entities.frontend.telemetry_tracing_v1")
internal data class TracingSchema(
    @SerialName("event_id")
    @Contextual
    val eventId: Uuid,
    @SerialName("event_timestamp")
    val eventTimestamp: Instant,
    @SerialName("spans")
    val spans: TracingPayload,
    @SerialName("application_id")
    val applicationId: String,
    @SerialName("domain_id")
    val domainId: String?,
) : EventSchema {

    /**
     * Transient keeps key out of the serialized output. It always refers to the companion, so
     * every instance reports the same topic and schema.
     */
    @Transient
    override val key: EventSchema.Key = Key

    /**
     * The companion doubles as the key, so code can name the key simply as TracingSchema.
     */
    companion object Key : EventSchema.Key {
        override val topicName: String = "saltdata-platform-hyrule-byod-telemetry-tracing-v1"
        /**
         * Fields follow the constructor's property order, as in TracingPayload.
         */
        override val avroSchema: AvroSchema =
            AvroSchema.Record(
                name = "co.teya.entities.frontend.telemetry_tracing_v1",
                fields = listOf(
                    AvroSchema.Primitive.STRING,                 // eventId
                    AvroSchema.Primitive.STRING,                 // timestamp
                    AvroSchema.Record(                           // spans
                        name = "co.teya.entities.frontend.telemetry_tracing_payload_v1",
                        fields = listOf(
                            AvroSchema.Primitive.STRING,         // traceId
                            AvroSchema.Primitive.STRING,         // spanId
                            AvroSchema.Union(                    // parentId
                                AvroSchema.Primitive.STRING,
                                AvroSchema.Primitive.NULL
                            ),
                            AvroSchema.Primitive.STRING,         // name
                            AvroSchema.Primitive.STRING,         // kind
                            AvroSchema.Primitive.STRING,         // status
                            AvroSchema.Map(AvroSchema.Primitive.STRING), // attributes
                            AvroSchema.Primitive.LONG,           // startTimeUnixNano
                            AvroSchema.Primitive.LONG,           // endTimeUnixNano
                        )
                    ),
                    AvroSchema.Primitive.STRING,                 // application_id
                    AvroSchema.Union(                            // domain_id
                        AvroSchema.Primitive.STRING,
                        AvroSchema.Primitive.NULL
                    )
                )
            )
    }
}
