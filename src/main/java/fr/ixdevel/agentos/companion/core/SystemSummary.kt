/*
 * Builds a bounded SystemSummary from a device manifest in JSON, reading the "os" object, the
 * "hardware" object with its nested "battery", and the top-level "storage", "agents" and
 * "agentos_version" fields. Private extension helpers return null for any field that is missing or
 * has the wrong JSON type, so a malformed field costs only that value or list entry. All text is
 * passed through DisplayText.clean, capped at MAX_TEXT_CHARS and trimmed, and each list is capped
 * at twelve entries.
 */
package fr.ixdevel.agentos.companion.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Typed, bounded view of the device system manifest. */
data class SystemSummary(
    val system: String?,
    val machine: String?,
    val processor: String?,
    val processorThreads: Long?,
    val memoryTotalBytes: Long?,
    val memoryAvailableBytes: Long?,
    val disks: List<Disk>,
    val batteryPercent: Int?,
    val charging: Boolean?,
    val agents: List<String>,
    val agentosVersion: String?,
) {
    data class Disk(
        val mountPoint: String,
        val totalBytes: Long,
        val availableBytes: Long,
    )

    companion object {
        private const val MAX_DISKS = 12
        private const val MAX_AGENTS = 12
        private const val MAX_TEXT_CHARS = 120

        /**
         * Returns null when the element is not an object.
         */
        fun of(output: JsonElement): SystemSummary? {
            val root = output as? JsonObject ?: return null
            val os = root.obj("os")
            val hardware = root.obj("hardware")
            // A manifest that has storage or agents but neither an "os" nor a "hardware" object
            // yields null, not an empty summary.
            if (os == null && hardware == null) return null
            val battery = hardware?.obj("battery")
            return SystemSummary(
                system =
                    os?.let { value ->
                        val release =
                            listOfNotNull(
                                    value.text("name"),
                                    value.text("version"))
                                .joinToString(" ")
                                .ifEmpty { null }
                        // For example, name "Linux", version "6.1" and arch "x86_64" give "Linux
                        // 6.1 (x86_64)", while an object with only arch gives "(x86_64)".
                        listOfNotNull(
                                release,
                                value.text("arch")?.let { "($it)" })
                            .joinToString(" ")
                            .ifEmpty { null }
                    },
                machine =
                    hardware?.let { value ->
                        listOfNotNull(
                                value.text("manufacturer"),
                                value.text("model"))
                            .joinToString(" ")
                            .ifEmpty { null }
                    },
                processor = hardware?.text("cpu_model"),
                processorThreads = hardware?.number("cpu_threads"),
                memoryTotalBytes = hardware?.number("memory_total_bytes"),
                memoryAvailableBytes = hardware?.number("memory_available_bytes"),
                disks =
                    root
                        .arr("storage")
                        .mapNotNull { element ->
                            val disk = element as? JsonObject ?: return@mapNotNull null
                            // Entries without a digit-only total_bytes are skipped. Because take
                            // runs after mapNotNull, up to MAX_DISKS valid disks are kept even if
                            // earlier entries were invalid.
                            val total = disk.number("total_bytes") ?: return@mapNotNull null
                            // The mount point falls back to "name", and the entry is dropped if
                            // both are absent. A missing available_bytes becomes 0.
                            Disk(
                                mountPoint =
                                    disk.text("mount_point") ?: disk.text("name")
                                        ?: return@mapNotNull null,
                                totalBytes = total,
                                availableBytes = disk.number("available_bytes") ?: 0,
                            )
                        }
                        .take(MAX_DISKS),
                batteryPercent = battery?.number("percent")?.takeIf { it in 0..100 }?.toInt(),
                charging = battery?.bool("charging"),
                agents =
                    root
                        .arr("agents")
                        .mapNotNull { element ->
                            val agent = element as? JsonObject ?: return@mapNotNull null
                            // The label is the name or, failing that, the id, plus any version, as
                            // in "shell 1.2". An object with none of these is skipped.
                            listOfNotNull(
                                    agent.text("name") ?: agent.text("id"),
                                    agent.text("version"))
                                .joinToString(" ")
                                .ifEmpty { null }
                        }
                        .take(MAX_AGENTS),
                agentosVersion = root.text("agentos_version"),
            )
        }

        private fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject

        /**
         * A missing or non-array field becomes an empty list, so the mapNotNull chains above need
         * no null checks.
         */
        private fun JsonObject.arr(name: String) = this[name] as? JsonArray ?: emptyList()

        private fun JsonObject.text(name: String): String? {
            val primitive = this[name] as? JsonPrimitive ?: return null
            // Numbers and booleans are not turned into text. Only quoted JSON strings count.
            if (!primitive.isString) return null
            return DisplayText.clean(primitive.content, MAX_TEXT_CHARS).trim().ifEmpty { null }
        }

        private fun JsonObject.number(name: String): Long? {
            val primitive = this[name] as? JsonPrimitive ?: return null
            // JsonNull is itself a JsonPrimitive, and its content would be the word null, so it is
            // rejected explicitly.
            if (primitive is JsonNull || primitive.isString) return null
            val text = primitive.content
            // Anything other than plain digits is rejected. For example, "-5", "1.5" and "1e3" all
            // yield null.
            if (text.isEmpty() || !text.all { it in '0'..'9' }) return null
            // Digit-only values too large for a Long saturate instead of being dropped.
            return text.toLongOrNull() ?: Long.MAX_VALUE
        }

        /**
         * Only unquoted true or false are accepted. A quoted "true" or any other value yields
         * null.
         */
        private fun JsonObject.bool(name: String): Boolean? =
            (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrictOrNull()
    }
}
