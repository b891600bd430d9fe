// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.factory): the current
// context, from OpenTelemetry Java.
package io.opentelemetry.kotlin.factory

import io.opentelemetry.kotlin.context.Context
import io.opentelemetry.context.Context as JavaContext

class ContextFactory internal constructor() {
    /**
     * The context current on this thread.
     */
    fun implicit(): Context = Context(JavaContext.current())
}
