package com.belrono.telemetry.core.api.exporters

import com.belrono.telemetry.avro.api.AvroSchema

/**
 * An event as recorded; serialized polymorphically through the features' serializers modules.
 */
interface EventSchema {
    /**
     * Events are written as EventSchema, so each implementation must be registered as a subclass
     * in its feature's serializers module.
     */
    val key: Key

    /**
     * Where the event is exported and the Avro schema it is exported with.
     */
    interface Key {
        val topicName: String
        val avroSchema: AvroSchema
    }
}
