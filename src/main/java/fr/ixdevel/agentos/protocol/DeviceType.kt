package fr.ixdevel.agentos.protocol

/**
 * Device types, each with its wire form.
 */
enum class DeviceType(
    override val wire: String,
) : WireEnum {
    /**
     * The wire strings, not the constant names, are the serialized form.
     */
    DESKTOP("desktop"),
    LAPTOP("laptop"),
    PHONE("phone"),
    TABLET("tablet"),
    TV("tv"),
    SERVER("server"),
    NAS("nas"),
    SINGLE_BOARD_COMPUTER("single_board_computer"),
    UNKNOWN("unknown"),
}
