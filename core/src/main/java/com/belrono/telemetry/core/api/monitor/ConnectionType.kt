/*
 * Enumerates the kinds of connection, including UNAVAILABLE and UNKNOWN.
 */
package com.belrono.telemetry.core.api.monitor

enum class ConnectionType { WIFI, WIRED, CELL, UNAVAILABLE, UNKNOWN }
