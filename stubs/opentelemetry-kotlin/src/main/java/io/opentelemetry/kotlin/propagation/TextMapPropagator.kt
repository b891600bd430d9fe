// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.propagation): extraction
// through an OpenTelemetry Java propagator.
package io.opentelemetry.kotlin.propagation

import io.opentelemetry.kotlin.context.Context
import io.opentelemetry.context.propagation.TextMapGetter as JavaTextMapGetter
import io.opentelemetry.context.propagation.TextMapPropagator as JavaTextMapPropagator

interface TextMapGetter<C> {
    fun keys(carrier: C): Set<String>

    fun get(carrier: C, key: String): String?

    fun getAll(carrier: C, key: String): List<String>
}

class TextMapPropagator internal constructor(private val delegate: JavaTextMapPropagator) {

    fun <C> extract(context: Context, carrier: C, getter: TextMapGetter<C>): Context =
        Context(delegate.extract(context.delegate, carrier, object : JavaTextMapGetter<C> {
            override fun keys(carrier: C & Any): Iterable<String> = getter.keys(carrier)

            override fun get(carrier: C?, key: String): String? = carrier?.let { getter.get(it, key) }

            override fun getAll(carrier: C?, key: String): Iterator<String> =
                carrier?.let { getter.getAll(it, key).iterator() } ?: emptyList<String>().iterator()
        }))
}
