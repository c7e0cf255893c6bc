package fr.ixdevel.agentos.protocol

import java.time.Instant

/**
 * A **device manifest**: what the client observed of the device.
 */
data class DeviceManifest(
    val deviceId: DeviceId,
    val name: String,
    val deviceType: DeviceType,
    val os: OsInfo,
    val hardware: HardwareInfo,
    val storage: List<DiskInfo>,
    val networkInterfaces: List<NetInterface>,
    val agents: List<AgentInfo>,
    /** The supported actions. */
    val actions: List<String>,
    val agentosVersion: String,
    val protocolVersion: Long,
    /** When the manifest was collected. */
    val collectedAt: Instant,
) {
    /** Whether [actions] contains [action]. */
    fun supports(action: String): Boolean = actions.contains(action)
}
