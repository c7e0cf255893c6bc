/*
 * Converts MeshProtocol messages between JSON trees and the MeshMessage types, in both directions.
 * Decoding parses the payload with StrictJson, reads `type`, and builds the matching message
 * through Fields. Fields is a typed reader that turns a missing field, a wrong shape, a
 * non-canonical integer or an unknown enum name into a MalformedMessageException by way of fail.
 * Encoding walks the message the other way with Writer, which puts `type` first and keeps the
 * other fields in call order, then hands the tree to StrictJson for a check and the final text.
 * The enum tables at the end serve only the decoder; the encoder writes each enum by its wire name
 * directly.
 */
package fr.ixdevel.agentos.protocol

import java.math.BigInteger
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Encodes and decodes **canonical** MeshProtocol messages: a JSON object carrying a `type` and the
 * fields of that type.
 *
 *   - An unknown `type`, a missing field, a wrong shape or an out-of-range integer: all an error,
 *     reported as a [MalformedMessageException].
 *
 * A codec does not enforce the protocol version: it parses whatever is canonical.
 */
internal object MessageCodec {

    /** Strict grammar for a count: `0`, or a digit from `1` to `9`, digits after. */
    private val UNSIGNED = Regex("0|[1-9][0-9]*")

    /** Upper bounds for the integer fields declared on a fixed bit width. */
    private const val U8_MAX: Long = 255
    /**
     * 2^16 − 1, the bound for `listen_port`: 65535 is read and 65536 fails.
     */
    private const val U16_MAX: Long = 65_535
    /**
     * 2^32 − 1, the bound for `protocol_version` and the CPU core and thread counts.
     */
    private const val U32_MAX: Long = 4_294_967_295

    // ── Entry points ──────────────────────────────────────────────────────────

    /** Decodes a canonical message from its payload bytes. */
    fun decode(payload: ByteArray): MeshMessage = fromJson(StrictJson.parse(payload))

    /** Decodes a canonical message from a string. */
    fun decode(json: String): MeshMessage = fromJson(StrictJson.parse(json))

    /** Encodes a message to its canonical on-wire form, without the framing line. */
    fun encode(message: MeshMessage): String {
        // The whole tree is built first, with a nested manifest, outcome or error turned into its
        // own object inside it.
        val json = toJson(message)
        // The check runs on the finished tree, nested objects included, before write turns it into
        // text.
        StrictJson.checkTree(json)
        return StrictJson.write(json)
    }

    /** Encodes a message to its UTF-8 payload bytes, without the framing line. */
    fun encodeToBytes(message: MeshMessage): ByteArray = encode(message).toByteArray(Charsets.UTF_8)

    // ── Decoding ──────────────────────────────────────────────────────────────

    /** Reassembles `type` + fields into the matching [MeshMessage]. */
    private fun fromJson(element: JsonElement): MeshMessage {
        // The top-level view is labelled `message`, so a missing top-level field reads e.g.
        // "malformed message: message has no `name`"; a JSON array or bare value is refused before
        // any field is looked at.
        val o = Fields(element as? JsonObject ?: fail("a message is a JSON object"), "message")
        // `type` is read from the raw map rather than through Fields, so a missing `type` gets its
        // own error text.
        val type = o.json["type"] ?: fail("a message has a `type`")
        // Only a quoted string passes: `"type": 1` fails here as a wrong type rather than later as
        // an unknown type.
        val kind = (type as? JsonPrimitive)?.takeIf { it.isString }?.content ?: fail("`type` must be a string")

        // Each branch reads only the fields of its type by key lookup, so the order of keys in the
        // input does not matter. Kinds without fields (manifest_request, bye) map to singletons,
        // and an unmatched string ends in the else branch.
        return when (kind) {
            "hello" -> MeshMessage.Hello(
                protocolVersion = o.u32("protocol_version"),
                agentosVersion = o.string("agentos_version"),
                deviceId = o.deviceId("device_id"),
                name = o.string("name"),
                deviceType = o.enum("device_type", DEVICE_TYPES),
                listenPort = o.u16OrNull("listen_port"),
            )
            "welcome" -> MeshMessage.Welcome(
                protocolVersion = o.u32("protocol_version"),
                agentosVersion = o.string("agentos_version"),
                deviceId = o.deviceId("device_id"),
                name = o.string("name"),
                deviceType = o.enum("device_type", DEVICE_TYPES),
                paired = o.bool("paired"),
                listenPort = o.u16OrNull("listen_port"),
            )
            "ping" -> MeshMessage.Ping(nonce = o.u64("nonce"))
            "pong" -> MeshMessage.Pong(nonce = o.u64("nonce"))
            "manifest_request" -> MeshMessage.ManifestRequest
            "manifest_response" -> MeshMessage.ManifestResponse(manifest = manifest(o.obj("manifest")))
            "pair_code_start" -> MeshMessage.PairCodeStart(spake = o.string("spake"))
            "pair_code_reply" -> MeshMessage.PairCodeReply(spake = o.string("spake"))
            "pair_confirm" -> MeshMessage.PairConfirm(mac = o.string("mac"))
            "pair_invite_proof" -> MeshMessage.PairInviteProof(
                sessionId = o.string("session_id"),
                mac = o.string("mac"),
            )
            "pair_accepted" -> MeshMessage.PairAccepted(
                name = o.string("name"),
                deviceType = o.enum("device_type", DEVICE_TYPES),
                manifest = o.objOrNull("manifest")?.let(::manifest),
            )
            "pair_rejected" -> MeshMessage.PairRejected(reason = o.string("reason"))
            "task_request" -> MeshMessage.TaskRequest(
                taskId = o.uuid("task_id"),
                idempotencyKey = o.string("idempotency_key"),
                action = o.string("action"),
                params = o.value("params"),
                instruction = o.stringOrNull("instruction"),
                leaseMs = o.u64("lease_ms"),
            )
            "task_accepted" -> MeshMessage.TaskAccepted(taskId = o.uuid("task_id"))
            "task_progress" -> MeshMessage.TaskProgress(
                taskId = o.uuid("task_id"),
                message = o.string("message"),
                status = o.enumOrNull("status", TASK_STATUSES),
            )
            "task_result" -> MeshMessage.TaskResult(
                taskId = o.uuid("task_id"),
                status = o.enum("status", TASK_STATUSES),
                outcome = o.objOrNull("outcome")?.let(::outcome),
                error = o.objOrNull("error")?.let(::taskError),
            )
            "task_cancel" -> MeshMessage.TaskCancel(taskId = o.uuid("task_id"))
            "revoked" -> MeshMessage.Revoked(reason = o.string("reason"))
            "error" -> MeshMessage.Error(code = o.enum("code", ERROR_CODES), message = o.string("message"))
            "bye" -> MeshMessage.Bye
            else -> fail("unknown message type")
        }
    }

    /**
     * `verification` must be present, and `evidence` must be an array of strings; an element that
     * is not a string fails under the label `verification.evidence`.
     */
    private fun outcome(o: Fields): TaskOutcome {
        return TaskOutcome(
            summary = o.string("summary"),
            output = o.value("output"),
            verification = o.obj("verification").let { v ->
                Verification(
                    method = v.string("method"),
                    passed = v.bool("passed"),
                    evidence = v.list("evidence").map { it.asString("verification.evidence") },
                )
            },
        )
    }

    /**
     * All three fields are required, and `code` is looked up in the same table as the top-level
     * `error` message.
     */
    private fun taskError(o: Fields) = TaskError(
        code = o.enum("code", ERROR_CODES),
        message = o.string("message"),
        retryable = o.bool("retryable"),
    )

    /**
     * Nested objects get their own Fields labelled with the field name, so a missing `arch`
     * reports "os has no `arch`", and each element of `gpus`, `storage`, `network_interfaces` and
     * `agents` is labelled with its array's name. The arrays are required but may be empty,
     * `battery` may be absent or null, and each address must parse through IpAddress.parseOrNull.
     */
    private fun manifest(o: Fields): DeviceManifest {
        return DeviceManifest(
            deviceId = o.deviceId("device_id"),
            name = o.string("name"),
            deviceType = o.enum("device_type", DEVICE_TYPES),
            os = o.obj("os").let { os ->
                OsInfo(
                    family = os.enum("family", OS_FAMILIES),
                    name = os.string("name"),
                    version = os.stringOrNull("version"),
                    kernelVersion = os.stringOrNull("kernel_version"),
                    arch = os.string("arch"),
                )
            },
            hardware = o.obj("hardware").let { hw ->
                HardwareInfo(
                    manufacturer = hw.stringOrNull("manufacturer"),
                    model = hw.stringOrNull("model"),
                    cpuModel = hw.stringOrNull("cpu_model"),
                    cpuCoresPhysical = hw.u32OrNull("cpu_cores_physical"),
                    cpuThreads = hw.u32OrNull("cpu_threads"),
                    cpuFrequencyMhz = hw.u64OrNull("cpu_frequency_mhz"),
                    memoryTotalBytes = hw.u64("memory_total_bytes"),
                    memoryAvailableBytes = hw.u64("memory_available_bytes"),
                    gpus = hw.objects("gpus").map { g ->
                        GpuInfo(
                            name = g.string("name"),
                            vendor = g.stringOrNull("vendor"),
                            vramBytes = g.u64OrNull("vram_bytes"),
                            driverVersion = g.stringOrNull("driver_version"),
                        )
                    },
                    battery = hw.objOrNull("battery")?.let { b ->
                        BatteryInfo(
                            percent = b.u8OrNull("percent"),
                            charging = b.boolOrNull("charging"),
                            onAcPower = b.boolOrNull("on_ac_power"),
                        )
                    },
                )
            },
            storage = o.objects("storage").map { s ->
                DiskInfo(
                    name = s.string("name"),
                    mountPoint = s.string("mount_point"),
                    fileSystem = s.stringOrNull("file_system"),
                    kind = s.enum("kind", DISK_KINDS),
                    removable = s.bool("removable"),
                    totalBytes = s.u64("total_bytes"),
                    availableBytes = s.u64("available_bytes"),
                )
            },
            networkInterfaces = o.objects("network_interfaces").map { n ->
                NetInterface(
                    name = n.string("name"),
                    addresses = n.list("addresses").map { a ->
                        IpAddress.parseOrNull(a.asString("addresses")) ?: fail("`addresses` holds a text that is not an IP address")
                    },
                    isLoopback = n.bool("is_loopback"),
                )
            },
            agents = o.objects("agents").map { a ->
                AgentInfo(
                    id = a.string("id"),
                    name = a.string("name"),
                    kind = a.enum("kind", AGENT_KINDS),
                    version = a.stringOrNull("version"),
                    path = a.stringOrNull("path"),
                )
            },
            actions = o.list("actions").map { it.asString("actions") },
            agentosVersion = o.string("agentos_version"),
            protocolVersion = o.u32("protocol_version"),
            collectedAt = o.instant("collected_at"),
        )
    }

    // ── Strict reading (`Fields`) ─────────────────────────────────────────────

    /**
     * The typed view over a JSON object. The optional readers treat a `null` field as an absent one;
     * the required readers fail on a missing field, naming the object it was read from.
     */
    private class Fields(val json: JsonObject, private val where: String) {

        /**
         * Only absence fails here: a present JSON null is returned as is and then fails in the
         * typed converter, e.g. `"name": null` gives "`name` must be a string".
         */
        private fun required(name: String): JsonElement = json[name] ?: fail("$where has no `$name`")

        /**
         * An explicit null and a missing key both give null, so the nulls the encoder writes read
         * back as absent.
         */
        private fun optional(name: String): JsonElement? = json[name]?.takeIf { it !is JsonNull }

        /**
         * Any JSON value, null included, is accepted and passed on untouched; `params` and
         * `output` are carried without inspection.
         */
        fun value(name: String): JsonElement = required(name)
        fun string(name: String): String = required(name).asString(name)
        fun stringOrNull(name: String): String? = optional(name)?.asString(name)
        fun bool(name: String): Boolean = required(name).asBool(name)
        fun boolOrNull(name: String): Boolean? = optional(name)?.asBool(name)
        /**
         * The bound is checked on the ULong before narrowing, so toInt never truncates: a percent
         * of 255 is read and 256 fails.
         */
        fun u8OrNull(name: String): Int? = optional(name)?.asUnsigned(name, U8_MAX)?.toInt()
        fun u16OrNull(name: String): Int? = optional(name)?.asUnsigned(name, U16_MAX)?.toInt()
        /**
         * A value bounded by 2^32 − 1 always fits a Long, so the conversion keeps it exactly.
         */
        fun u32(name: String): Long = required(name).asUnsigned(name, U32_MAX).toLong()
        fun u32OrNull(name: String): Long? = optional(name)?.asUnsigned(name, U32_MAX)?.toLong()
        /**
         * ULong.MAX_VALUE.toLong() is -1, and asUnsigned turns it back with toULong into
         * 18446744073709551615, so only the grammar and toULongOrNull limit a u64.
         */
        fun u64(name: String): ULong = required(name).asUnsigned(name, ULong.MAX_VALUE.toLong())
        fun u64OrNull(name: String): ULong? = optional(name)?.asUnsigned(name, ULong.MAX_VALUE.toLong())

        /**
         * The child view is labelled with this field's name, which then prefixes its missing-field
         * errors.
         */
        fun obj(name: String): Fields =
            Fields(required(name) as? JsonObject ?: fail("`$name` must be an object"), name)

        /**
         * Null or absent gives null; any other non-object value fails.
         */
        fun objOrNull(name: String): Fields? =
            optional(name)?.let { Fields(it as? JsonObject ?: fail("`$name` must be an object"), name) }

        fun list(name: String): List<JsonElement> =
            required(name) as? JsonArray ?: fail("`$name` must be an array")

        /**
         * Each element must be an object; the first one that is not fails the whole read.
         */
        fun objects(name: String): List<Fields> = list(name).map {
            Fields(it as? JsonObject ?: fail("`$name` must hold objects"), name)
        }

        /**
         * The raw value must be a string that is a key of the table, matched exactly, case
         * included.
         */
        fun <E : WireEnum> enum(name: String, values: Map<String, E>): E =
            required(name).asEnum(name, values)

        fun <E : WireEnum> enumOrNull(name: String, values: Map<String, E>): E? =
            optional(name)?.asEnum(name, values)

        /**
         * These three read a string first, so a non-string fails with the string message before
         * the format is checked; a parser returning null becomes an error naming the field.
         */
        fun deviceId(name: String): DeviceId = DeviceId.parseOrNull(string(name)) ?: fail("`$name` is not a device id")
        fun uuid(name: String): UUID = Uuids.parse(string(name)) ?: fail("`$name` is not a UUID")
        fun instant(name: String): Instant = Rfc3339.parse(string(name)) ?: fail("`$name` is not an RFC 3339 UTC timestamp")
    }

    /**
     * JsonNull is a JsonPrimitive but not a string, so a null fails here as a wrong type.
     */
    private fun JsonElement.asString(name: String): String =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: fail("`$name` must be a string")

    /** A boolean travels as a JSON `true` / `false` literal, not as a string. */
    private fun JsonElement.asBool(name: String): Boolean {
        // Strings and null are filtered out first, leaving only a bare literal; a quoted `"true"`
        // therefore fails, and so does a number.
        val raw = (this as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content
        return when (raw) {
            "true" -> true
            "false" -> false
            else -> fail("`$name` must be true or false")
        }
    }

    /** A count is canonical when it matches the grammar AND fits the bit width its field declares. */
    private fun JsonElement.asUnsigned(name: String, max: Long): ULong {
        // Same filter as asBool: a quoted number such as `"5"` is refused.
        val raw = (this as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content
        // The full-match grammar rejects `-1`, `007`, `1.0`, `1e3` and `+1`; toULongOrNull then
        // rejects a digit string above 18446744073709551615 instead of wrapping.
        val value = raw?.takeIf { UNSIGNED.matches(it) }?.toULongOrNull()
        // The comparison is done in ULong: with max = 65535, a value of 65536 is greater and
        // fails.
        if (value == null || value > max.toULong()) {
            // The bound is printed as unsigned, so the u64 case shows 18446744073709551615 and not
            // -1.
            fail("`$name` must be an integer between 0 and ${max.toULong()}")
        }
        return value
    }

    private fun <E : WireEnum> JsonElement.asEnum(name: String, values: Map<String, E>): E =
        values[asString(name)] ?: fail("`$name` has an unknown value")

    /**
     * Returns Nothing, so it fits after ?: in any typed expression; every decode error passes
     * through here with the same prefix.
     */
    private fun fail(reason: String): Nothing = throw MalformedMessageException("malformed message: $reason")

    // ── Encoding ──────────────────────────────────────────────────────────────

    /** Builds an object whose fields keep the order in which they are put. */
    private class Writer {
        // LinkedHashMap keeps insertion order, so output fields follow the put calls; a repeated
        // name keeps its first position and takes the last value.
        private val fields = LinkedHashMap<String, JsonElement>()
        // Returns the writer itself so that calls chain.
        fun put(name: String, value: JsonElement) = apply { fields[name] = value }
        // Each nullable overload writes null as an explicit JSON null rather than leaving the key
        // out.
        fun put(name: String, value: String?) = put(name, value?.let { JsonPrimitive(it) } ?: JsonNull)
        fun put(name: String, value: Boolean?) = put(name, value?.let { JsonPrimitive(it) } ?: JsonNull)
        fun put(name: String, value: Long?) = put(name, value?.let { JsonPrimitive(it) } ?: JsonNull)
        // Widened to Long so that Int and Long values share one path.
        fun put(name: String, value: Int?) = put(name, value?.toLong())
        // Written through BigInteger so that values above Long.MAX_VALUE stay positive: 2^63 has
        // toLong() equal to Long.MIN_VALUE, and toUnsignedString gives back 9223372036854775808.
        fun put(name: String, value: ULong?) =
            put(name, value?.let { JsonPrimitive(BigInteger(java.lang.Long.toUnsignedString(it.toLong()))) } ?: JsonNull)

        /** Writes an enum by its wire name. */
        fun put(name: String, value: WireEnum?) = put(name, value?.wire)
        fun build(): JsonObject = JsonObject(fields)
    }

    /**
     * Every message object starts with `type`, so it is the first key in the output.
     */
    private fun typed(kind: String): Writer = Writer().put("type", kind)

    /**
     * Mirrors fromJson, using the same field names and the same kinds.
     */
    private fun toJson(message: MeshMessage): JsonObject {
        // In hello and welcome, `listen_port` is left out when null, while each other nullable
        // field below is written as an explicit null; Fields reads both forms as absent.
        val w = when (message) {
            is MeshMessage.Hello -> typed(message.kind)
                .put("protocol_version", message.protocolVersion)
                .put("agentos_version", message.agentosVersion)
                .put("device_id", message.deviceId.value)
                .put("name", message.name)
                .put("device_type", message.deviceType)
                .also { if (message.listenPort != null) it.put("listen_port", message.listenPort) }
            is MeshMessage.Welcome -> typed(message.kind)
                .put("protocol_version", message.protocolVersion)
                .put("agentos_version", message.agentosVersion)
                .put("device_id", message.deviceId.value)
                .put("name", message.name)
                .put("device_type", message.deviceType)
                .put("paired", message.paired)
                .also { if (message.listenPort != null) it.put("listen_port", message.listenPort) }
            is MeshMessage.Ping -> typed(message.kind).put("nonce", message.nonce)
            is MeshMessage.Pong -> typed(message.kind).put("nonce", message.nonce)
            is MeshMessage.ManifestRequest -> typed(message.kind)
            is MeshMessage.ManifestResponse -> typed(message.kind).put("manifest", toJson(message.manifest))
            is MeshMessage.PairCodeStart -> typed(message.kind).put("spake", message.spake)
            is MeshMessage.PairCodeReply -> typed(message.kind).put("spake", message.spake)
            is MeshMessage.PairConfirm -> typed(message.kind).put("mac", message.mac)
            is MeshMessage.PairInviteProof -> typed(message.kind)
                .put("session_id", message.sessionId).put("mac", message.mac)
            is MeshMessage.PairAccepted -> typed(message.kind)
                .put("name", message.name).put("device_type", message.deviceType)
                // Written as `null` when there is no manifest.
                .put("manifest", message.manifest?.let(::toJson) ?: JsonNull)
            is MeshMessage.PairRejected -> typed(message.kind).put("reason", message.reason)
            is MeshMessage.TaskRequest -> typed(message.kind)
                .put("task_id", message.taskId.toString())
                .put("idempotency_key", message.idempotencyKey)
                .put("action", message.action)
                .put("params", message.params)
                .put("instruction", message.instruction)
                .put("lease_ms", message.leaseMs)
            is MeshMessage.TaskAccepted -> typed(message.kind).put("task_id", message.taskId.toString())
            is MeshMessage.TaskProgress -> typed(message.kind)
                .put("task_id", message.taskId.toString())
                .put("message", message.message)
                .put("status", message.status)
            is MeshMessage.TaskResult -> typed(message.kind)
                .put("task_id", message.taskId.toString())
                .put("status", message.status)
                .put("outcome", message.outcome?.let(::toJson) ?: JsonNull)
                .put("error", message.error?.let(::toJson) ?: JsonNull)
            is MeshMessage.TaskCancel -> typed(message.kind).put("task_id", message.taskId.toString())
            is MeshMessage.Revoked -> typed(message.kind).put("reason", message.reason)
            is MeshMessage.Error -> typed(message.kind).put("code", message.code).put("message", message.message)
            is MeshMessage.Bye -> typed(message.kind)
        }
        return w.build()
    }

    /**
     * The outcome's verification becomes a nested object, and its evidence becomes a JSON array of
     * strings.
     */
    private fun toJson(o: TaskOutcome): JsonObject = Writer()
        .put("summary", o.summary)
        .put("output", o.output)
        .put(
            "verification",
            Writer()
                .put("method", o.verification.method)
                .put("passed", o.verification.passed)
                .put("evidence", strings(o.verification.evidence))
                .build(),
        )
        .build()

    /**
     * The error code is written by its wire name through the WireEnum overload.
     */
    private fun toJson(e: TaskError): JsonObject =
        Writer().put("code", e.code).put("message", e.message).put("retryable", e.retryable).build()

    /**
     * Uses the same field names that manifest reads back. Optional OS and hardware fields become
     * explicit nulls, an absent battery is written as null, addresses are written with toString,
     * and collected_at is written with Rfc3339.format, which the decoder reads through
     * Rfc3339.parse.
     */
    private fun toJson(m: DeviceManifest): JsonObject = Writer()
        .put("device_id", m.deviceId.value)
        .put("name", m.name)
        .put("device_type", m.deviceType)
        .put(
            "os",
            Writer()
                .put("family", m.os.family)
                .put("name", m.os.name)
                .put("version", m.os.version)
                .put("kernel_version", m.os.kernelVersion)
                .put("arch", m.os.arch)
                .build(),
        )
        .put(
            "hardware",
            Writer()
                .put("manufacturer", m.hardware.manufacturer)
                .put("model", m.hardware.model)
                .put("cpu_model", m.hardware.cpuModel)
                .put("cpu_cores_physical", m.hardware.cpuCoresPhysical)
                .put("cpu_threads", m.hardware.cpuThreads)
                .put("cpu_frequency_mhz", m.hardware.cpuFrequencyMhz)
                .put("memory_total_bytes", m.hardware.memoryTotalBytes)
                .put("memory_available_bytes", m.hardware.memoryAvailableBytes)
                .put(
                    "gpus",
                    JsonArray(
                        m.hardware.gpus.map { g ->
                            Writer()
                                .put("name", g.name)
                                .put("vendor", g.vendor)
                                .put("vram_bytes", g.vramBytes)
                                .put("driver_version", g.driverVersion)
                                .build()
                        },
                    ),
                )
                .put(
                    "battery",
                    m.hardware.battery?.let { b ->
                        Writer()
                            .put("percent", b.percent)
                            .put("charging", b.charging)
                            .put("on_ac_power", b.onAcPower)
                            .build()
                    } ?: JsonNull,
                )
                .build(),
        )
        .put(
            "storage",
            JsonArray(
                m.storage.map { s ->
                    Writer()
                        .put("name", s.name)
                        .put("mount_point", s.mountPoint)
                        .put("file_system", s.fileSystem)
                        .put("kind", s.kind)
                        .put("removable", s.removable)
                        .put("total_bytes", s.totalBytes)
                        .put("available_bytes", s.availableBytes)
                        .build()
                },
            ),
        )
        .put(
            "network_interfaces",
            JsonArray(
                m.networkInterfaces.map { n ->
                    Writer()
                        .put("name", n.name)
                        .put("addresses", strings(n.addresses.map { it.toString() }))
                        .put("is_loopback", n.isLoopback)
                        .build()
                },
            ),
        )
        .put(
            "agents",
            JsonArray(
                m.agents.map { a ->
                    Writer().put("id", a.id).put("name", a.name).put("kind", a.kind)
                        .put("version", a.version).put("path", a.path).build()
                },
            ),
        )
        .put("actions", strings(m.actions))
        .put("agentos_version", m.agentosVersion)
        .put("protocol_version", m.protocolVersion)
        .put("collected_at", Rfc3339.format(m.collectedAt))
        .build()

    /**
     * Each list becomes an array of JSON strings in the same order; an empty list gives [].
     */
    private fun strings(values: List<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })

    /** Maps each wire name to its value, for decoding. */
    private fun <E> byWire(values: List<E>): Map<String, E> where E : Enum<E>, E : WireEnum =
        values.associateBy { it.wire }

    /**
     * Lookup tables from wire name to enum entry, built once when the object is first used; if two
     * entries shared a wire name, associateBy would keep the last one.
     */
    internal val DEVICE_TYPES = byWire(DeviceType.entries)
    internal val OS_FAMILIES = byWire(OsFamily.entries)
    internal val DISK_KINDS = byWire(DiskKind.entries)
    internal val AGENT_KINDS = byWire(AgentKind.entries)
    internal val TASK_STATUSES = byWire(TaskStatus.entries)
    internal val ERROR_CODES = byWire(ErrorCode.entries)
}
