package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.InvalidInviteException
import fr.ixdevel.agentos.protocol.MeshAddress
import fr.ixdevel.agentos.protocol.MeshException
import fr.ixdevel.agentos.protocol.PairedPeer
import fr.ixdevel.agentos.protocol.PairingException
import fr.ixdevel.agentos.protocol.PairingInvite
import java.io.IOException

/**
 * Drives the pairing screen: read an invite, ask for confirmation, pair once.
 *
 * Everything runs on the main executor except the pairing call itself, which runs on the
 * background executor; its outcome is posted back to the main executor before it is published.
 *
 * **Cancellation.** Each confirmed attempt carries a [CancelToken]. [cancel] asks the running
 * pairing to stop; a pairing cut off that way returns the screen to its [PairingState.Preview].
 */
class PairingModel(
    private val gateway: MeshGateway,
    private val computers: ComputersModel,
    private val executors: AppExecutors,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    private val current = MutableObservable<PairingState>(PairingState.Idle)

    /**
     * Exposed as the read-only type, so screens can subscribe but cannot set the state.
     */
    val state: Observable<PairingState>
        get() = current

    /** The invite being previewed; kept so a retry can reuse it. */
    private var invite: PairingInvite? = null

    /**
     * The only attempt whose answer will be accepted. It is null when nothing is in flight.
     */
    private var attempt: Attempt? = null

    /** Check [text], the scanned text or pasted link, and preview it if it is a usable invite. */
    fun offer(text: String) {
        // A pairing is in flight or already succeeded: the screen is locked, not idle.
        when (current.value) {
            is PairingState.Pairing, is PairingState.Paired -> return
            else -> Unit
        }
        // Cleared before checking, so a rejected offer leaves nothing for confirm() to pair.
        invite = null

        if (!looksLikeInvite(text)) {
            // Not an invite at all.
            current.set(PairingState.BadInvite(InviteProblem.NOT_AN_INVITE))
            return
        }

        val parsed = try {
            PairingInvite.parse(text)
        } catch (e: InvalidInviteException) {
            current.set(PairingState.BadInvite(InviteProblem.MALFORMED))
            return
        }

        // Expiry is checked first, so an expired invite with no addresses reports EXPIRED.
        val problem = when {
            parsed.isExpired(clock()) -> InviteProblem.EXPIRED
            parsed.addresses.isEmpty() -> InviteProblem.NO_ADDRESS
            else -> null
        }
        if (problem != null) {
            current.set(PairingState.BadInvite(problem))
            return
        }

        invite = parsed
        current.set(PairingState.Preview(previewOf(parsed)))
    }

    /** Start pairing the previewed host. No-op if there is no usable preview or one is running. */
    fun confirm() {
        val offered = invite ?: return
        val preview = when (val state = current.value) {
            is PairingState.Preview -> state.invite
            is PairingState.Failed -> {
                if (!state.canRetry) return
                state.invite
            }
            else -> return
        }
        if (offered.isExpired(clock())) {
            // The invite expired while the preview was shown: forwarding it cannot succeed.
            invite = null
            // There is no host detail for a failure decided locally, and an expired invite is
            // never retryable.
            current.set(PairingState.Failed(preview, PairingProblem.EXPIRED, "", false))
            return
        }

        // A fresh token for each attempt. Its identity is what the answer is matched against
        // below.
        val mine = Attempt(CancelToken())
        attempt = mine
        // Set before the work starts, so a second confirm() sees Pairing and returns.
        current.set(PairingState.Pairing(preview))

        executors.background.execute {
            // Blocks: forwards the invite and waits for the host to answer.
            val result = pair(offered, preview, mine.token)
            // Posted back so that invite, attempt and state are only touched on the main executor.
            executors.main.execute {
                // A reset() or a newer attempt moved on while this was in flight: drop this answer.
                if (attempt !== mine) return@execute
                attempt = null
                // An invite that paired, or failed for good, is not offered again.
                if (result is PairingState.Paired || (result is PairingState.Failed && !result.canRetry)) {
                    invite = null
                }
                current.set(result)
            }
        }
    }

    /**
     * Ask the pairing in flight to stop. A no-op when there is none.
     *
     * The worker that confirmed the attempt still settles it and reports its result.
     */
    fun cancel() { attempt?.token?.cancel() }

    /** Drop the invite and any outcome, e.g. when the screen is left. */
    fun reset() {
        // Stops the worker. Its later answer is dropped because attempt no longer matches.
        attempt?.token?.cancel()
        attempt = null
        invite = null
        current.set(PairingState.Idle)
    }

    private fun previewOf(invite: PairingInvite): InvitePreview {
        // A cleaned name when the host sent one; otherwise the short id, which is never blank.
        val name = DisplayText.clean(invite.hostName, DisplayText.MAX_DEVICE_NAME_CHARS).ifBlank { invite.hostId.short() }
        return InvitePreview(
            hostName = name,
            hostId = invite.hostId,
            addresses = invite.addresses,
            expiresAtEpochSeconds = invite.expiresAtEpochSeconds,
            alreadyListed = computers.find(invite.hostId) != null,
        )
    }

    private fun pair(invite: PairingInvite, preview: InvitePreview, token: CancelToken): PairingState =
        try {
            val paired = gateway.pair(invite, token)
            val computer = computerOf(paired, invite, clock())
            computers.paired(computer)
            PairingState.Paired(computer)
        } catch (e: PairingException) {
            // Only a cancellation carried by a Transport error counts as cancelled. Any other
            // error is a failure.
            if ((e as? PairingException.Transport)?.error is MeshException.Cancelled) {
                // Cancelled: a preview still describes a host the user can try again.
                PairingState.Preview(preview)
            } else {
                val (problem, canRetry) = problemOf(e)
                // An invite that has expired meanwhile cannot be retried.
                PairingState.Failed(preview, problem, detailOf(e), canRetry && !invite.isExpired(clock()))
            }
        }
        // Storing the computer failed after the link itself succeeded.
        catch (e: IOException) {
            // Only the exception's class name is kept as the detail.
            PairingState.Failed(preview, PairingProblem.STORAGE, e.javaClass.simpleName, false)
        }
        // This phone's own identity could not be used; retryable, the user still holds the invite.
        catch (e: IdentityUnavailableException) {
            PairingState.Failed(preview, PairingProblem.IDENTITY, detailOf(e), true)
        }
        catch (e: Exception) {
            // Any other exception still yields a state, so the main executor always receives an
            // answer.
            PairingState.Failed(preview, PairingProblem.INTERNAL, detailOf(e), false)
        }

    private class Attempt(val token: CancelToken)

    companion object {
        private const val INVITE_PREFIX = "agentos://"

        /**
         * Whether [text] is shaped like an invite. Deliberately not a security check: parsing and
         * validation happen in [PairingInvite]. Leading spaces and control characters are skipped,
         * and only ASCII letters are compared without regard to case.
         */
        fun looksLikeInvite(text: String): Boolean {
            val start = text.indexOfFirst { it > ' ' }
            // Guards the indexing below: text shorter than the prefix after the skipped characters
            // is rejected rather than read past its end.
            if (start < 0 || text.length - start < INVITE_PREFIX.length) return false
            return INVITE_PREFIX.indices.all { i ->
                val c = text[start + i]
                // Folds ASCII upper case only: 'A' (65) + 32 is 'a' (97). Other characters must
                // match exactly.
                val lower = if (c in 'A'..'Z') c + 32 else c
                lower == INVITE_PREFIX[i]
            }
        }

        /**
         * The screen message and whether trying again can ever change the answer.
         */
        internal fun problemOf(error: PairingException): Pair<PairingProblem, Boolean> = when (error) {
            is PairingException.Expired ->
                PairingProblem.EXPIRED to false
            is PairingException.WrongSecret ->
                PairingProblem.WRONG_SECRET to false
            is PairingException.NoActiveSession ->
                PairingProblem.NO_ACTIVE_SESSION to false
            // Retryable: the identity is pinned by the invite.
            is PairingException.HostAuthenticationFailed ->
                PairingProblem.HOST_NOT_AUTHENTICATED to true
            is PairingException.Rejected ->
                PairingProblem.REFUSED to false
            is PairingException.InvalidInput ->
                PairingProblem.INVALID to false
            is PairingException.ProtocolViolation ->
                PairingProblem.PROTOCOL to false
            is PairingException.Transport -> {
                // Link problems not listed here fall to INTERNAL and are not retryable.
                when (linkProblemOf(error.error)) {
                    LinkProblem.UNREACHABLE, LinkProblem.TIMEOUT ->
                        PairingProblem.UNREACHABLE to true
                    LinkProblem.WRONG_DEVICE ->
                        PairingProblem.HOST_NOT_AUTHENTICATED to true
                    LinkProblem.PROTOCOL ->
                        PairingProblem.PROTOCOL to false
                    LinkProblem.REFUSED ->
                        PairingProblem.REFUSED to false
                    else ->
                        PairingProblem.INTERNAL to false
                }
            }
        }

        /**
         * The record the pairing produced.
         */
        internal fun computerOf(paired: PairedPeer, invite: PairingInvite, nowEpochMillis: Long): Computer =
            Computer(
                deviceId = paired.deviceId,
                name = DisplayText.deviceName(paired.name, paired.deviceId.short()),
                deviceType = paired.deviceType,
                // The address the link confirmed first, then the invite's without link-local IPv6
                // ones, deduplicated and capped at eight.
                addresses = (listOf(paired.address) + invite.addresses.filterNot(::isLinkLocalIpv6))
                    .distinct()
                    .take(ComputerStore.MAX_ADDRESSES),
                pairedAtEpochSeconds = Math.floorDiv(nowEpochMillis, 1000L),
            )

        /**
         * A `fe80::/10` address.
         */
        private fun isLinkLocalIpv6(address: MeshAddress): Boolean {
            // Non-IPv6 addresses return before their bytes are read.
            if (!address.ip.isIpv6) return false
            val bytes = address.ip.toByteArray()
            // Bytes are signed, so they are masked before comparing. fe80 to febf match because
            // 0x80 and 0xBF both give 0x80 under 0xC0. fec0 gives 0xC0 and does not match.
            return (bytes[0].toInt() and 0xFF) == 0xFE && (bytes[1].toInt() and 0xC0) == 0x80
        }
    }
}
