/*
 * Wraps a property value as one of four typed variants, which kotlinx.serialization encodes
 * polymorphically under their serial names. It pairs them with an Avro union schema whose record
 * names repeat those serial names, so renaming a variant means changing both places.
 */
package com.belrono.telemetry.analytics.internal

import com.belrono.telemetry.avro.api.AvroSchema
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so a `when` over the variants is exhaustive.
 */
@Serializable
internal sealed interface PropertyValue {
    /**
     * The nested names shadow Kotlin's built-in types, so the fields spell out `kotlin.Boolean`
     * and the like.
     */
    @Serializable
    @SerialName("boolean")
    data class Boolean(val value: kotlin.Boolean): PropertyValue
    @Serializable
    @SerialName("string")
    data class String(val value: kotlin.String): PropertyValue
    @Serializable
    @SerialName("long")
    data class Long(val value: kotlin.Long): PropertyValue
    @Serializable
    @SerialName("double")
    data class Double(val value: kotlin.Double): PropertyValue

    companion object {
        // Union of one single-field record per value type, named after its serial name.
        val avroSchema: AvroSchema = AvroSchema.Union(
            *arrayOf(
                AvroSchema.Record("boolean", arrayOf(AvroSchema.Primitive.BOOLEAN)),
                AvroSchema.Record("string", arrayOf(AvroSchema.Primitive.STRING)),
                AvroSchema.Record("long", arrayOf(AvroSchema.Primitive.LONG)),
                AvroSchema.Record("double", arrayOf(AvroSchema.Primitive.DOUBLE))
            )
        )
    }
}
