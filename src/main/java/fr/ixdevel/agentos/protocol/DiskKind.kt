package fr.ixdevel.agentos.protocol

/** The kind of a [DiskInfo]; [wire] is its protocol value. */
enum class DiskKind(override val wire: String) : WireEnum {
    SSD("ssd"),
    HDD("hdd"),
    UNKNOWN("unknown"),
}
