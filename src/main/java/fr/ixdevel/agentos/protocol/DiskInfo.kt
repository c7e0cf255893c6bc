package fr.ixdevel.agentos.protocol

/** A mounted volume of the host, with its sizes in bytes. */
public data class DiskInfo(
    public val name: String,
    public val mountPoint: String,
    /** The file system, if known. */
    public val fileSystem: String?,
    public val kind: DiskKind,
    public val removable: Boolean,
    public val totalBytes: ULong,
    public val availableBytes: ULong,
)
