package fr.ixdevel.agentos.protocol

/**
 * Battery state reported by the host. Fields are null when unknown.
 */
data class BatteryInfo(val percent: Int?, val charging: Boolean?, val onAcPower: Boolean?)
