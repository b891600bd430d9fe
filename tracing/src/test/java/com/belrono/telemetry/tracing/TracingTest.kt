/*
 * Tests the tracer end to end. Spans come from a UnifiedTelemetry with the Tracing feature
 * installed, ended spans are cached in a temporary folder, and spans() decodes them back into
 * payloads keyed by name. The tests cover what an ended span records and how parents are chosen
 * for blocking, coroutine, wrapped and flow spans. They also cover continuing a trace from a
 * traceparent string, and check that OTLP export posts spans over HTTP only when enabled.
 */
package com.belrono.telemetry.tracing

import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.read
import com.belrono.telemetry.core.api.UnifiedTelemetry
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.tracing.api.Span
import com.belrono.telemetry.tracing.api.SpanKind
import com.belrono.telemetry.tracing.api.SpanStatus
import com.belrono.telemetry.tracing.api.Tracing
import com.belrono.telemetry.tracing.api.extensions.coWithSpan
import com.belrono.telemetry.tracing.api.extensions.coWrap
import com.belrono.telemetry.tracing.api.extensions.fromTraceParent
import com.belrono.telemetry.tracing.api.extensions.withSpan
import com.belrono.telemetry.tracing.api.extensions.wrap
import com.belrono.telemetry.tracing.api.tracing
import com.belrono.telemetry.tracing.internal.TracingPayload
import com.belrono.telemetry.tracing.internal.TracingSchema
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class TracingTest {

    private val folder = Files.createTempDirectory("tracing").toOkioPath()

    /**
     * block runs after serviceName is set, so a test can add exporter settings. Every telemetry
     * built here writes to the same folder.
     */
    private fun telemetry(block: (Tracing.Config) -> Unit = {}) =
        UnifiedTelemetry.create("app", "domain", folder) {
            install(Tracing) { it.serviceName = "shop"; block(it) }
        }

    private val tracer = telemetry().tracing.newTracer("test")

    /**
     * associateBy keeps only the last span for a repeated name, so each test gives its spans
     * distinct names.
     */
    private fun spans(): Map<String, TracingPayload> {
        val cache = Cache.create(FileSystem.SYSTEM, folder, Tracing.serializersModule)
        return FileSystem.SYSTEM.list(folder)
            .flatMap { path -> cache.reader(path).use { it.read<EventSchema>() } }
            .map { (it as TracingSchema).spans }
            .associateBy { it.name }
    }

    @Test
    fun endedSpanIsRecordedWithItsKindAttributesAndStatus() {
        // Times passed here are in milliseconds: 1_000 and 2_000 come back as 1_000_000_000 and
        // 2_000_000_000 nanoseconds, a factor of 1_000_000.
        val span = tracer.newSpan("pay").apply { setSpanKind(SpanKind.Client) }.startSpan(1_000)
        span.setAttribute("k".repeat(40), "v".repeat(300))
        span.addEvent("checkpoint")
        span.addEvent("checkpoint", 1_500)
        span.recordException(IllegalStateException("boom"))
        span.setStatus(SpanStatus.Error)
        span.end(2_000)

        val recorded = spans()
        assertEquals(1, recorded.size)
        val payload = recorded.getValue("pay")
        assertEquals(span.context.traceId, payload.traceId)
        assertEquals(span.context.spanId, payload.spanId)
        assertNull(payload.parentId)
        assertEquals(SpanKind.Client, payload.kind)
        assertEquals(SpanStatus.Error, payload.status)
        // The 40-character key is cut to 32 and the 300-character value to 256. The map has a
        // single entry, so the events and the recorded exception add no attributes.
        assertEquals(mapOf("k".repeat(32) to "v".repeat(256)), payload.attributes)
        assertEquals(1_000_000_000, payload.startTimeUnixNano)
        assertEquals(2_000_000_000, payload.endTimeUnixNano)
    }

    @Test
    fun nestedSpansNameTheirParent() = runBlocking {
        // Each line sets up one way a span becomes current: nested coWithSpan, nested withSpan,
        // wrap and coWrap around a started span, and a flow collected inside a span.
        tracer.coWithSpan("co-outer") { tracer.coWithSpan("co-inner") {} }
        tracer.withSpan("outer") { tracer.withSpan("inner") {} }
        val wrapping = tracer.newSpan("wrapping").startSpan()
        wrapping.wrap { tracer.withSpan("wrapped") {} }
        wrapping.coWrap { tracer.coWithSpan("co-wrapped") {} }
        wrapping.end()
        tracer.coWithSpan("collector") { flowOf(1).withSpan(tracer, "flow").collect() }

        val spans = spans()
        listOf(
            "co-inner" to "co-outer",
            "inner" to "outer",
            "wrapped" to "wrapping",
            "co-wrapped" to "wrapping",
            "flow" to "collector",
        ).forEach { (child, parent) ->
            assertEquals(spans.getValue(parent).spanId, spans.getValue(child).parentId, child)
            assertEquals(spans.getValue(parent).traceId, spans.getValue(child).traceId, child)
        }
        // co-outer started with no current span, so it is a root.
        assertNull(spans.getValue("co-outer").parentId)
    }

    @Test
    fun spanFromTraceParentContinuesTheRemoteTrace() {
        // The parsed context splits the string into its last three dash-separated parts.
        val remote = Span.fromTraceParent(tracer, "00-ca3e6d5b72a68fbfec60ed5c671270d8-fe620c5b66ea2402-01")
        assertEquals(Span.Context("ca3e6d5b72a68fbfec60ed5c671270d8", "fe620c5b66ea2402", "01"), remote.context)

        tracer.newSpan("child").apply { setParent(remote) }.startSpan().end()
        val child = spans().getValue("child")
        assertEquals("ca3e6d5b72a68fbfec60ed5c671270d8", child.traceId)
        assertEquals("fe620c5b66ea2402", child.parentId)

        // A malformed string does not throw. It yields a span with the fixed context asserted
        // next.
        val malformed = Span.fromTraceParent(tracer, "00-not-a-traceparent")
        assertEquals(Span.Context("0".repeat(32), "0".repeat(16), "00"), malformed.context)
    }

    @Test
    fun otlpExportPostsEndedSpansOnlyWhenEnabled() {
        val bodies = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port. The handler stores each request body and
        // replies 200, where -1 means no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/traces") { exchange ->
                bodies += exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        try {
            val endpoint = "http://127.0.0.1:${server.address.port}/v1/traces"
            // This tracer has an endpoint set but the exporter is not enabled, so its span must
            // not be posted.
            telemetry { it.otlpExporterEndpoint = endpoint }.tracing.newTracer("off").withSpan("not-exported") {}
            val exported = telemetry { it.otlpExporterEnabled = true; it.otlpExporterEndpoint = endpoint }
                .tracing.newTracer("on").newSpan("exported").startSpan()
            exported.recordException(IllegalStateException("boom"))
            exported.end()

            // The wait of up to 10 seconds allows the post to arrive after end returns. The body
            // must hold the exported span's name and its exception message, but not the disabled
            // tracer's span.
            val body = assertNotNull(bodies.poll(10, TimeUnit.SECONDS))
            assertTrue("exported" in body && "boom" in body)
            assertFalse("not-exported" in body)
            // A further 500 ms with no second body shows that nothing else was posted.
            assertNull(bodies.poll(500, TimeUnit.MILLISECONDS))
        } finally {
            server.stop(0)
        }
    }
}
