package fr.ixdevel.agentos.protocol

import java.io.IOException
import java.io.InputStream

/**
 * Reads the frames of [Frames] from [input], refusing any declared length over [maxFrameLength].
 */
class FrameReader(private val input: InputStream, private val maxFrameLength: Int) {
    private val header = ByteArray(Frames.HEADER_LENGTH)

    /**
     * The next payload, or `null` when the stream ends cleanly before a header.
     *
     * @throws TruncatedFrameException when the stream ends inside a header or a payload
     * @throws MeshException.FrameTooLarge when the declared length exceeds [maxFrameLength]
     */
    @Throws(IOException::class, MeshException.FrameTooLarge::class)
    fun read(): ByteArray? {
        val got = fill(header)
        if (got == 0) return null
        if (got < header.size) throw TruncatedFrameException()
        // Read as unsigned, so a length of 2^31 or more is reported as it was declared.
        val length = header.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        if (length > maxFrameLength) throw MeshException.FrameTooLarge(length, maxFrameLength)
        val payload = ByteArray(length.toInt())
        if (fill(payload) < payload.size) throw TruncatedFrameException()
        return payload
    }

    /** Reads until [buffer] is full or the stream ends; returns how many bytes were read. */
    private fun fill(buffer: ByteArray): Int {
        var offset = 0
        while (offset < buffer.size) {
            val n = input.read(buffer, offset, buffer.size - offset)
            if (n < 0) break
            offset += n
        }
        return offset
    }
}
