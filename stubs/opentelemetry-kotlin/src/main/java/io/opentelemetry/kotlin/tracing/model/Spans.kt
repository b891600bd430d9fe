// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.tracing.model): the spans
// that span processors see, read from the OpenTelemetry Java SDK.
package io.opentelemetry.kotlin.tracing.model

import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.kotlin.tracing.SpanKind
import io.opentelemetry.kotlin.tracing.StatusData
import io.opentelemetry.sdk.trace.ReadWriteSpan as JavaReadWriteSpan
import io.opentelemetry.sdk.trace.ReadableSpan as JavaReadableSpan
import io.opentelemetry.sdk.trace.data.SpanData as JavaSpanData

open class ReadableSpan internal constructor(internal open val delegate: JavaReadableSpan) {
    val spanContext: SpanContext get() = delegate.spanContext

    fun toSpanData(): SpanData = SpanData(delegate.toSpanData())
}

class ReadWriteSpan internal constructor(override val delegate: JavaReadWriteSpan) : ReadableSpan(delegate)

class SpanData internal constructor(data: JavaSpanData) {
    val spanContext: SpanContext = data.spanContext
    val parent: SpanContext = data.parentSpanContext
    val name: String = data.name
    val spanKind: SpanKind = SpanKind.valueOf(data.kind.name)
    val status: StatusData = when (data.status.statusCode) {
        StatusCode.OK -> StatusData.Ok
        StatusCode.ERROR -> StatusData.Error(data.status.description)
        else -> StatusData.Unset
    }
    val attributes: Map<String, Any> = data.attributes.asMap().entries.associate { (key, value) -> key.key to value }
    val startTimestamp: Long = data.startEpochNanos
    val endTimestamp: Long? = data.endEpochNanos.takeIf { data.hasEnded() }
}
