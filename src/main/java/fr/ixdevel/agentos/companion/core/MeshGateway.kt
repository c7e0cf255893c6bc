/*
 * Declares the link operations the core calls and turns their failures into values a screen can
 * show. linkProblemOf maps each known exception type to a LinkProblem; anything unrecognized
 * becomes INTERNAL. detailOf picks readable text for the same failure, and IdentityModel pairs it
 * with deviceId to build IdentityState.Unavailable.
 */
package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.MeshException
import fr.ixdevel.agentos.protocol.MeshPeer
import fr.ixdevel.agentos.protocol.PairedPeer
import fr.ixdevel.agentos.protocol.PairingException
import fr.ixdevel.agentos.protocol.PairingInvite
import fr.ixdevel.agentos.protocol.PingReport
import fr.ixdevel.agentos.protocol.TaskObserver
import fr.ixdevel.agentos.protocol.TaskReport
import fr.ixdevel.agentos.protocol.TaskSpec

/** The link operations the core needs. */
interface MeshGateway {
    /**
     * IdentityModel calls this on a background thread and turns any Exception it throws into
     * Unavailable with detailOf's text.
     */
    fun deviceId(): DeviceId

    fun pair(invite: PairingInvite, cancel: CancelToken): PairedPeer

    fun ping(peer: MeshPeer, cancel: CancelToken): PingReport

    /** Runs [task] on [peer], reporting progress to [observer]. */
    fun runTask(peer: MeshPeer, task: TaskSpec, observer: TaskObserver, cancel: CancelToken): TaskReport
}

/**
 * Clamp for detail text; a longer text ends with '…' at exactly 300 characters.
 */
private const val MAX_DETAIL_CHARS = 300

/** Reduces an operation failure to its cause. */
fun linkProblemOf(error: Throwable): LinkProblem = when (error) {
    is MeshException.NotPaired ->
        if (error.revoked) LinkProblem.REVOKED else LinkProblem.NOT_PAIRED
    is MeshException.UnexpectedPeer ->
        LinkProblem.WRONG_DEVICE
    is MeshException.Unreachable, is MeshException.Tls, is MeshException.Closed ->
        LinkProblem.UNREACHABLE
    is MeshException.Timeout ->
        LinkProblem.TIMEOUT
    is MeshException.TaskLost ->
        if (error.accepted) LinkProblem.LOST_AFTER_START else LinkProblem.LOST_BEFORE_START
    is MeshException.ProtocolViolation, is MeshException.FrameTooLarge ->
        LinkProblem.PROTOCOL
    is MeshException.Remote -> LinkProblem.REFUSED
    is MeshException.Cancelled -> LinkProblem.CANCELLED
    is IdentityUnavailableException -> LinkProblem.IDENTITY
    else -> LinkProblem.INTERNAL
}

/** The local or protocol text for a screen; other errors show only their class name. */
fun detailOf(error: Throwable): String {
    // A listed exception with a null message also falls through the elvis to its class's simple
    // name, so the result is never null.
    val text = when (error) {
        is MeshException,
        is PairingException,
        is IdentityUnavailableException,
        -> error.message
        else -> null
    } ?: error.javaClass.simpleName

    // Cleaning strips line breaks, control characters and direction marks before the text reaches
    // a screen.
    return DisplayText.clean(text, maxChars = MAX_DETAIL_CHARS)
}
