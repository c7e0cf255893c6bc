/*
 * Turns a task's state into what its panel shows. show() asks presentationFor for a Presentation,
 * which maps a pending cancellation, the current phase or the way the task ended to status text,
 * colour, detail, result, evidence and small print. show() then writes that Presentation, along
 * with the state's running, cancelRequested and progress values, into views looked up once at
 * construction. Button clicks only call the constructor's callbacks, and whether the panel is
 * shown is the one thing carried between calls to show.
 */
package fr.ixdevel.agentos.companion.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.LinkProblem
import fr.ixdevel.agentos.companion.core.Refusal
import fr.ixdevel.agentos.companion.core.RemoteAction
import fr.ixdevel.agentos.companion.core.TaskEnd
import fr.ixdevel.agentos.companion.core.TaskPhase
import fr.ixdevel.agentos.companion.core.TaskState

/**
 * The panel a task appears in.
 *
 * The panel is handed the view to live in, and shows the task's phase,
 * progress and outcome in it.
 */
class TaskPanel(
    private val panel: View,
    onCancel: () -> Unit,
    onAskAgain: () -> Unit,
    onClose: () -> Unit,
) {
    /**
     * Taken from the view given to the panel, and used for every string and colour lookup below.
     */
    private val context: Context = panel.context

    /**
     * Each view is found once, here, so the layout given to the panel must hold every one of these
     * ids; show() only updates them.
     */
    private val heading: TextView = panel.findViewById(R.id.task_heading)
    private val subject: TextView = panel.findViewById(R.id.task_subject)
    private val status: TextView = panel.findViewById(R.id.task_status)
    private val spinner: ProgressBar = panel.findViewById(R.id.task_spinner)
    private val detail: TextView = panel.findViewById(R.id.task_detail)
    private val progressLabel: TextView = panel.findViewById(R.id.task_progress_label)
    private val progress: TextView = panel.findViewById(R.id.task_progress)
    private val result: TextView = panel.findViewById(R.id.task_result)
    private val verification: TextView = panel.findViewById(R.id.task_verification)
    private val evidenceLabel: TextView = panel.findViewById(R.id.task_evidence_label)
    private val evidence: TextView = panel.findViewById(R.id.task_evidence)
    private val smallPrint: TextView = panel.findViewById(R.id.task_small_print)
    private val askAgain: Button = panel.findViewById(R.id.task_ask_again)
    private val cancel: Button = panel.findViewById(R.id.task_cancel)
    private val close: Button = panel.findViewById(R.id.task_close)

    /**
     * Read before any call to setTextColor, so a presentation with no colour puts back the
     * layout's own colour rather than keeping a colour from an earlier state.
     */
    private val ordinaryColour = status.currentTextColor

    /**
     * The listeners only forward the click; what is visible or enabled afterwards depends on the
     * next call to show.
     */
    init {
        cancel.setOnClickListener { onCancel() }
        askAgain.setOnClickListener { onAskAgain() }
        close.setOnClickListener { onClose() }
    }

    /** Shows the panel for [state], or removes it when there is nothing to show. */
    fun show(state: TaskState?) {
        // Hiding leaves the views' last content in place; the next non-null state overwrites it.
        if (state == null) {
            panel.shown = false
            return
        }
        // Everything that depends on the phase or the end comes from here, while running,
        // cancelRequested and progress are read straight from the state.
        val presentation = presentationFor(state)

        val title = context.getString(R.string.task_heading, context.titleOf(state.action), state.computerName)
        // Tell a screen reader the panel appeared only once, not at every progress tick.
        if (!panel.shown) {
            // The title is set before the panel is marked shown, so it is already in place when
            // the panel appears.
            panel.accessibilityPaneTitle = title
            panel.shown = true
        }

        heading.showText(title)
        subject.showText(subjectOf(state.action))
        status.showText(presentation.status)
        // Connecting, Requested, Running, Cancelled and the cancelling status carry no colour and
        // fall back to ordinaryColour.
        status.setTextColor(presentation.colour ?: ordinaryColour)
        spinner.shown = state.running
        detail.showText(presentation.detail)

        // With progress ["a", "b"], the label is shown and the text is "a\nb". With no progress
        // lines, the label is hidden and the text is empty.
        progressLabel.shown = state.progress.isNotEmpty()
        progress.showText(state.progress.joinToString("\n"))

        result.showText(presentation.result.joinToString("\n"))
        verification.showText(presentation.verification)
        evidenceLabel.shown = presentation.evidence.isNotEmpty()
        evidence.showText(presentation.evidence.joinToString("\n"))
        smallPrint.showText(presentation.smallPrint)

        // Only a NoResult end whose canRetry is true sets this; every other presentation keeps the
        // default of false.
        askAgain.shown = presentation.canAskAgain
        // Cancel and close are both keyed on running, so exactly one of them is shown: cancel
        // while running, close otherwise.
        cancel.shown = state.running
        // Once cancellation is requested, cancel stays visible but disabled, and presentationFor
        // reports the cancelling status.
        cancel.isEnabled = !state.cancelRequested
        close.shown = !state.running
    }

    /** The part of the task a person needs to see to know what is being asked. */
    private fun subjectOf(action: RemoteAction): String? = when (action) {
        is RemoteAction.OpenUrl -> action.url
        is RemoteAction.ShowNotification -> action.title
        else -> null
    }

    private fun presentationFor(state: TaskState): Presentation {
        // Both colours are looked up on every call, even for phases that use neither.
        val waiting = context.getColor(R.color.status_waiting)
        val bad = context.getColor(R.color.status_problem)

        // Once cancellation has been asked for, that supersedes the phase.
        if (state.running && state.cancelRequested) {
            // This presentation has only a status, so the colour falls back to the ordinary one,
            // and any phase detail or small print is not shown.
            return Presentation(status = context.getString(R.string.task_cancelling))
        }

        // The when is used as a value, so it must cover every phase; a new TaskPhase needs a
        // branch here.
        return when (val phase = state.phase) {
            is TaskPhase.Connecting -> Presentation(status = context.getString(R.string.task_connecting))
            is TaskPhase.Requested -> Presentation(status = context.getString(R.string.task_requested))
            is TaskPhase.Running -> Presentation(status = context.getString(R.string.task_running))
            is TaskPhase.AwaitingApproval -> Presentation(
                status = context.getString(R.string.task_awaiting_approval),
                colour = waiting,
                detail = context.getString(R.string.task_awaiting_approval_detail, state.computerName),
                smallPrint = saidByComputer(phase.message),
            )

            is TaskPhase.Ended -> endedPresentation(phase.end, bad = bad)
        }
    }

    /**
     * In a NoResult end, the detail joins up to three lines: the link problem, the may-have-run
     * line and the ask-again note. For example, if mayHaveRun and canRetry are true and the
     * problem is LOST_AFTER_START, only the problem line and the ask-again note appear. Failed,
     * TimedOut, NoResult and Refused use bad, Succeeded uses status_ok, and Cancelled uses no
     * colour.
     */
    private fun endedPresentation(
        end: TaskEnd,
        bad: Int,
    ): Presentation = when (end) {
        is TaskEnd.Succeeded -> Presentation(
            status = context.getString(R.string.task_succeeded),
            colour = context.getColor(R.color.status_ok),
            detail = end.summary,
            result = end.systemSummary?.let { context.linesOf(it) } ?: emptyList(),
            verification = end.verification.ifBlank { null }
                ?.let { context.getString(R.string.task_verification, it) },
            evidence = end.evidence,
        )

        is TaskEnd.Refused -> Presentation(
            status = when (end.reason) {
                // Status and detail pick their strings in two separate whens over the same reason,
                // so a new Refusal value needs a branch in both.
                Refusal.BY_USER -> context.getString(R.string.task_refused_by_user)
                Refusal.APPROVAL_EXPIRED -> context.getString(R.string.task_refused_expired)
                Refusal.BY_POLICY -> context.getString(R.string.task_refused_policy)
                Refusal.INVALID_PARAMETERS -> context.getString(R.string.task_refused_parameters)
                Refusal.NOT_SUPPORTED -> context.getString(R.string.task_refused_unsupported)
                Refusal.OTHER -> context.getString(R.string.task_refused_other)
            },
            colour = bad,
            detail = context.getString(
                when (end.reason) {
                    Refusal.BY_USER -> R.string.task_refused_by_user_detail
                    Refusal.APPROVAL_EXPIRED -> R.string.task_refused_expired_detail
                    Refusal.BY_POLICY -> R.string.task_refused_policy_detail
                    // These three reasons share a single detail string, while each one keeps its
                    // own status text.
                    Refusal.INVALID_PARAMETERS,
                    Refusal.NOT_SUPPORTED,
                    Refusal.OTHER,
                    -> R.string.task_nothing_ran
                },
            ),
            smallPrint = saidByComputer(end.detail),
        )

        is TaskEnd.Failed -> Presentation(
            status = context.getString(R.string.task_failed),
            colour = bad,
            detail = saidByComputer(end.detail),
            evidence = end.evidence,
        )

        is TaskEnd.Cancelled -> Presentation(
            status = context.getString(R.string.task_cancelled),
            detail = context.getString(R.string.task_cancelled_detail),
            smallPrint = saidByComputer(end.detail),
        )

        is TaskEnd.TimedOut -> Presentation(
            status = context.getString(R.string.task_timed_out),
            colour = bad,
            detail = saidByComputer(end.detail),
        )

        is TaskEnd.NoResult -> Presentation(
            status = context.getString(R.string.task_no_result),
            colour = bad,
            // Not a result: a description of what happened to the link, and
            // what that means for the task.
            detail = listOfNotNull(
                context.sentence(end.problem),
                context.getString(R.string.task_may_have_run)
                    .takeIf { end.mayHaveRun && end.problem != LinkProblem.LOST_AFTER_START },
                context.getString(R.string.task_ask_again_note)
                    .takeIf { end.canRetry },
            ).joinToString("\n"),
            smallPrint = end.detail.ifBlank { null }
                ?.let { context.getString(R.string.detail, it) },
            canAskAgain = end.canRetry,
        )
    }

    /** What the computer said, if anything, marked as coming from it. */
    private fun saidByComputer(message: String): String? =
        message.takeIf { it.isNotBlank() }
            ?.let { context.getString(R.string.task_computer_said, it) }

    /**
     * Apart from status, each field defaults to nothing: no colour, no detail, no result,
     * verification or evidence, no small print and no ask-again button. The Connecting, Requested
     * and Running phases set only status.
     */
    private class Presentation(
        val status: String,
        val colour: Int? = null,
        val detail: String? = null,
        val result: List<String> = emptyList(),
        val verification: String? = null,
        val evidence: List<String> = emptyList(),
        val smallPrint: String? = null,
        val canAskAgain: Boolean = false,
    )
}
