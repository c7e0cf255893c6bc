package fr.ixdevel.agentos.protocol

/**
 * The hardware of a [DeviceManifest]. Fields are null when unknown; the memory figures are
 * required.
 */
public data class HardwareInfo(
    public val manufacturer: String?,
    public val model: String?,
    public val cpuModel: String?,
    public val cpuCoresPhysical: Long?,
    public val cpuThreads: Long?,
    public val cpuFrequencyMhz: ULong?,
    public val memoryTotalBytes: ULong,
    public val memoryAvailableBytes: ULong,
    public val gpus: List<GpuInfo>,
    public val battery: BatteryInfo?,
)
