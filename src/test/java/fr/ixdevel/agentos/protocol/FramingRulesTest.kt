/*
 * Tests how FrameReader splits a byte stream into length-prefixed payloads, and how Frames.encode
 * bounds a message. Most cases build a four-byte big-endian length header by hand, append payload
 * bytes, and read them through a FrameReader with a chosen maximum. A read returns null when the
 * stream ends cleanly, throws TruncatedFrameException when it ends inside a frame, and throws
 * FrameTooLarge when the declared length is over the maximum. The last case encodes real messages,
 * delivers them one byte per read, and decodes each payload with MessageCodec.
 */
package fr.ixdevel.agentos.protocol

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of Frames and FrameReader: limits, truncation, clean end, and a real round trip. */
class FramingRulesTest {
    /**
     * Byte number it holds bits 24 - 8*it upward, so the header is big-endian, and toByte keeps
     * only the low eight bits: header(258) gives 0, 0, 1, 2.
     */
    private fun header(length: Long) = ByteArray(4) { (length ushr (24 - 8 * it)).toByte() }
    private fun reader(bytes: ByteArray, max: Int = 1024) = FrameReader(ByteArrayInputStream(bytes), max)

    /** Hands out one byte per read, as a slow socket may. */
    private class Trickle(private val bytes: ByteArray) : InputStream() {
        private var next = 0
        override fun read(): Int = if (next < bytes.size) bytes[next++].toInt() and 0xFF else -1
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length request returns 0 at once; any other request gets at most one byte, so
            // FrameReader has to keep reading until the header and payload are complete.
            val c = if (len == 0) return 0 else read()
            if (c >= 0) b[off] = c.toByte()
            return if (c < 0) -1 else 1
        }
    }

    @Test
    fun aDeclaredLengthOverTheLimitIsRefusedAsDeclared() {
        // Read unsigned: 0xFFFFFFFF is reported as 4294967295, not as -1.
        val e = assertThrows(MeshException.FrameTooLarge::class.java) { reader(header(0xFFFFFFFFL)).read() }
        assertEquals(4_294_967_295L, e.length)
        assertEquals(1024, e.max)
        // A declared length of 4 against a maximum of 3 is refused even though all four payload
        // bytes are present.
        assertThrows(MeshException.FrameTooLarge::class.java) { reader(header(4) + ByteArray(4), max = 3).read() }
        // Exactly the limit is allowed.
        assertArrayEquals(byteArrayOf(1, 2, 3), reader(header(3) + byteArrayOf(1, 2, 3), max = 3).read())
    }

    @Test
    fun anEndInsideAFrameIsTruncationAndAnEndBeforeOneIsNull() {
        // A stream with no bytes at all ends cleanly between frames.
        assertNull(reader(ByteArray(0)).read())
        // Three bytes of a four-byte header already count as truncation, not as a clean end.
        assertThrows(TruncatedFrameException::class.java) { reader(byteArrayOf(0, 0, 1)).read() }
        // The header promises 10 payload bytes but only 3 follow.
        assertThrows(TruncatedFrameException::class.java) { reader(header(10) + ByteArray(3)).read() }
        // An empty payload is a frame, not the end.
        assertArrayEquals(ByteArray(0), reader(header(0)).read())
    }

    @Test
    fun encodeRefusesAPayloadOverTheProtocolLimit() {
        val e = assertThrows(MeshException.FrameTooLarge::class.java) {
            // A reason of MAX_FRAME_LEN characters, plus the JSON around it, makes the encoded
            // payload longer than the limit.
            Frames.encode(MeshMessage.PairRejected("x".repeat(Protocol.MAX_FRAME_LEN)))
        }
        assertTrue(e.length > Protocol.MAX_FRAME_LEN)
        assertEquals(Protocol.MAX_FRAME_LEN, e.max)
    }

    @Test
    fun messagesComeBackWholeThroughFramesReadInPieces() {
        // A fixed 32-byte digest of 0 to 31 gives the same device id on every run.
        val hostId = DeviceId.fromDigest(ByteArray(32) { it.toByte() })
        // Chosen to stress the codec: a name with accents and a surrogate pair, an output string
        // holding a quote, a colon and a brace, and the largest unsigned 64-bit nonce.
        val messages = listOf(
            MeshMessage.Hello(1, "0.1.0", hostId, "Bureau d'été ☃ \uD83D\uDE00", DeviceType.LAPTOP, 7701),
            MeshMessage.TaskResult(
                UUID.fromString("0190a6e0-0000-7000-8000-000000000001"),
                TaskStatus.SUCCEEDED,
                TaskOutcome("done", buildJsonObject { put("n", 3); put("s", "a\"b:{") }, Verification("exit code", true, listOf("0"))),
                null,
            ),
            MeshMessage.Ping(ULong.MAX_VALUE),
        )
        // All frames are joined into one stream, so each read must stop exactly at its own frame's
        // end.
        val frames = FrameReader(Trickle(messages.map(Frames::encode).reduce(ByteArray::plus)), Protocol.MAX_FRAME_LEN)
        for (message in messages) assertEquals(message, MessageCodec.decode(frames.read()!!))
        // The stream ends on a frame boundary, so a further read gives null rather than throwing.
        assertNull(frames.read())
    }
}
