/*
 * Exercises ComputerStore and ComputersModel against a real file in a temporary folder: damaged
 * contents, the cap on computers, and what survives a save and reload. Each check writes through
 * one store and reads back with a new ComputerStore, so the result comes from the file.
 */
package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.*
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The stored list of computers: damage set aside, the cap, and what a save brings back. */
class StoredListRulesTest {
    @get:Rule val dir = TemporaryFolder()

    private val file by lazy { File(dir.root, "computers.json") }

    /**
     * Each n gives its own id (32 bytes of n), name, address and time, so computer(n) equals
     * itself across calls.
     */
    private fun computer(n: Int, addresses: List<String> = listOf("10.0.0.$n:7701")) = Computer(
        DeviceId.fromDigest(ByteArray(32) { n.toByte() }), "PC $n", DeviceType.LAPTOP,
        addresses.map(MeshAddress::parse), 1_700_000_000L + n,
    )

    @Test
    fun aDamagedFileIsSetAsideAndTheListKeepsWorking() {
        // Truncated JSON. Loading must report damage, show an empty list that is marked loaded,
        // and rename the file.
        val damage = """{"version":1,"computers":[{"device_id":"""
        file.writeText(damage)
        val gateway = unusedGateway
        val model = ComputersModel(ComputerStore(file), gateway, direct)
        model.load()
        assertEquals(ComputersState(loaded = true, rows = emptyList(), storageDamaged = true), model.state.value)
        // Moved aside whole: neither deleted nor overwritten.
        assertFalse(file.exists())
        assertEquals(damage, File(dir.root, "computers.json.damaged").readText())

        // Pairing after damage writes a fresh file that reads back clean.
        model.paired(computer(1))
        val reread = ComputerStore(file).load()
        assertFalse(reread.damaged)
        assertEquals(listOf(computer(1)), reread.computers)

        // A file naming one computer twice is damage too.
        file.writeText(ComputerStore.encode(listOf(computer(2), computer(2))))
        assertTrue(ComputerStore(file).load().damaged)
    }

    @Test
    fun aFullListRefusesOnlyANewComputer() {
        // computer(MAX_COMPUTERS) ends the list, and the assertions below take it to be
        // computer(64). A new 65th id is refused with IOException, while replacing computer 64
        // keeps its place.
        val full = (1..ComputerStore.MAX_COMPUTERS).map { computer(it) }
        file.writeText(ComputerStore.encode(full))
        val store = ComputerStore(file)
        assertThrows(IOException::class.java) { store.put(computer(65)) }
        store.put(computer(64).copy(name = "renamed"))
        assertEquals(full.dropLast(1) + computer(64).copy(name = "renamed"), ComputerStore(file).load().computers)

        // A file holding more than the cap is not a list.
        file.writeText(ComputerStore.encode(full + computer(65)))
        assertTrue(ComputerStore(file).load().damaged)
    }

    @Test
    fun aSavedListComesBackAsSaved() {
        // Eleven addresses with one repeat leave ten distinct ones, of which the first eight are
        // kept in order.
        val addresses = listOf("[fe80::1%3]:7701", "10.0.0.1:7701", "10.0.0.1:7701") + (2..9).map { "10.0.0.$it:7701" }
        // An accented name and a non-default device type must also round-trip.
        val saved = computer(7, addresses).copy(name = "Bureau d'été", deviceType = DeviceType.SINGLE_BOARD_COMPUTER)
        ComputerStore(file).put(saved)
        val loaded = ComputerStore(file).load()
        assertFalse(loaded.damaged)
        // Repeated addresses dropped, then capped at eight.
        assertEquals(listOf(saved.copy(addresses = saved.addresses.distinct().take(ComputerStore.MAX_ADDRESSES))), loaded.computers)
    }
}
