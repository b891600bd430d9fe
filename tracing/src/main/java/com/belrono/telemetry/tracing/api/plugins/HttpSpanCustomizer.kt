/*
 * Records network context on a single wrapped Span by writing string attributes under fixed keys
 * held in the private companion. Each public call writes straight through to span.setAttribute and
 * keeps no other state, so networkConnection and networkCarrier can be called in any order or only
 * one of them. Enum values are turned into strings by when expressions with no else branch, so a
 * new constant needs its own mapping here before it will compile.
 */
package com.belrono.telemetry.tracing.api.plugins

import com.belrono.telemetry.core.api.monitor.ConnectionSubType
import com.belrono.telemetry.core.api.monitor.ConnectionType
import com.belrono.telemetry.tracing.api.Span

/**
 * This class adds extra capabilities to [Span] thinking in the HTTP client integration
 * and the specific network and OS HTTP request context.
 */
class HttpSpanCustomizer(private val span: Span) {
    /**
     * Sets the monitoring tags for the network connection type and subtype.
     */
    fun networkConnection(type: ConnectionType, subType: ConnectionSubType? = null) {
        // The type attribute is written on every call; the subtype is written only when one is
        // given, so a null subtype writes nothing under that key.
        span.setAttribute(NETWORK_CONNECTION_TYPE, type.asAttributeValue())
        if(subType!=null) {
            span.setAttribute(NETWORK_CONNECTION_SUBTYPE, subType.asAttributeValue())
        }
    }

    /**
     * Sets the monitoring tags for the network carrier information.
     * Blank values are reported as "unknown".
     */
    fun networkCarrier(name: String, icc: String, mcc: String, mnc: String) {
        // isBlank is true for empty and whitespace-only text, so "" or "  " is reported as
        // "unknown"; any other value is written unchanged, without trimming.
        span.setAttribute(NETWORK_CARRIER_NAME, if (name.isBlank()) "unknown" else name)
        span.setAttribute(NETWORK_CARRIER_ICC, if (icc.isBlank()) "unknown" else icc)
        span.setAttribute(NETWORK_CARRIER_MCC, if (mcc.isBlank()) "unknown" else mcc)
        span.setAttribute(NETWORK_CARRIER_MNC, if (mnc.isBlank()) "unknown" else mnc)
    }

    /**
     * Returns the string value for the network connection type.
     */
    private fun ConnectionType.asAttributeValue() = when(this) {
        // Each value is the constant's name in lowercase, so the reported strings follow the enum
        // names exactly.
        ConnectionType.WIFI -> "wifi"
        ConnectionType.WIRED -> "wired"
        ConnectionType.CELL -> "cell"
        ConnectionType.UNAVAILABLE -> "unavailable"
        ConnectionType.UNKNOWN -> "unknown"
    }

    /**
     * Returns the string value for the network connection sub-type.
     */
    private fun ConnectionSubType.asAttributeValue() = when(this) {
        // Same rule as for the type: the lowercase constant name, with underscores kept, e.g.
        // EVDO_0 becomes "evdo_0".
        ConnectionSubType.GRPS -> "grps"
        ConnectionSubType.EDGE -> "edge"
        ConnectionSubType.UMTS -> "umts"
        ConnectionSubType.CDMA -> "cdma"
        ConnectionSubType.EVDO_0 -> "evdo_0"
        ConnectionSubType.EVDO_A -> "evdo_a"
        ConnectionSubType.CDMA2000_1XRTT -> "cdma2000_1xrtt"
        ConnectionSubType.HSDPA -> "hsdpa"
        ConnectionSubType.HSUPA -> "hsupa"
        ConnectionSubType.HSPA -> "hspa"
        ConnectionSubType.IDEN -> "iden"
        ConnectionSubType.EVDO_B -> "evdo_b"
        ConnectionSubType.LTE -> "lte"
        ConnectionSubType.EHRPD -> "ehrpd"
        ConnectionSubType.HSPAP -> "hspap"
        ConnectionSubType.GSM -> "gsm"
        ConnectionSubType.TD_SCDMA -> "td_scdma"
        ConnectionSubType.IWLAN -> "iwlan"
        ConnectionSubType.LTE_CA -> "lte_ca"
        ConnectionSubType.NR -> "nr"
        ConnectionSubType.NRNSA -> "nrnsa"
        // UNKNOWN gives the same "unknown" string that networkCarrier writes for blank fields.
        ConnectionSubType.UNKNOWN -> "unknown"
    }

    /**
     * The keys are private, so only this class writes them; the Deprecated annotations only raise
     * compile warnings where the keys are used and do not change the values written.
     */
    private companion object {
        @Deprecated(message = "It seems as it should go away, replaced by network.connectivity.kind")
        const val NETWORK_CONNECTION_TYPE = "network.connection.type"

        @Deprecated(message = "It seems as it should go away, replaced by network.connectivity.sub_kind")
        const val NETWORK_CONNECTION_SUBTYPE = "network.connection.subtype"

        @Deprecated("It does not exists in OTEL specification.")
        const val NETWORK_CARRIER_NAME = "network.carrier.name"

        @Deprecated("It does not exists in OTEL specification.")
        const val NETWORK_CARRIER_ICC = "network.carrier.icc"

        @Deprecated("It does not exists in OTEL specification.")
        const val NETWORK_CARRIER_MCC = "network.carrier.mcc"

        @Deprecated("It does not exists in OTEL specification.")
        const val NETWORK_CARRIER_MNC = "network.carrier.mnc"
    }
}
