/*
 * Tests the Ktor client tracing plugin against a mock engine. Each request should yield one client
 * span, cached in a temporary folder, and should carry a traceparent header. The engine records
 * every request's traceparent and answers by path, so one test checks a successful call's
 * attributes and header. The other test checks how an error response and a thrown IOException end
 * their spans.
 */
package com.belrono.telemetry.tracing

import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.read
import com.belrono.telemetry.core.api.UnifiedTelemetry
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.core.api.monitor.ConnectionSubType
import com.belrono.telemetry.core.api.monitor.ConnectionType
import com.belrono.telemetry.tracing.api.SpanKind
import com.belrono.telemetry.tracing.api.SpanStatus
import com.belrono.telemetry.tracing.api.Tracing
import com.belrono.telemetry.tracing.api.plugins.KtorTracing
import com.belrono.telemetry.tracing.api.tracing
import com.belrono.telemetry.tracing.internal.TracingPayload
import com.belrono.telemetry.tracing.internal.TracingSchema
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class KtorTracingTest {

    private val folder = Files.createTempDirectory("ktor").toOkioPath()

    /**
     * Telemetry is created with a null domain id and caches its events in folder. The plugin is
     * handed this tracer.
     */
    private val tracer = UnifiedTelemetry.create("app", null, folder) {
        install(Tracing) { it.serviceName = "shop" }
    }.tracing.newTracer("http")

    private val traceparents = mutableListOf<String?>()

    /**
     * /down simulates a transport failure and /fail a 500 response. Any other path answers 200
     * with an X-Response header. A missing traceparent is recorded as null.
     */
    private fun client(customize: KtorTracing.Config.() -> Unit = {}) = HttpClient(MockEngine { request ->
        traceparents += request.headers["traceparent"]
        when (request.url.encodedPath) {
            "/down" -> throw IOException("down")
            "/fail" -> respond("", HttpStatusCode.InternalServerError)
            else -> respond("ok", HttpStatusCode.OK, headersOf("X-Response", "pong"))
        }
    }) {
        install(KtorTracing) {
            // Qualified so it reaches the test's tracer and not the config's own tracer property.
            // customize runs afterwards, so a test could override it.
            tracer = this@KtorTracingTest.tracer
            customize()
        }
    }

    /**
     * Decodes every file in folder as EventSchema events with the tracing serializers module. The
     * cast expects only TracingSchema events in that folder.
     */
    private fun spans(): List<TracingPayload> {
        val cache = Cache.create(FileSystem.SYSTEM, folder, Tracing.serializersModule)
        return FileSystem.SYSTEM.list(folder)
            .flatMap { path -> cache.reader(path).use { it.read<EventSchema>() } }
            .map { (it as TracingSchema).spans }
    }

    @Test
    fun requestSpanRecordsTheRequestAndResponse() = runBlocking<Unit> {
        client {
            // Only card is masked. The expected url.full shows ab12 becoming LLDD, with letters as
            // L and digits as D, while x=1 is left unchanged.
            sanitizeQueryParams = setOf("card")
            captureRequestHeaders = setOf("X-Request")
            captureResponseHeaders = setOf("X-Response")
            customizeSpan = {
                networkConnection(ConnectionType.CELL, ConnectionSubType.LTE)
                networkCarrier("", "icc", "234", "15")
            }
        }.get("https://api.example.test/pay?card=ab12&x=1") { header("X-Request", "ping") }

        // single() fails on zero or several spans. The port 443 expected below is not in the URL,
        // so it comes from the https scheme.
        val span = spans().single()
        assertEquals(SpanKind.Client, span.kind)
        assertEquals(SpanStatus.Unset, span.status)
        assertEquals(
            mapOf(
                "http.request.method" to "GET",
                "url.scheme" to "https",
                "url.full" to "https://api.example.test/pay?card=LLDD&x=1",
                "server.address" to "api.example.test",
                "server.port" to "443",
                "http.request.header.x-request" to "ping",
                "http.response.status_code" to "200",
                "network.transport" to "tcp",
                "network.protocol.name" to "http",
                "network.protocol.version" to "1.1",
                "http.response.header.x-response" to "pong",
                "network.connection.type" to "cell",
                "network.connection.subtype" to "lte",
                "network.carrier.name" to "unknown",
                "network.carrier.icc" to "icc",
                "network.carrier.mcc" to "234",
                "network.carrier.mnc" to "15",
            ),
            span.attributes,
        )
        // Exactly one request was sent, and its traceparent header was built from this span's
        // trace and span ids.
        assertEquals<List<String?>>(listOf("00-${span.traceId}-${span.spanId}-01"), traceparents)
    }

    @Test
    fun failedRequestsEndTheSpanAsError() = runBlocking<Unit> {
        val client = client()
        client.get("https://api.example.test/fail")
        assertFailsWith<IOException> { client.get("https://api.example.test/down") }

        // Spans are keyed by url.full, so each request needs its own span. error.type holds the
        // status code for the 500 response and the exception class name for the IOException.
        val errors = spans().associate { it.attributes["url.full"] to (it.status to it.attributes["error.type"]) }
        assertEquals<Map<String?, Pair<SpanStatus, String?>>>(
            mapOf(
                "https://api.example.test/fail" to (SpanStatus.Error to "500"),
                "https://api.example.test/down" to (SpanStatus.Error to "java.io.IOException"),
            ),
            errors,
        )
    }
}
