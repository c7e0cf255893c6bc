package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.DeviceType
import fr.ixdevel.agentos.protocol.MeshAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * What the phone remembers about the computers it has paired with, so that it can reach them again
 * without asking.
 *
 * It is stored in one JSON file, written atomically, which rewrites the whole list on every change.
 */
class ComputerStore(private val file: File) {

    /** The list as read, and whether the file was there but could not be read. */
    class Loaded(val computers: List<Computer>, val damaged: Boolean)

    private var computers: List<Computer>? = null

    private var damaged: Boolean = false

    /** Reads the list (`damaged` if it was there but could not be read, so a wipe is never confused with a first run). */
    @Synchronized
    fun load(): Loaded {
        // After the first load, the cached list is returned as is. The damaged flag stays set for
        // the rest of the run, because the bad file has already been moved aside.
        computers?.let { return Loaded(it, damaged) }
        val read = try {
            // A list that is not there is a first run, not damage.
            if (file.exists()) decode(file.readText()) else emptyList()
        } catch (_: IOException) {
            // Not read: reported as damaged, so it is not mistaken for a first run.
            null
        } catch (_: IllegalArgumentException) {
            // There, but not a list: damaged — set it aside so it is not lost.
            null
        }
        if (read == null) {
            damaged = true
            setAside()
        }
        // An unreadable file still caches an empty list, so the next put or remove writes a fresh
        // file and does not read the bad one again.
        return Loaded(read ?: emptyList(), damaged).also { computers = it.computers }
    }

    /** What the store already knows, or nothing before the list has been loaded. */
    @Synchronized
    fun snapshot(): List<Computer> = computers ?: emptyList()

    /** Remembers `computer`, replacing what is already known under its identity. */
    @Synchronized
    @Throws(IOException::class)
    fun put(computer: Computer) {
        val current = load().computers
        // Duplicates are dropped before the cap, so ten addresses with two repeats keep the first
        // eight distinct ones.
        val stored = computer.copy(addresses = computer.addresses.distinct().take(MAX_ADDRESSES))
        val next = if (current.any { it.deviceId == stored.deviceId }) {
            current.map { if (it.deviceId == stored.deviceId) stored else it }
        } else {
            // The limit applies only to a new identity. Replacing a known computer still works
            // when the list holds 64.
            if (current.size >= MAX_COMPUTERS) throw IOException("the list is full ($MAX_COMPUTERS computers)")
            current + stored
        }
        write(next)
    }

    /** Forgets the computer with `id`. Returns whether one was known. */
    @Synchronized
    @Throws(IOException::class)
    fun remove(id: DeviceId): Boolean {
        val current = load().computers
        if (current.none { it.deviceId == id }) return false
        write(current.filter { it.deviceId != id })
        return true
    }

    /** Notes that the computer `id` was reached at `address` under `name`. Returns whether anything changed. */
    @Synchronized
    fun reached(id: DeviceId, name: String, address: MeshAddress): Boolean {
        val current = load().computers
        val known = current.firstOrNull { it.deviceId == id } ?: return false
        val updated = known.copy(
            // A blank name keeps the one already known.
            name = if (name.isBlank()) known.name else name,
            // The address last reached goes first, re-found ones too.
            addresses = (listOf(address) + known.addresses).distinct().take(MAX_ADDRESSES),
        )
        // An unchanged entry skips the disk write.
        if (updated == known) return false
        val next = current.map { if (it.deviceId == id) updated else it }
        // reached never throws. A failed write only leaves the change in memory.
        try {
            write(next)
        } catch (_: IOException) {
            // The change stays for this run even when it could not be written.
            computers = next
        }
        return true
    }

    @Throws(IOException::class)
    private fun write(next: List<Computer>) {
        val folder = file.absoluteFile.parentFile ?: throw IOException("no folder for $file")
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("cannot create $folder")
        // The list is written and synced to a side file, then moved over the real one. A crash
        // leaves either the old list or the new one, never half of it.
        val temporary = File(folder, file.name + ".tmp")
        temporary.outputStream().use { stream ->
            stream.write(encode(next).toByteArray())
            stream.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        // The cache changes only after the move succeeds. A failed put or remove leaves memory
        // matching the disk.
        computers = next
    }

    /** Keeps a damaged file off the path, so one bad file is neither lost nor mistaken for a good list. */
    private fun setAside() {
        try {
            val aside = File(file.absoluteFile.parentFile, file.name + ".damaged")
            // Only the latest damaged file is kept. A second damaged file replaces the first.
            Files.move(file.toPath(), aside.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
        }
    }

    companion object {
        /** Most computers the list holds. */
        const val MAX_COMPUTERS = 64

        /** Addresses kept per computer, most recently reached first. */
        const val MAX_ADDRESSES = 8

        private const val VERSION = 1

        internal fun encode(computers: List<Computer>): String = buildJsonObject {
            put("version", VERSION)
            put("computers", buildJsonArray {
                computers.forEach { computer ->
                    add(buildJsonObject {
                        put("device_id", computer.deviceId.value)
                        put("name", computer.name)
                        put("device_type", computer.deviceType.wire)
                        put("addresses", buildJsonArray { computer.addresses.forEach { add(JsonPrimitive(it.toString())) } })
                        put("paired_at", computer.pairedAtEpochSeconds)
                    })
                }
            })
        }.toString()

        /** @throws IllegalArgumentException if there is something in `text` that is not an acceptable list. */
        internal fun decode(text: String): List<Computer> {
            val root = Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("not an object")
            // The version must match exactly. Both the number 1 and the string "1" are accepted.
            require((root["version"] as? JsonPrimitive)?.content?.toIntOrNull() == VERSION) { "unknown version" }
            val entries = root["computers"] as? JsonArray ?: throw IllegalArgumentException("no list")
            // Too many entries rejects the whole file before any entry is read.
            require(entries.size <= MAX_COMPUTERS) { "too many computers" }
            val computers = entries.map { entry ->
                val obj = entry as? JsonObject ?: throw IllegalArgumentException("not an entry")
                // Only JSON strings count. A number or boolean reads as absent.
                fun string(name: String): String? = (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val deviceId = DeviceId.parseOrNull(string("device_id") ?: throw IllegalArgumentException("no device id"))
                    ?: throw IllegalArgumentException("not a device id")
                val wire = string("device_type")
                Computer(
                    deviceId = deviceId,
                    name = DisplayText.deviceName(string("name"), deviceId.short()),
                    deviceType = DeviceType.entries.firstOrNull { it.wire == wire } ?: DeviceType.UNKNOWN,
                    addresses = (obj["addresses"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.let { content -> MeshAddress.parseOrNull(content) } }
                        .distinct().take(MAX_ADDRESSES),
                    pairedAtEpochSeconds = (obj["paired_at"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
                )
            }
            // The same identity listed twice rejects the whole file.
            require(computers.map { it.deviceId }.toSet().size == computers.size) { "a computer is listed twice" }
            return computers
        }
    }
}
