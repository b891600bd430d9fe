/*
 * Enumerates the mobile network subtypes a connection can report, plus UNKNOWN.
 */
package com.belrono.telemetry.core.api.monitor

enum class ConnectionSubType {
    GRPS, EDGE, UMTS, CDMA, EVDO_0, EVDO_A, CDMA2000_1XRTT, HSDPA, HSUPA, HSPA, IDEN, EVDO_B, LTE, EHRPD,
    HSPAP, GSM, TD_SCDMA, IWLAN, LTE_CA, NR, NRNSA, UNKNOWN
}
