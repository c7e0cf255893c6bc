/*
 * Builds invite links field by field with link(), changing one field per case, and checks three
 * layers. PairingInvite.parse checks the syntax, validate() checks the content, and
 * PairingModel.offer gives the state a user would see. offered() wires PairingModel to
 * unusedGateway, a ComputersModel on a temporary file and the direct executors, with a fixed
 * clock. Each offer therefore ends synchronously, and any call to the mesh fails the test.
 */
package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.*
import java.io.File
import java.net.URLEncoder
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Invite links: what PairingInvite reads, what validate() refuses, and what PairingModel.offer makes of them. */
class InviteRulesTest {
    @get:Rule val dir = TemporaryFolder()

    private val hostId = DeviceId.fromDigest(ByteArray(32) { it.toByte() })
    private val secretBytes = ByteArray(32) { (it * 7).toByte() }
    /**
     * Expiry in seconds. offered() defaults to exp * 1000 - 1 ms, the last instant at which the
     * link is still valid.
     */
    private val exp = 2_000_000_000L

    /**
     * URL-safe Base64 without padding; the padded case below is refused.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun link(
        name: String = "Desk",
        addresses: List<String> = listOf("192.168.1.20:7701"),
        session: String = "s-1",
        secret: String = b64(secretBytes),
        expiry: String = "$exp",
        head: String = "agentos://pair?v=1",
    ) = "$head&id=$hostId&name=${URLEncoder.encode(name, Charsets.UTF_8)}" +
        addresses.joinToString("") { "&addr=" + URLEncoder.encode(it, Charsets.UTF_8) } +
        "&session=$session&secret=$secret&exp=$expiry"

    private fun offered(text: String, nowMillis: Long = exp * 1000 - 1): PairingState {
        val gateway = unusedGateway
        val computers = ComputersModel(ComputerStore(File(dir.root, "computers.json")), gateway, direct)
        return PairingModel(gateway, computers, direct, clock = { nowMillis }).apply { offer(text) }.state.value
    }

    @Test
    fun aGoodLinkIsReadWhole() {
        // Blanks around the link, an uppercase scheme, a percent-encoded name with an accent and
        // an ampersand, and a scoped IPv6 address must all be read back exactly.
        val text = " \n" + link(name = "Bureau d'été & co", addresses = listOf("192.168.1.20:7701", "[fe80::1%3]:7702"))
            .replaceFirst("agentos", "AgentOS") + "\t"
        val invite = PairingInvite.parse(text)
        invite.validate()
        assertArrayEquals(secretBytes, invite.secret.copyBytes())
        assertEquals("s-1", invite.sessionId)
        val addresses = listOf(MeshAddress.parse("192.168.1.20:7701"), MeshAddress.parse("[fe80::1%3]:7702"))
        assertEquals(PairingState.Preview(InvitePreview("Bureau d'été & co", hostId, addresses, exp, false)), offered(text))
    }

    @Test
    fun aLinkThatCannotBeReadIsMalformed() {
        // One defect each: version 2, another path, a repeated session, a parameter without a
        // value, a bad id, a padded secret, a host name instead of an address, a negative expiry,
        // a missing expiry and a bad percent escape.
        val unreadable = listOf(
            link(head = "agentos://pair?v=2"),
            link(head = "agentos://join?v=1"),
            link() + "&session=again",
            link() + "&flag",
            link().replace("&id=$hostId", "&id=ABC"),
            link(secret = b64(secretBytes) + "="),
            link(addresses = listOf("desk.local:7701")),
            link(expiry = "-1"),
            link().replace("&exp=$exp", ""),
            link(head = "agentos://pair?v=1&note=%ZZ"),
        )
        for (text in unreadable) {
            assertThrows(text, InvalidInviteException::class.java) { PairingInvite.parse(text) }
            // offer turns every parse failure into MALFORMED instead of throwing.
            assertEquals(text, PairingState.BadInvite(InviteProblem.MALFORMED), offered(text))
        }
    }

    @Test
    fun expiryIsCheckedBeforeTheMissingAddress() {
        val noAddress = link(addresses = emptyList())
        // Expired from the second of `exp` on, even without an address.
        assertEquals(PairingState.BadInvite(InviteProblem.EXPIRED), offered(noAddress, nowMillis = exp * 1000))
        // At exp * 1000 - 1, that is 1999999999999 ms, the link is still valid, so the missing
        // address is reported instead.
        assertEquals(PairingState.BadInvite(InviteProblem.NO_ADDRESS), offered(noAddress, nowMillis = exp * 1000 - 1))
        assertTrue(offered(link(), nowMillis = exp * 1000 - 1) is PairingState.Preview)
    }

    @Test
    fun validateRefusesAReadableButUnusableInvite() {
        // These parse but fail validate(): a control character in the name, a 15-byte secret, a
        // multicast address next to a good one, and an empty session. The last line shows that a
        // 16-byte secret is accepted.
        val unusable = listOf(
            link(name = "Desk\u0007"),
            link(secret = b64(ByteArray(15) { 1 })),
            link(addresses = listOf("192.168.1.20:7701", "224.0.0.251:7701")),
            link(session = ""),
        )
        for (text in unusable) {
            assertThrows(text, InvalidInviteException::class.java) { PairingInvite.parse(text).validate() }
        }
        PairingInvite.parse(link(secret = b64(ByteArray(16) { 1 }))).validate()
    }

    @Test
    fun onlyTextShapedLikeAnInviteIsTakenForOne() {
        // Leading blanks and the case of the scheme are ignored, but the prefix must be complete
        // and at the start.
        assertTrue(PairingModel.looksLikeInvite("\t AgentOS://pair?v=1"))
        assertFalse(PairingModel.looksLikeInvite("https://example.com/?agentos://pair"))
        assertFalse(PairingModel.looksLikeInvite("  agentos:/"))
        // Text not shaped like an invite gives NOT_AN_INVITE rather than MALFORMED.
        assertEquals(PairingState.BadInvite(InviteProblem.NOT_AN_INVITE), offered("hello there"))
    }
}
