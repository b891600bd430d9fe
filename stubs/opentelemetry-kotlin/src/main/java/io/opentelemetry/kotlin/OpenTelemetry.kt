// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin): the entry point and its
// configuration DSL, built on the OpenTelemetry Java SDK.
package io.opentelemetry.kotlin

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.context.propagation.TextMapPropagator as JavaTextMapPropagator
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.kotlin.context.ImplicitContextStorageMode
import io.opentelemetry.kotlin.factory.ContextFactory
import io.opentelemetry.kotlin.propagation.TextMapPropagator
import io.opentelemetry.kotlin.tracing.TracerProvider
import io.opentelemetry.kotlin.tracing.export.SpanProcessor
import io.opentelemetry.kotlin.tracing.export.toJava
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.samplers.Sampler

class OpenTelemetry internal constructor(
    val context: ContextFactory,
    val tracerProvider: TracerProvider,
    val propagator: TextMapPropagator,
)

fun createOpenTelemetry(block: OpenTelemetryConfig.() -> Unit): OpenTelemetry {
    val config = OpenTelemetryConfig().apply(block)
    val tracerProvider = SdkTracerProvider.builder()
        .setResource(Resource.getDefault().merge(Resource.create(config.resource.delegate.build())))
        .setSampler(config.tracerProvider.sampler)
    config.tracerProvider.processor?.let { tracerProvider.addSpanProcessor(it.toJava()) }
    return OpenTelemetry(ContextFactory(), TracerProvider(tracerProvider.build()), TextMapPropagator(config.propagator))
}

class AttributesBuilder internal constructor() {
    internal val delegate = Attributes.builder()

    fun setStringAttribute(key: String, value: String) {
        delegate.put(key, value)
    }
}

class OpenTelemetryConfig internal constructor() {
    internal val resource = AttributesBuilder()
    internal val tracerProvider = TracerProviderConfig()
    internal var propagator: JavaTextMapPropagator = JavaTextMapPropagator.noop()

    fun context(block: ContextConfig.() -> Unit) = ContextConfig.block()

    fun resource(block: AttributesBuilder.() -> Unit) = resource.block()

    fun tracerProvider(block: TracerProviderConfig.() -> Unit) = tracerProvider.block()

    fun propagator(block: PropagatorConfig.() -> JavaTextMapPropagator) {
        propagator = PropagatorConfig.block()
    }
}

object ContextConfig {
    /**
     * The Java SDK keeps the current context in a thread local, the only mode there is.
     */
    fun setStorageMode(mode: ImplicitContextStorageMode) = Unit
}

class TracerProviderConfig internal constructor() {
    internal var sampler: Sampler = Sampler.parentBased(Sampler.alwaysOn())
    internal var processor: SpanProcessor? = null

    fun sampler(block: () -> Sampler) {
        sampler = block()
    }

    fun export(block: () -> SpanProcessor) {
        processor = block()
    }
}

object PropagatorConfig {
    fun w3cTraceContext(): JavaTextMapPropagator = W3CTraceContextPropagator.getInstance()

    fun w3cBaggage(): JavaTextMapPropagator = W3CBaggagePropagator.getInstance()

    fun composite(vararg propagators: JavaTextMapPropagator): JavaTextMapPropagator =
        JavaTextMapPropagator.composite(*propagators)
}
