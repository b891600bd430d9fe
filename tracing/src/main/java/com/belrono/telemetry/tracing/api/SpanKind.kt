/*
 * Lists the span kinds the tracing API offers: internal work or client calls.
 */
package com.belrono.telemetry.tracing.api

enum class SpanKind { Internal, Client }
