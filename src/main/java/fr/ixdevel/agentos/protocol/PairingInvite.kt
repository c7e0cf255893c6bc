package fr.ixdevel.agentos.protocol

import java.net.URLDecoder

/**
 * A pairing invite, as the host shows it in its link (and QR code):
 *
 * ```
 * agentos://pair?v=1&id=<host device id>&name=<name>&addr=<mesh address>&addr=…
 *   &session=<session id>&secret=<base64url, no padding>&exp=<expiry, Unix seconds>
 * ```
 *
 * `name` and each `addr` are percent-encoded; `addr` may repeat or be absent.
 * [parse] reads a link, [validate] refuses one that must not be used.
 */
class PairingInvite(
    val hostId: DeviceId,
    val hostName: String,
    val addresses: List<MeshAddress>,
    val sessionId: String,
    val secret: PairingSecret,
    val expiresAtEpochSeconds: Long,
) {
    /** Whether the invite has expired at [nowMillis] (Unix milliseconds). */
    fun isExpired(nowMillis: Long): Boolean = Math.floorDiv(nowMillis, 1000L) >= expiresAtEpochSeconds

    /**
     * @throws InvalidInviteException when the invite can be read but must not be used
     */
    fun validate() {
        Text.displayProblem("host name", hostName)?.let { throw InvalidInviteException(it) }
        if (sessionId.isEmpty() || sessionId.any { it !in ' '..'~' }) {
            throw InvalidInviteException("the session id is empty or not printable ASCII")
        }
        if (secret.size < MIN_SECRET_BYTES) {
            throw InvalidInviteException("the secret is shorter than $MIN_SECRET_BYTES bytes")
        }
        addresses.firstOrNull { !it.ip.isUnicast }?.let {
            throw InvalidInviteException("the address $it is not a unicast address")
        }
    }

    /** Names no byte of the secret. */
    override fun toString(): String = "PairingInvite(host=${hostId.short()}, session=<redacted>)"

    companion object {
        private const val SCHEME = "agentos://"
        private const val PATH = "pair?"
        private const val VERSION = "1"
        private const val MIN_SECRET_BYTES = 16

        /**
         * Reads [link]; surrounding white space is ignored and the scheme is read without regard
         * to case.
         *
         * @throws InvalidInviteException when the link cannot be read
         */
        fun parse(link: String): PairingInvite {
            val text = link.trim()
            if (!text.startsWith(SCHEME, ignoreCase = true) || !text.startsWith(PATH, SCHEME.length)) {
                throw InvalidInviteException("not an invite link")
            }
            val single = HashMap<String, String>()
            val addresses = ArrayList<MeshAddress>()
            for (pair in text.substring(SCHEME.length + PATH.length).split('&')) {
                val key = pair.substringBefore('=')
                if (key == pair) throw InvalidInviteException("a parameter has no value")
                val value = decode(pair.substringAfter('='))
                if (key == "addr") {
                    addresses += MeshAddress.parseOrNull(value) ?: throw InvalidInviteException("an address cannot be read")
                } else if (single.put(key, value) != null) {
                    throw InvalidInviteException("the parameter $key is repeated")
                }
            }
            fun required(key: String) = single[key] ?: throw InvalidInviteException("the parameter $key is missing")
            if (required("v") != VERSION) throw InvalidInviteException("unsupported invite version")
            return PairingInvite(
                hostId = DeviceId.parseOrNull(required("id")) ?: throw InvalidInviteException("the host id cannot be read"),
                hostName = required("name"),
                addresses = addresses,
                sessionId = required("session"),
                secret = PairingSecret(
                    Base64Url.decode(required("secret")) ?: throw InvalidInviteException("the secret cannot be read"),
                ),
                expiresAtEpochSeconds = required("exp").toLongOrNull()?.takeIf { it >= 0 }
                    ?: throw InvalidInviteException("the expiry cannot be read"),
            )
        }

        private fun decode(value: String): String = try {
            URLDecoder.decode(value, Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            throw InvalidInviteException("a parameter is not percent-encoded")
        }
    }
}
