/*
 * Lists the outcomes a span can record through Span.setStatus.
 */
package com.belrono.telemetry.tracing.api

enum class SpanStatus { Ok, Error, Unset }
