package fr.ixdevel.agentos.protocol

/**
 * version and kernelVersion may be null; name and arch never are.
 */
public data class OsInfo(
    public val family: OsFamily,
    /** Name of the operating system. */
    public val name: String,
    /** Version of the operating system, if known. */
    public val version: String?,
    public val kernelVersion: String?,
    /** Processor architecture. */
    public val arch: String,
)
