/*
 * Instruments a Ktor HTTP client with one client span per send, recording the request, the
 * response and any failure. prepare turns a Config into the plugin, and install adds three
 * interceptors. A request-pipeline interceptor stores an attempt counter. A send-pipeline phase
 * starts the span, writes the traceparent header and runs the rest of the send inside the span's
 * context. A receive-pipeline phase finds that span again through the call attributes and ends it
 * with the response's data or with the thrown error.
 */
package com.belrono.telemetry.tracing.api.plugins

import com.belrono.telemetry.tracing.api.Span
import com.belrono.telemetry.tracing.api.SpanKind
import com.belrono.telemetry.tracing.api.SpanStatus
import com.belrono.telemetry.tracing.api.Tracer
import com.belrono.telemetry.tracing.api.extensions.coCurrentSpan
import com.belrono.telemetry.tracing.internal.errorTypeName
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.HttpSendPipeline
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.HttpResponse
import io.ktor.http.URLBuilder
import io.ktor.http.clone
import io.ktor.http.isSuccess
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelinePhase
import kotlin.properties.Delegates
import kotlinx.coroutines.withContext

/**
 * An [Http Client Plugin][HttpClientPlugin] to instrument the work done
 * within the scope of this client.
 *
 * Request spans will be automatically marked as children of the current span.
 *
 * @property tracer the [Tracer] this plugin is associated with.
 * @property sanitizeQueryParams a set of query parameters whose values are to be sanitized in the
 * URL span attribute by using positional encoding (letters become `L`, digits become `D`).
 * @property captureRequestHeaders a set of request headers whose values are to be added as span attributes.
 * @property captureResponseHeaders a set of response headers whose values are to be added as span attributes.
 * @property customizeSpan used to further customize generated spans.
 */
public class KtorTracing private constructor(
    private val tracer: Tracer,
    private val sanitizeQueryParams: Set<String>,
    private val captureRequestHeaders: Set<String>,
    private val captureResponseHeaders: Set<String>,
    private val customizeSpan: HttpSpanCustomizer.() -> Unit,
) {

    companion object : HttpClientPlugin<Config, KtorTracing> {

        /**
         * Carries the span from the send phase, which stores it on the request, to the receive
         * phase, which reads it back from the call's attributes.
         */
        internal val spanAttributeKey: AttributeKey<Span> = AttributeKey("KtorTracingSpan")
        /**
         * Holds a closure that returns the current attempt count and then increments it, so that
         * startSpan can report resends.
         */
        internal val attemptAttributeKey: AttributeKey<() -> Long> = AttributeKey("KtorTracingAttempt")

        override val key: AttributeKey<KtorTracing> = AttributeKey("KtorTracing")

        // requests
        private const val TRACEPARENT = "traceparent"

        // HTTP client span attributes
        private const val HTTP_REQUEST_METHOD = "http.request.method"
        private const val HTTP_REQUEST_RESEND_COUNT = "http.request.resend_count"
        private const val HTTP_REQUEST_HEADER = "http.request.header"
        private const val HTTP_RESPONSE_HEADER = "http.response.header"
        private const val HTTP_RESPONSE_STATUS_CODE = "http.response.status_code"
        private const val URL_SCHEME = "url.scheme"
        private const val URL_FULL = "url.full"
        private const val SERVER_ADDRESS = "server.address"
        private const val SERVER_PORT = "server.port"
        private const val NETWORK_TRANSPORT = "network.transport"
        private const val NETWORK_PROTOCOL_NAME = "network.protocol.name"
        private const val NETWORK_PROTOCOL_VERSION = "network.protocol.version"
        private const val ERROR_TYPE = "error.type"

        /**
         * Reading config.tracer throws IllegalStateException if the block never assigned it,
         * because the property is backed by Delegates.notNull.
         */
        override fun prepare(block: Config.() -> Unit): KtorTracing {
            val config = Config().apply(block)
            return KtorTracing(
                tracer = config.tracer,
                sanitizeQueryParams = config.sanitizeQueryParams,
                captureRequestHeaders = config.captureRequestHeaders.toSet(),
                captureResponseHeaders = config.captureResponseHeaders.toSet(),
                customizeSpan = config.customizeSpan,
            )
        }

        override fun install(plugin: KtorTracing, scope: HttpClient) {
            installSpanStart(plugin, scope)
            installSpanEnd(plugin, scope)
        }

        private fun installSpanStart(plugin: KtorTracing, scope: HttpClient) {
            val createSpanPhase = PipelinePhase("OpenTelemetryCreateSpan")
            // The phase is placed directly after State, so that the span is started and the header
            // is written before the later send phases run.
            scope.sendPipeline.insertPhaseAfter(HttpSendPipeline.Phases.State, createSpanPhase)

            scope.requestPipeline.intercept(HttpRequestPipeline.Phases.State) {
                val requestBuilder = context

                // counts how many times this request has been sent
                var attempt = 0L
                // The post-increment returns the value before adding one, so the first call
                // returns 0 and the third returns 2. Only calls after the first therefore produce
                // a resend count.
                requestBuilder.attributes.put(attemptAttributeKey) { attempt++ }
            }

            // On success the span stays open here and is ended by the receive-pipeline phase. On a
            // thrown error it is ended as failed and the error is rethrown unchanged.
            scope.sendPipeline.intercept(createSpanPhase) {
                val requestBuilder = context

                val span = plugin.startSpan(requestBuilder)
                requestBuilder.attributes.put(spanAttributeKey, span)
                plugin.populateRequestHeaders(requestBuilder, span)

                try {
                    withContext(span.asContextElement()) {
                        proceed()
                    }
                } catch (throwable: Throwable) {
                    plugin.endSpan(span, throwable)
                    throw throwable
                }
            }
        }

        private fun installSpanEnd(plugin: KtorTracing, scope: HttpClient) {
            val endSpanPhase = PipelinePhase("OpenTelemetryEndSpan")
            scope.receivePipeline.insertPhaseBefore(HttpReceivePipeline.Phases.State, endSpanPhase)
            scope.receivePipeline.intercept(endSpanPhase) {
                // getOrNull lets responses with no stored span pass through the else branch
                // untouched.
                val span: Span? = subject.call.attributes.getOrNull(spanAttributeKey)

                if (span != null) {
                    // Errors from later receive phases end the span as failed before being
                    // rethrown. They return early, so the response-based endSpan below never runs
                    // for them.
                    try {
                        withContext(span.asContextElement()) {
                            proceed()
                        }
                    } catch (throwable: Throwable) {
                        plugin.endSpan(span = span, error = throwable)
                        throw throwable
                    }

                    // If recording the response itself throws, the span is ended again through the
                    // error path and the exception propagates.
                    try {
                        plugin.endSpan(span, subject.call.response)
                    } catch (throwable: Throwable) {
                        plugin.endSpan(span, throwable)
                        throw throwable
                    }
                } else {
                    proceed()
                }
            }
        }
    }

    /**
     * Parents the new span on the span found in the calling coroutine's context and names it by
     * the HTTP method. The user customizer runs on the started span before the standard attributes
     * are set.
     */
    internal suspend fun startSpan(request: HttpRequestBuilder): Span {
        val spanBuilder = tracer
            .newSpan(request.method.value)
            .apply {
                setSpanKind(SpanKind.Client)
                setParent(tracer.coCurrentSpan())
            }

        return spanBuilder.startSpan().apply {
            customizeSpan(HttpSpanCustomizer(this))
            setAttribute(HTTP_REQUEST_METHOD, request.method.value)
            // Each call advances the counter stored on the request, so this line is the only place
            // that invokes it.
            val attempt = request.attributes[attemptAttributeKey]()
            if (attempt > 0) {
                setAttribute(HTTP_REQUEST_RESEND_COUNT, attempt.toString())
            }
            setAttribute(URL_SCHEME, request.url.protocol.name.lowercase())
            setAttribute(URL_FULL, sanitize(request.url))
            setAttribute(SERVER_ADDRESS, request.url.host)
            // The port comes from the built URL rather than the builder, so the protocol's default
            // is recorded when none was given explicitly. For example, an https URL with no port
            // records 443.
            setAttribute(SERVER_PORT, request.url.build().port.toString())
            captureRequestHeaders.forEach { headerName ->
                val attributeKey = "$HTTP_REQUEST_HEADER.${headerName.lowercase()}"
                // A configured header that is absent from the request is still recorded, with an
                // empty-string value.
                val attributeValue = request.headers[headerName].orEmpty()
                setAttribute(attributeKey, attributeValue)
            }
        }
    }

    /**
     * Records the status, protocol and configured response headers, then ends the span.
     */
    private fun endSpan(span: Span, response: HttpResponse) {
        span.apply {
            setAttribute(HTTP_RESPONSE_STATUS_CODE, response.status.value.toString())
            setAttribute(NETWORK_TRANSPORT, "tcp")
            setAttribute(NETWORK_PROTOCOL_NAME, response.version.name.lowercase())
            setAttribute(NETWORK_PROTOCOL_VERSION, "${response.version.major}.${response.version.minor}")
            captureResponseHeaders.forEach { headerName ->
                val attributeKey = "$HTTP_RESPONSE_HEADER.${headerName.lowercase()}"
                val attributeValue = response.headers[headerName].orEmpty()
                setAttribute(attributeKey, attributeValue)
            }

            // non-success responses mark the span as failed
            if (!response.status.isSuccess()) {
                setStatus(SpanStatus.Error)
                setAttribute(ERROR_TYPE, response.status.value.toString())
            }
        }.end()
    }

    /**
     * Shared by every failure path. It marks the span as Error, names the throwable's type and
     * ends the span.
     */
    private fun endSpan(span: Span, error: Throwable) =
        span.apply {
            setStatus(SpanStatus.Error)
            setAttribute(ERROR_TYPE, error.errorTypeName())
        }.end()

    /**
     * Builds a W3C Trace Context header from the version "00", trace id, span id and flags.
     * Assigning through the builder's headers replaces any traceparent already set.
     */
    internal fun populateRequestHeaders(requestBuilder: HttpRequestBuilder, span: Span) =
        with(requestBuilder) {
            headers[TRACEPARENT] =
                "00-${span.context.traceId}-${span.context.spanId}-${span.context.flags}"
        }

    /**
     * Works on a clone, so the URL that is actually sent keeps its real values. Only the copy used
     * for the url.full attribute is masked.
     */
    private fun sanitize(url: URLBuilder): String {
        val urlBuilderCopy = url.clone()

        with(urlBuilderCopy) {
            encodedParameters.names().forEach { name ->
                if (name in sanitizeQueryParams) {
                    // Masks the encoded form, so percent escapes keep their '%'. For example,
                    // "ab%2F7" becomes "LL%DLD". Reading by name yields the first value, and the
                    // assignment replaces every value of that name with the single masked one.
                    encodedParameters[name]?.let { encodedValue ->
                        val value = encodedValue.fold(StringBuilder()) { acc, char ->
                            when {
                                char.isLetter() -> acc.append('L')
                                char.isDigit() -> acc.append('D')
                                else -> acc.append(char)
                            }
                        }.toString()

                        encodedParameters[name] = value
                    }
                }
            }
        }

        return urlBuilderCopy.buildString()
    }

    /**
     * Mutable settings that prepare reads once, so changes made after install have no effect on
     * the plugin.
     */
    public class Config {

        /**
         * Has no default, so it must be set in the install block.
         */
        public var tracer: Tracer by Delegates.notNull()

        public var sanitizeQueryParams: Set<String> = setOf()

        public var captureRequestHeaders: Set<String> = setOf()

        public var captureResponseHeaders: Set<String> = setOf()

        /**
         * Receives a customizer wrapping each new span and runs before the plugin's own attributes
         * are written.
         */
        public var customizeSpan: HttpSpanCustomizer.() -> Unit = {}
    }
}
