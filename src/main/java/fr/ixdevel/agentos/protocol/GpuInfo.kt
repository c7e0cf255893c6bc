package fr.ixdevel.agentos.protocol

/** A graphics adapter of the host. Fields other than [name] are null when unknown. */
public data class GpuInfo(
    public val name: String,
    public val vendor: String?,
    public val vramBytes: ULong?,
    public val driverVersion: String?,
)
