// Stand-in for the OpenTelemetry Kotlin API (io.opentelemetry.kotlin.tracing.sampling): the
// OpenTelemetry Java samplers.
package io.opentelemetry.kotlin.tracing.sampling

import io.opentelemetry.sdk.trace.samplers.Sampler

fun alwaysOn(): Sampler = Sampler.alwaysOn()

/**
 * Follows the parent's sampling decision, and [root]'s for a span without a parent.
 */
fun parentBased(root: Sampler): Sampler = Sampler.parentBased(root)
