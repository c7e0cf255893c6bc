/*
 * Checks which payloads MessageCodec.decode refuses with MalformedMessageException. assertRefused
 * passes its label as the assertion message, so a failure names the case. The first test covers
 * text refused at the JSON level; the second covers well-formed JSON that breaks a message's
 * schema. Each test ends with boundary cases that must still decode.
 */
package fr.ixdevel.agentos.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Which payloads MessageCodec and StrictJson refuse, one case per refusal branch. */
class MessageDecodingRulesTest {
    private val id = DeviceId.fromDigest(ByteArray(32) { it.toByte() })
    private val task = "0190a6e0-0000-7000-8000-000000000001"
    /**
     * Port, device id and type are inserted raw and the port is unquoted, so a test can pass null,
     * an out-of-range number or an invalid id.
     */
    private fun hello(port: String = "7701", deviceId: String = id.value, type: String = "desktop") =
        """{"type":"hello","protocol_version":1,"agentos_version":"1","device_id":"$deviceId","name":"n","device_type":"$type","listen_port":$port}"""

    private fun assertRefused(why: String, json: String) {
        assertThrows(why, MalformedMessageException::class.java) { MessageCodec.decode(json) }
    }

    @Test
    fun textThatIsNotStrictJsonIsRefused() {
        // A byte array is decoded as well; these bytes are not valid UTF-8 text.
        assertThrows(MalformedMessageException::class.java) { MessageCodec.decode(byteArrayOf(34, 0xC3.toByte(), 34)) }
        assertRefused("duplicate key", """{"type":"ping","nonce":1,"nonce":2}""")
        assertRefused("raw control character", "{\"type\":\"pair_rejected\",\"reason\":\"a\u0001b\"}")
        assertRefused("lone surrogate", """{"type":"pair_rejected","reason":"\ud800"}""")
        // The enclosing object plus 127 nested arrays makes 128 levels, which is refused; with 126
        // arrays, 127 levels still decode.
        assertRefused("too deep", """{"type":"bye","x":${"[".repeat(127)}${"]".repeat(127)}}""")
        assertRefused("bare word", """{"type":"bye","x":nul}""")
        assertRefused("leading zero", """{"type":"bye","x":01}""")
        // 1e400 overflows a double.
        assertRefused("number beyond a double", """{"type":"bye","x":1e400}""")
        assertRefused("unclosed", """{"type":"bye"""")
        // 127 levels are still accepted.
        assertEquals(MeshMessage.Bye, MessageCodec.decode("""{"type":"bye","x":${"[".repeat(126)}${"]".repeat(126)}}"""))
    }

    @Test
    fun aMessageThatBreaksItsSchemaIsRefused() {
        assertRefused("root not an object", """["bye"]""")
        assertRefused("no type", """{"kind":"bye"}""")
        assertRefused("type not a string", """{"type":1}""")
        assertRefused("unknown type", """{"type":"shutdown"}""")
        assertRefused("missing field", """{"type":"pong"}""")
        assertRefused("number as string", """{"type":"ping","nonce":"5"}""")
        assertRefused("negative count", """{"type":"ping","nonce":-1}""")
        // 18446744073709551616 is 2^64, one past the largest unsigned 64-bit value.
        assertRefused("beyond 64 bits", """{"type":"ping","nonce":18446744073709551616}""")
        // 65536 is one past the 16-bit maximum of 65535.
        assertRefused("beyond 16 bits", hello(port = "65536"))
        assertRefused("string given a number", """{"type":"pair_rejected","reason":5}""")
        assertRefused("bool given a string", """{"type":"task_result","task_id":"$task","status":"failed","outcome":null,"error":{"code":"internal","message":"m","retryable":"true"}}""")
        // Enum wire values are case-sensitive: the upper-case form is refused.
        assertRefused("enum case", """{"type":"error","code":"TIMEOUT","message":"m"}""")
        assertRefused("unknown enum", hello(type = "toaster"))
        assertRefused("not a device id", hello(deviceId = "ABC"))
        assertRefused("not a uuid", """{"type":"task_accepted","task_id":"nope"}""")
        assertRefused("object expected", """{"type":"manifest_response","manifest":[]}""")
        // The bounds themselves, an explicit null for an optional field, and unknown keys are accepted.
        assertEquals(MeshMessage.Ping(ULong.MAX_VALUE), MessageCodec.decode("""{"type":"ping","nonce":18446744073709551615,"extra":true}"""))
        // The upper bound itself, 65535, is accepted.
        assertEquals(65535, (MessageCodec.decode(hello(port = "65535")) as MeshMessage.Hello).listenPort)
        // An explicit null for the optional port decodes to a null listenPort.
        assertNull((MessageCodec.decode(hello(port = "null")) as MeshMessage.Hello).listenPort)
    }
}
