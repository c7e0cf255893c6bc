package fr.ixdevel.agentos.protocol

/**
 * The framing of the wire: a 4-byte big-endian unsigned length, then that many bytes of UTF-8
 * JSON. [FrameReader] reads it back.
 */
object Frames {
    /** The size of the length header. */
    const val HEADER_LENGTH = 4

    /**
     * The frame of [message], header included.
     *
     * @throws MeshException.FrameTooLarge when the payload exceeds [Protocol.MAX_FRAME_LEN]
     */
    fun encode(message: MeshMessage): ByteArray {
        val payload = MessageCodec.encodeToBytes(message)
        if (payload.size > Protocol.MAX_FRAME_LEN) {
            throw MeshException.FrameTooLarge(payload.size.toLong(), Protocol.MAX_FRAME_LEN)
        }
        val frame = ByteArray(HEADER_LENGTH + payload.size)
        val length = payload.size
        frame[0] = (length ushr 24).toByte()
        frame[1] = (length ushr 16).toByte()
        frame[2] = (length ushr 8).toByte()
        frame[3] = length.toByte()
        payload.copyInto(frame, HEADER_LENGTH)
        return frame
    }
}
