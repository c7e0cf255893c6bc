/*
 * Turns the app's status, problem and system-summary values into user-facing text and colours,
 * read from Android string, plural and colour resources. Every function is an extension on
 * Context, so callers need one, and the text follows that Context's locale and configuration. The
 * problem and Reach mappings are when expressions without an else branch, so a new case will not
 * compile until it is given a string here. Offline reach reuses the link-problem sentences, and
 * linesOf builds its list from whichever summary fields are present.
 */
package fr.ixdevel.agentos.companion.ui

import android.content.Context
import android.text.format.Formatter
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.InputProblem
import fr.ixdevel.agentos.companion.core.InviteProblem
import fr.ixdevel.agentos.companion.core.LinkProblem
import fr.ixdevel.agentos.companion.core.PairingProblem
import fr.ixdevel.agentos.companion.core.Reach
import fr.ixdevel.agentos.companion.core.RemoteAction
import fr.ixdevel.agentos.companion.core.SystemSummary

// Everything the screens say, looked up from resources.

/** The sentence for a problem with the connection. */
fun Context.sentence(problem: LinkProblem): String = getString(
    when (problem) {
        LinkProblem.UNREACHABLE -> R.string.problem_unreachable
        LinkProblem.WRONG_DEVICE -> R.string.problem_wrong_device
        LinkProblem.REVOKED -> R.string.problem_revoked
        LinkProblem.NOT_PAIRED -> R.string.problem_not_paired
        LinkProblem.PROTOCOL -> R.string.problem_protocol
        LinkProblem.REFUSED -> R.string.problem_refused
        LinkProblem.LOST_BEFORE_START -> R.string.problem_lost_before_start
        LinkProblem.LOST_AFTER_START -> R.string.problem_lost_after_start
        LinkProblem.TIMEOUT -> R.string.problem_timeout
        LinkProblem.CANCELLED -> R.string.problem_cancelled
        LinkProblem.IDENTITY -> R.string.problem_identity
        LinkProblem.INTERNAL -> R.string.problem_internal
    },
)

/** The sentence for a problem with a pairing invite. */
fun Context.sentence(problem: InviteProblem): String =
    getString(
        when (problem) {
            InviteProblem.NOT_AN_INVITE -> R.string.invite_not_an_invite
            InviteProblem.MALFORMED -> R.string.invite_malformed
            InviteProblem.EXPIRED -> R.string.invite_expired
            InviteProblem.NO_ADDRESS -> R.string.invite_no_address
        },
    )

/** The sentence for a problem with a pairing attempt. */
fun Context.sentence(problem: PairingProblem): String =
    getString(
        when (problem) {
            // Expired pairing reuses the invite-expired text, so editing that string changes both
            // messages.
            PairingProblem.EXPIRED -> R.string.invite_expired
            PairingProblem.WRONG_SECRET -> R.string.pairing_wrong_secret
            PairingProblem.NO_ACTIVE_SESSION -> R.string.pairing_no_active_session
            PairingProblem.HOST_NOT_AUTHENTICATED -> R.string.pairing_host_not_authenticated
            PairingProblem.REFUSED -> R.string.pairing_refused
            PairingProblem.UNREACHABLE -> R.string.pairing_unreachable
            // Protocol, identity and internal pairing problems share their strings with the link
            // problems above.
            PairingProblem.PROTOCOL -> R.string.problem_protocol
            PairingProblem.INVALID -> R.string.pairing_invalid
            PairingProblem.IDENTITY -> R.string.problem_identity
            PairingProblem.STORAGE -> R.string.pairing_storage
            PairingProblem.INTERNAL -> R.string.problem_internal
        },
    )

/** The sentence for a problem with typed input. */
fun Context.sentence(problem: InputProblem): String =
    getString(
        when (problem) {
            InputProblem.EMPTY -> R.string.input_empty
            InputProblem.TOO_LONG -> R.string.input_too_long
            InputProblem.FORBIDDEN_CHARACTERS -> R.string.input_forbidden
            InputProblem.NOT_A_WEB_ADDRESS -> R.string.input_not_web
        },
    )

/** The status line for one machine. */
fun Context.sentence(reach: Reach): String =
    when (reach) {
        // Online shows the round trip when roundTripMillis is non-null, so 42 is passed into
        // reach_online_ms; when it is null, the plain online string is shown instead.
        Reach.Unknown -> getString(R.string.reach_unknown)
        Reach.Checking -> getString(R.string.reach_checking)
        is Reach.Online ->
            reach.roundTripMillis?.let { getString(R.string.reach_online_ms, it) }
                ?: getString(R.string.reach_online)
        is Reach.Offline -> sentence(reach.problem)
    }

/** The colour of a machine's status line, as a resolved colour value, or null for no colour. */
fun Context.colourOf(reach: Reach): Int? =
    when (reach) {
        is Reach.Online -> getColor(R.color.status_ok)
        is Reach.Offline -> getColor(R.color.status_problem)
        // Both colours are resolved through this Context, so they follow its theme; the two
        // waiting states leave the caller's default colour in place.
        Reach.Unknown, Reach.Checking -> null
    }

/** The title for an action; unknown actions fall back to their id. */
fun Context.titleOf(action: RemoteAction): String =
    when (action) {
        // Ping and SystemInfo are matched as single values, while the other two are matched by
        // type; any other action shows its raw actionId untranslated.
        RemoteAction.Ping -> getString(R.string.action_ping)
        RemoteAction.SystemInfo -> getString(R.string.action_info)
        is RemoteAction.ShowNotification -> getString(R.string.action_notify)
        is RemoteAction.OpenUrl -> getString(R.string.action_open)
        else -> action.actionId
    }

/** The facts of a system summary, one finished line per fact. */
fun Context.linesOf(summary: SystemSummary): List<String> = buildList {
    // Gives a short, rounded, locale-formatted size, used for both memory and disks.
    fun size(bytes: Long) = Formatter.formatShortFileSize(this@linesOf, bytes)
    // Each fact is added only when present, in this fixed order, so a summary with nothing set
    // yields an empty list.
    summary.system?.let { add(getString(R.string.info_system, it)) }
    summary.machine?.let { add(getString(R.string.info_machine, it)) }
    // A thread count of zero or below counts as unknown, so the line falls back to the processor
    // name alone.
    summary.processor?.let { processor ->
        val threads = summary.processorThreads?.takeIf { it > 0 }
        add(
            if (threads == null) {
                getString(R.string.info_processor, processor)
            } else {
                // getQuantityString picks the plural form from an Int, so the Long is clamped to
                // Int.MAX_VALUE for that choice only; the unclamped count is still the format
                // argument, so 8 threads prints 8.
                getString(
                    R.string.info_processor_threads,
                    processor,
                    resources.getQuantityString(
                        R.plurals.info_threads,
                        threads.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                        threads,
                    ),
                )
            },
        )
    }
    // Available memory is shown only together with a total; if the total is missing, no memory
    // line appears even when the available amount is known.
    summary.memoryTotalBytes?.let { total ->
        add(
            summary.memoryAvailableBytes
                ?.let { getString(R.string.info_memory, size(it), size(total)) }
                ?: getString(R.string.info_memory_total, size(total)),
        )
    }
    // Adds one line per disk, in list order, showing available before total; an empty list adds
    // nothing.
    summary.disks.forEach { disk ->
        add(
            getString(
                R.string.info_disk,
                disk.mountPoint,
                size(disk.availableBytes),
                size(disk.totalBytes),
            ),
        )
    }
    // Only charging == true selects the charging text; null and false both use the plain battery
    // string.
    summary.batteryPercent?.let { percent ->
        add(
            getString(
                if (summary.charging == true) {
                    R.string.info_battery_charging
                } else {
                    R.string.info_battery
                },
                percent,
            ),
        )
    }
    // The agents are joined with a comma and a space into a single line, which is skipped when the
    // list is empty.
    if (summary.agents.isNotEmpty()) {
        add(getString(R.string.info_agents, summary.agents.joinToString(", ")))
    }
    summary.agentosVersion?.let { add(getString(R.string.info_version, it)) }
}
