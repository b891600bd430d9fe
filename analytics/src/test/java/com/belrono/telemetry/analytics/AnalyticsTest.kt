/*
 * Tests the analytics feature end to end: each test logs events through a UnifiedTelemetry with
 * Analytics installed, then reads the cached files back and checks the stored AnalyticsSchema
 * records. Every event goes to its own file in a fresh temporary folder. events() decodes all of
 * those files and keys the records by event name, so each test must give its events distinct
 * names.
 */
package com.belrono.telemetry.analytics

import com.belrono.telemetry.analytics.api.Analytics
import com.belrono.telemetry.analytics.api.amplitude
import com.belrono.telemetry.analytics.api.analytics
import com.belrono.telemetry.analytics.internal.AnalyticsSchema
import com.belrono.telemetry.analytics.internal.PropertyValue
import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.read
import com.belrono.telemetry.core.api.UnifiedTelemetry
import com.belrono.telemetry.core.api.exporters.EventSchema
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class AnalyticsTest {

    private val folder = Files.createTempDirectory("analytics").toOkioPath()

    private val telemetry = UnifiedTelemetry.create("app", "domain", folder) { install(Analytics) }

    /**
     * Reads each file in the folder as a list of EventSchema, casts each record to AnalyticsSchema
     * and indexes the records by eventName. A repeated name keeps only the last record listed, and
     * a record of any other feature would fail the cast with ClassCastException.
     */
    private fun events(): Map<String, AnalyticsSchema> {
        // The cache needs Analytics.serializersModule, because the records are read back
        // polymorphically as EventSchema.
        val cache = Cache.create(FileSystem.SYSTEM, folder, Analytics.serializersModule)
        return FileSystem.SYSTEM.list(folder)
            .flatMap { path -> cache.reader(path).use { it.read<EventSchema>() } }
            .map { it as AnalyticsSchema }
            .associateBy { it.eventName }
    }

    @Test
    fun logsAnEventWithTypedProperties() {
        val before = Clock.System.now()
        telemetry.analytics.logEvent("checkout") {
            property("amount", 12.5)
            property("items", 3L)
            property("paid", true)
            property("currency", "EUR")
        }

        val event = events().getValue("checkout")
        assertEquals(
            mapOf(
                "amount" to PropertyValue.Double(12.5),
                "items" to PropertyValue.Long(3),
                "paid" to PropertyValue.Boolean(true),
                "currency" to PropertyValue.String("EUR"),
            ),
            event.eventProperties,
        )
        assertEquals("app", event.applicationId)
        assertEquals("domain", event.domainId)
        // Exactly one file exists, and it is named after the event id, since each event is written
        // to a file of its own.
        assertEquals(listOf(event.eventId.toString()), FileSystem.SYSTEM.list(folder).map { it.name })
        // The timestamp is taken inside logEvent, so it must fall between the two clock readings
        // around that call.
        assertTrue(event.eventTimestamp in before..Clock.System.now())
    }

    @Test
    fun userDataWinsOverDefaultsWhichWinOverEventProperties() {
        val analytics = telemetry.analytics
        analytics.setDefaultProperties { property("shared", "default"); property("business_id", "default") }
        analytics.setDefaultProperties { property("plan", "pro") }
        analytics.setUserData("b1", "u1")
        analytics.logEvent("merged") { property("shared", "event"); property("business_id", "event"); property("own", 1L) }
        // A null user id drops user_id but keeps business_id, as the key set of the without-user
        // event shows.
        analytics.setUserData("b1", null)
        analytics.logEvent("without-user")
        // After both are cleared, only the event's own property is left.
        analytics.clearUserData()
        analytics.clearDefaultProperties()
        analytics.logEvent("cleared") { property("own", 1L) }

        val events = events()
        assertEquals(
            mapOf(
                "shared" to PropertyValue.String("default"),
                "business_id" to PropertyValue.String("b1"),
                "user_id" to PropertyValue.String("u1"),
                "plan" to PropertyValue.String("pro"),
                "own" to PropertyValue.Long(1),
            ),
            events.getValue("merged").eventProperties,
        )
        assertEquals(setOf("shared", "business_id", "plan"), events.getValue("without-user").eventProperties.keys)
        assertEquals(mapOf("own" to PropertyValue.Long(1)), events.getValue("cleared").eventProperties)
    }

    @Test
    fun builderDropsReservedNamesAndCutsLongNamesAndValues() {
        // The __reserved property is dropped, the 130-character name is cut to 128 characters and
        // the 300-character value to 256, while the __amplitude flag added by amplitude() survives
        // the reserved-name rule.
        telemetry.analytics.logEvent("rules") {
            property("__reserved", true)
            property("n".repeat(130), "v".repeat(300))
            amplitude()
        }

        assertEquals(
            mapOf(
                "n".repeat(128) to PropertyValue.String("v".repeat(256)),
                "__amplitude" to PropertyValue.Boolean(true),
            ),
            events().getValue("rules").eventProperties,
        )
    }

    @Test
    fun gettingAFeatureThatWasNotInstalledFails() {
        // No feature is installed here, so get finds nothing and checkNotNull throws; its message
        // contains the feature name, which must be analytics-v2.
        val empty = UnifiedTelemetry.create("app", null, folder) {}
        val error = assertFailsWith<IllegalStateException> { empty.analytics }
        assertTrue("analytics-v2" in error.message.orEmpty())
    }
}
