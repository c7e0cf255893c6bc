/*
 * Drives MeshClient against an in-process StandInComputer, with no Android. Each test gets a
 * freshly started computer and a client holding a newly generated phone identity; close shuts both
 * down after each test. One test pairs through the computer's invite link and then fetches its
 * manifest. The other changes the invite's device id so that it no longer matches the certificate
 * served at that address, and expects pairing to fail with nothing recorded on the computer.
 */
package fr.ixdevel.agentos.protocol

import fr.ixdevel.agentos.stubs.StandInComputer
import fr.ixdevel.agentos.stubs.selfSignedCertificate
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The mesh client library on its own, against the stand-in computer: no Android. */
class MeshLibraryTest {
    private val office = StandInComputer("Office PC").apply { start() }
    private val client = MeshClient(phoneIdentity(), LocalDevice("Test phone"))

    @After
    fun close() {
        client.close()
        office.close()
    }

    @Test
    fun `a paired computer's manifest is fetched`() {
        client.pair(PairingInvite.parse(office.inviteLink))
        val manifest = client.fetchManifest(office.peer)
        assertEquals(office.deviceId, manifest.deviceId)
        assertEquals("Office PC", manifest.name)
        assertEquals(StandInComputer.ACTIONS, manifest.actions)
    }

    @Test
    fun `pairing fails as unauthenticated when the computer at the invite's address is another one`() {
        // This second computer is never started; only its device id is used.
        val elsewhere = StandInComputer("Elsewhere").deviceId
        // The addresses still lead to the office computer, but the pinned id now belongs to the
        // other one.
        val link = office.inviteLink.replace("id=${office.deviceId.value}", "id=${elsewhere.value}")
        assertThrows(PairingException.HostAuthenticationFailed::class.java) { client.pair(PairingInvite.parse(link)) }
        // The computer recorded no pairing.
        assertEquals(emptySet<Any>(), office.pairedIds)
    }

    private fun phoneIdentity(): ClientIdentity {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val now = System.currentTimeMillis()
        // Valid from one day before now to one day after.
        val certificate = selfSignedCertificate(keys, X500Principal("CN=Test phone"), BigInteger.ONE, Date(now - DAY), Date(now + DAY))
        return ClientIdentity(keys.private, certificate)
    }

    private companion object {
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
