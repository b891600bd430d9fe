// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.tracing.export): span
// processors, bridged both ways to OpenTelemetry Java's, and its OTLP/HTTP exporter.
package io.opentelemetry.kotlin.tracing.export

import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.kotlin.context.Context
import io.opentelemetry.kotlin.export.OperationResultCode
import io.opentelemetry.kotlin.tracing.model.ReadWriteSpan
import io.opentelemetry.kotlin.tracing.model.ReadableSpan
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import io.opentelemetry.sdk.trace.internal.ExtendedSpanProcessor
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import io.opentelemetry.context.Context as JavaContext
import io.opentelemetry.sdk.trace.ReadWriteSpan as JavaReadWriteSpan
import io.opentelemetry.sdk.trace.ReadableSpan as JavaReadableSpan
import io.opentelemetry.sdk.trace.SpanProcessor as JavaSpanProcessor

interface SpanProcessor {
    fun isStartRequired(): Boolean

    fun isEndRequired(): Boolean

    fun onStart(span: ReadWriteSpan, parentContext: Context)

    fun onEnding(span: ReadWriteSpan)

    fun onEnd(span: ReadableSpan)

    suspend fun forceFlush(): OperationResultCode

    suspend fun shutdown(): OperationResultCode
}

fun compositeSpanProcessor(vararg processors: SpanProcessor): SpanProcessor =
    JavaBackedSpanProcessor(JavaSpanProcessor.composite(processors.map { it.toJava() }))

/**
 * Exports each sampled span as it ends.
 */
fun simpleSpanProcessor(exporter: SpanExporter): SpanProcessor =
    JavaBackedSpanProcessor(SimpleSpanProcessor.create(exporter))

/**
 * Posts spans as OTLP protobuf to [url].
 */
fun otlpHttpSpanExporter(url: String): SpanExporter = OtlpHttpSpanExporter.builder().setEndpoint(url).build()

internal fun SpanProcessor.toJava(): JavaSpanProcessor =
    (this as? JavaBackedSpanProcessor)?.delegate ?: object : ExtendedSpanProcessor {
        override fun isStartRequired() = this@toJava.isStartRequired()

        override fun isEndRequired() = this@toJava.isEndRequired()

        override fun isOnEndingRequired() = true

        override fun onStart(parentContext: JavaContext, span: JavaReadWriteSpan) =
            onStart(ReadWriteSpan(span), Context(parentContext))

        override fun onEnding(span: JavaReadWriteSpan) = onEnding(ReadWriteSpan(span))

        override fun onEnd(span: JavaReadableSpan) = onEnd(ReadableSpan(span))

        override fun forceFlush() = runBlocking { this@toJava.forceFlush() }.toJava()

        override fun shutdown() = runBlocking { this@toJava.shutdown() }.toJava()
    }

private class JavaBackedSpanProcessor(val delegate: JavaSpanProcessor) : SpanProcessor {
    override fun isStartRequired() = delegate.isStartRequired

    override fun isEndRequired() = delegate.isEndRequired

    override fun onStart(span: ReadWriteSpan, parentContext: Context) = delegate.onStart(parentContext.delegate, span.delegate)

    override fun onEnding(span: ReadWriteSpan) {
        (delegate as? ExtendedSpanProcessor)?.onEnding(span.delegate)
    }

    override fun onEnd(span: ReadableSpan) = delegate.onEnd(span.delegate)

    override suspend fun forceFlush() = delegate.forceFlush().join(10, SECONDS).toKotlin()

    override suspend fun shutdown() = delegate.shutdown().join(10, SECONDS).toKotlin()
}

private fun OperationResultCode.toJava(): CompletableResultCode =
    if (this == OperationResultCode.Success) CompletableResultCode.ofSuccess() else CompletableResultCode.ofFailure()

private fun CompletableResultCode.toKotlin(): OperationResultCode =
    if (isSuccess) OperationResultCode.Success else OperationResultCode.Failure
