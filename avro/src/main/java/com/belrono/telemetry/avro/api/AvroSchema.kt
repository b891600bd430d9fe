package com.belrono.telemetry.avro.api

/**
 * Avro schema of an event, as a plain model: primitives, records, maps and unions.
 */
sealed interface AvroSchema {
    enum class Primitive : AvroSchema { NULL, BOOLEAN, LONG, DOUBLE, STRING }

    /**
     * Fields carry no names; only their schemas and order are kept.
     */
    class Record(val name: String, val fields: List<AvroSchema>) : AvroSchema {
        constructor(name: String, fields: Array<out AvroSchema>) : this(name, fields.toList())
    }

    class Map(val values: AvroSchema) : AvroSchema

    /**
     * Branches keep the order given.
     */
    class Union(vararg val types: AvroSchema) : AvroSchema
}
