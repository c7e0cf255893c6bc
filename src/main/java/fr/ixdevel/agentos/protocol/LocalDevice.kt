package fr.ixdevel.agentos.protocol

/**
 * This device in its own eyes.
 */
class LocalDevice(
    /** How this device presents itself. */
    val name: String,
    val deviceType: DeviceType = DeviceType.PHONE,
) {
    init {
        // Both checks throw IllegalArgumentException, so a bad name never yields a LocalDevice.
        require(name.isNotBlank()) { "the device name is empty" }
        // Rejects names that cannot be displayed safely.
        Text.displayProblem("device name", name)?.let { problem -> require(false) { problem } }
    }
}
