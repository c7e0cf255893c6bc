package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.CancelToken
import fr.ixdevel.agentos.protocol.ErrorCode
import fr.ixdevel.agentos.protocol.MeshAddress
import fr.ixdevel.agentos.protocol.PeerHello
import fr.ixdevel.agentos.protocol.TaskObserver
import fr.ixdevel.agentos.protocol.TaskReport
import fr.ixdevel.agentos.protocol.TaskSpec
import fr.ixdevel.agentos.protocol.TaskStatus
import java.util.UUID

/**
 * Runs one [RemoteAction] at a time against a computer and reports its progress through [state].
 *
 * The task runs on the background executor; every change to [state] is made on the main executor,
 * and only while the run that made it is still the one shown. Only [cancel] asks a running task to stop.
 */
class TaskModel(
    private val gateway: MeshGateway,
    private val computers: ComputersModel,
    private val executors: AppExecutors,
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) {
    private val current = MutableObservable<TaskState?>(null)

    /** What the task screen draws. Null while no task is shown. */
    val state: Observable<TaskState?> get() = current

    // The run in flight, kept so a retry repeats THIS task and not whatever is selected now.
    private var run: Run? = null

    /**
     * Start a task. Returns false without starting anything when one is already running — one button
     * press must never become two tasks.
     */
    fun start(computer: Computer, action: RemoteAction): Boolean {
        // A shown task that has ended does not block a new start. Only a running one does.
        if (current.value?.running == true) return false
        launch(Run(computer = computer, action = action, key = newKey()))
        return true
    }

    /**
     * Run the last task again — same action, same computer, same key — when it ended without a
     * result and its link problem is worth retrying.
     *
     * After [LinkProblem.LOST_BEFORE_START] the retried run may be sent once more under a fresh key
     * if the host reports it cancelled without the user having cancelled it.
     */
    fun retry(): Boolean {
        val previous = run ?: return false
        // Only a NoResult end can be retried. Verdicts from endOf never offer a retry.
        val ended = current.value?.phase as? TaskPhase.Ended ?: return false
        val end = ended.end as? TaskEnd.NoResult ?: return false
        if (!end.canRetry) return false
        // Prefer the computer's current record, falling back to the one the task ran on.
        val fresh = computers.find(previous.computer.deviceId) ?: previous.computer
        // Keeps the previous key. Only a retry after LOST_BEFORE_START may be sent again under a
        // fresh key.
        launch(Run(fresh, previous.action, previous.key, end.problem == LinkProblem.LOST_BEFORE_START))
        return true
    }

    /**
     * Ask the running task to stop. Does nothing when no task is running or a cancel was already
     * asked for.
     */
    fun cancel() {
        val state = current.value ?: return
        if (!state.running || state.cancelRequested) return
        current.set(state.copy(cancelRequested = true))
        // The state is marked before the token is cancelled. Once the token is cancelled, the
        // background run skips its automatic second send.
        run?.token?.cancel()
    }

    /** The dialog was acknowledged; drop the ended task so a second one can start. */
    fun dismiss() {
        if (current.value?.running == true) return
        // With run cleared, retry() returns false until a new task starts.
        run = null
        current.set(null)
    }

    private fun launch(mine: Run) {
        run = mine
        // Every run starts with no progress and no cancel requested, which replaces whatever the
        // previous run showed.
        current.set(TaskState(mine.computer.deviceId, mine.computer.name, mine.action, TaskPhase.Connecting, emptyList(), false))
        executors.background.execute {
            // One automatic re-creation under a fresh key, only for a run that allows it and only
            // when the cancel did not come from the user.
            var end = execute(mine)
            // The run is sent a second time only when retry() created it after LOST_BEFORE_START
            // and the host reported it cancelled while the token was never cancelled here, so a
            // user's cancel never triggers it. The new key differs from every key this run has
            // sent.
            if (mine.anewIfDropped && end is TaskEnd.Cancelled && !mine.token.isCancelled) {
                mine.key = newKey()
                // Cleared so that mayHaveRun on the second attempt reflects only whether a host
                // spoke to that attempt.
                mine.sent = false
                end = execute(mine)
            }
            // Only if this run is still the one on screen; the user may have walked away and a new
            // task may have started since.
            update(mine) { it.copy(phase = TaskPhase.Ended(end), cancelRequested = false) }
        }
    }

    private fun update(mine: Run, change: (TaskState) -> TaskState) {
        executors.main.execute {
            val state = current.value ?: return@execute
            // A reference check, not equality. Results from a run replaced by launch or cleared by
            // dismiss are dropped, and a state that is no longer running is never changed again.
            if (run !== mine || !state.running) return@execute
            current.set(change(state))
        }
    }

    private fun execute(mine: Run): TaskEnd {
        val spec = TaskSpec(
            action = mine.action.actionId,
            params = mine.action.params(),
            leaseMillis = LEASE_MILLIS,
            idempotencyKey = mine.key,
        )
        val observer = object : TaskObserver {
            override fun onConnected(address: MeshAddress, computer: PeerHello) {
                // Set on the background thread before the update is posted, so a failure after
                // this point counts as sent.
                mine.sent = true
                // Record the name and address the computer answered from.
                computers.reached(mine.computer.deviceId, computer.name, address)
                update(mine) {
                    it.copy(
                        computerName = DisplayText.deviceName(computer.name, it.computerName),
                        phase = TaskPhase.Requested,
                    )
                }
            }

            override fun onAwaitingApproval(message: String) {
                update(mine) { it.copy(phase = TaskPhase.AwaitingApproval(DisplayText.clean(message, MAX_LINE_CHARS))) }
            }

            override fun onAccepted() {
                update(mine) { it.copy(phase = TaskPhase.Running) }
            }

            override fun onProgress(line: String) {
                update(mine) {
                    // Keeps the newest 50 lines. With 50 already kept, adding one drops the
                    // oldest.
                    it.copy(progress = (it.progress + DisplayText.clean(line, MAX_LINE_CHARS)).takeLast(MAX_PROGRESS_LINES))
                }
            }
        }
        return try {
            endOf(mine.action, gateway.runTask(mine.computer.toPeer(), spec, observer, mine.token))
        } catch (e: Exception) {
            // An IllegalArgumentException is filed as an internal problem rather than a link failure.
            val problem = if (e is IllegalArgumentException) LinkProblem.INTERNAL else linkProblemOf(e)
            TaskEnd.NoResult(
                problem = problem,
                detail = detailOf(e),
                mayHaveRun = mine.sent && problem in MAY_HAVE_RUN,
                canRetry = problem in WORTH_RETRYING,
            )
        }
    }

    private class Run(
        val computer: Computer,
        val action: RemoteAction,
        key: String,
        val anewIfDropped: Boolean = false,
    ) {
        // The idempotency key sent with this attempt; replaced when the task is sent anew.
        @Volatile var key: String = key

        // Set once a host has spoken to us — the line between "nothing ran" and "something may have run".
        @Volatile var sent = false
        val token = CancelToken()
    }

    companion object {
        /** The duration asked of the host for each task, in milliseconds. */
        const val LEASE_MILLIS = 60_000L

        // Bounds on what is rendered and kept from a host's messages and report.
        private const val MAX_LINE_CHARS = 500
        private const val MAX_PROGRESS_LINES = 50
        private const val MAX_EVIDENCE_LINES = 40

        /** Link problems after which a task that was sent may have run on the computer. */
        private val MAY_HAVE_RUN = setOf(
            LinkProblem.LOST_AFTER_START,
            LinkProblem.TIMEOUT,
            LinkProblem.CANCELLED,
            LinkProblem.PROTOCOL,
            LinkProblem.INTERNAL,
        )

        /** Link problems after which running the task again is offered. */
        private val WORTH_RETRYING = setOf(
            LinkProblem.UNREACHABLE,
            LinkProblem.WRONG_DEVICE,
            LinkProblem.LOST_BEFORE_START,
            LinkProblem.LOST_AFTER_START,
            LinkProblem.TIMEOUT,
            LinkProblem.CANCELLED,
            LinkProblem.IDENTITY,
        )

        /**
         * The app's verdict on a finished task, with the host's text cleaned and bounded for display.
         *
         * None of these offers a retry.
         */
        internal fun endOf(action: RemoteAction, report: TaskReport): TaskEnd {
            val error = report.error
            // A report without an error gives an empty message.
            val message = DisplayText.clean(error?.message ?: "", MAX_LINE_CHARS)
            // The host's evidence lines, bounded and cleaned for display.
            val evidence = (report.outcome?.verification?.evidence ?: emptyList())
                .take(MAX_EVIDENCE_LINES).map { DisplayText.clean(it, MAX_LINE_CHARS) }
            return when (report.status) {
                TaskStatus.SUCCEEDED -> {
                    val outcome = report.outcome
                        ?: throw IllegalStateException("a success without an outcome")
                    TaskEnd.Succeeded(
                        summary = DisplayText.clean(outcome.summary, MAX_LINE_CHARS),
                        verification = DisplayText.clean(
                            outcome.verification.method,
                            MAX_LINE_CHARS,
                        ),
                        evidence = evidence,
                        // A system summary is read from the output only for a system-info action.
                        systemSummary = if (action is RemoteAction.SystemInfo) SystemSummary.of(outcome.output) else null,
                    )
                }
                TaskStatus.REJECTED -> TaskEnd.Refused(
                    reason = when (error?.code) {
                        ErrorCode.APPROVAL_DENIED -> Refusal.BY_USER
                        ErrorCode.APPROVAL_EXPIRED -> Refusal.APPROVAL_EXPIRED
                        ErrorCode.PERMISSION_DENIED -> Refusal.BY_POLICY
                        ErrorCode.INVALID_PARAMS -> Refusal.INVALID_PARAMETERS
                        ErrorCode.NOT_SUPPORTED -> Refusal.NOT_SUPPORTED
                        else -> Refusal.OTHER
                    },
                    detail = message,
                )
                TaskStatus.CANCELLED -> TaskEnd.Cancelled(detail = message)
                TaskStatus.TIMED_OUT -> TaskEnd.TimedOut(detail = message)
                else -> TaskEnd.Failed(
                    code = error?.code ?: ErrorCode.INTERNAL,
                    detail = message,
                    evidence = evidence,
                )
            }
        }
    }
}
