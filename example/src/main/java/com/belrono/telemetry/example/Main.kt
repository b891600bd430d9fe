/*
 * Shows the whole flow in one process. Features are installed into UnifiedTelemetry and used to
 * record data. The cache folder is then read back through a separate Cache whose serializers
 * module includes both features' modules, so every recorded EventSchema can be decoded.
 */
package com.belrono.telemetry.example

import com.belrono.telemetry.analytics.api.Analytics
import com.belrono.telemetry.analytics.api.analytics
import com.belrono.telemetry.cache.api.CACHE
import com.belrono.telemetry.cache.api.Cache
import com.belrono.telemetry.cache.api.read
import com.belrono.telemetry.core.api.UnifiedTelemetry
import com.belrono.telemetry.core.api.exporters.EventSchema
import com.belrono.telemetry.tracing.api.Tracing
import com.belrono.telemetry.tracing.api.extensions.coWithSpan
import com.belrono.telemetry.tracing.api.tracing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * Records an analytics event and two nested spans into the cache folder given as the first
 * argument, then prints every event recorded there.
 */
fun main(args: Array<String>) {
    // args.first() throws NoSuchElementException when no folder argument is given.
    val folder = args.first().toPath()
    val telemetry = UnifiedTelemetry.create("example-app", "shop", folder) {
        install(Analytics)
        // serviceName has no default, so Tracing needs it set in this block.
        install(Tracing) { it.serviceName = "shop" }
    }

    // User data set before logging is merged into the checkout event's properties.
    telemetry.analytics.setUserData("b1", "u1")
    telemetry.analytics.logEvent("checkout") {
        property("amount", 12.5)
        property("items", 3L)
    }

    val tracer = telemetry.tracing.newTracer("example")
    runBlocking {
        tracer.coWithSpan("checkout") {
            tracer.coWithSpan("charge-card") {}
        }
    }

    val cache = Cache.create(
        FileSystem.CACHE,
        folder,
        SerializersModule {
            include(Analytics.serializersModule)
            include(Tracing.serializersModule)
        },
    )
    // Reads every file in the folder, including any left there by earlier runs.
    FileSystem.CACHE.list(folder).forEach { path ->
        cache.reader(path).use { reader -> reader.read<EventSchema>().forEach(::println) }
    }
}
