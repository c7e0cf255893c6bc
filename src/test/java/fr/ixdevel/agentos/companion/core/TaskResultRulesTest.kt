/*
 * Checks two stages of a task's answer. MeshClient.resultProblem rejects a TaskResult whose fields
 * disagree, and TaskModel turns a TaskReport, or a gateway failure, into a TaskEnd. report() wraps
 * a status, outcome and error in a report from hello at address. noResultAfter() runs a whole
 * TaskModel on the direct executors with a gateway whose runTask answers as told, so the end is
 * already in state when start returns.
 */
package fr.ixdevel.agentos.companion.core

import fr.ixdevel.agentos.protocol.*
import fr.ixdevel.agentos.protocol.MeshMessage.TaskResult
import fr.ixdevel.agentos.protocol.TaskStatus.*
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** How a task's result is checked (MeshClient) and turned into the end the panel shows (TaskModel). */
class TaskResultRulesTest {
    @get:Rule val dir = TemporaryFolder()

    private val hostId = DeviceId.fromDigest(ByteArray(32) { it.toByte() })
    private val address = MeshAddress.parse("10.0.0.2:7701")
    private val hello = PeerHello(hostId, "Desk", DeviceType.DESKTOP, 1, "0.1.0", true, null)
    private val taskId = UUID(1, 2)
    private val passed = TaskOutcome("ok", JsonNull, Verification("exit code", true, emptyList()))
    /**
     * Differs from passed only in its verification not holding. The rules tie SUCCEEDED to a
     * passing check and FAILED to a failing one.
     */
    private val notPassed = passed.copy(verification = Verification("exit code", false, emptyList()))
    private val error = TaskError(ErrorCode.INTERNAL, "boom", false)

    private fun report(status: TaskStatus, outcome: TaskOutcome? = null, error: TaskError? = null) =
        TaskReport(taskId, "key", status, outcome, error, address, hello)

    @Test
    fun aResultThatContradictsItselfIsRefused() {
        fun problem(result: TaskResult) = MeshClient.resultProblem(taskId, result)
        // Accepted: a success with a passing outcome and no error, a failure with a failing
        // outcome and an error, and a rejection with only an error. The rest are refused: another
        // task id, a status that is not final, or a success or failure that lacks or contradicts
        // these.
        assertNull(problem(TaskResult(taskId, SUCCEEDED, passed, null)))
        assertNull(problem(TaskResult(taskId, FAILED, notPassed, error)))
        assertNull(problem(TaskResult(taskId, REJECTED, null, error)))
        assertNotNull("another task", problem(TaskResult(UUID(9, 9), SUCCEEDED, passed, null)))
        assertNotNull("not final", problem(TaskResult(taskId, RUNNING, passed, null)))
        assertNotNull("success without outcome", problem(TaskResult(taskId, SUCCEEDED, null, null)))
        assertNotNull("success with an error", problem(TaskResult(taskId, SUCCEEDED, passed, error)))
        assertNotNull("failure with a passing check", problem(TaskResult(taskId, FAILED, passed, error)))
        assertNotNull("failure without an error", problem(TaskResult(taskId, FAILED, null, null)))
    }

    @Test
    fun eachFinalStatusGivesItsEnd() {
        val output = buildJsonObject { putJsonObject("os") { put("name", "Linux") } }
        // A two-line summary and 41 evidence lines exercise the limits applied to a success.
        val outcome = TaskOutcome("line one\nline two", output, Verification("exit code", true, List(41) { "e$it" }))
        val succeeded = TaskModel.endOf(RemoteAction.SystemInfo, report(SUCCEEDED, outcome)) as TaskEnd.Succeeded
        // Line breaks in the summary become spaces, and evidence is cut to its first 40 entries.
        assertEquals("line one line two", succeeded.summary)
        assertEquals("exit code", succeeded.verification)
        assertEquals(List(40) { "e$it" }, succeeded.evidence)
        assertNotNull(succeeded.systemSummary)
        // A system summary only for system.info.
        assertNull((TaskModel.endOf(RemoteAction.Ping, report(SUCCEEDED, outcome)) as TaskEnd.Succeeded).systemSummary)
        // A success report without an outcome makes endOf throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaskModel.endOf(RemoteAction.Ping, report(SUCCEEDED)) }

        fun end(status: TaskStatus, code: ErrorCode?) =
            TaskModel.endOf(RemoteAction.Ping, report(status, error = code?.let { TaskError(it, "said\u202Eso", false) }))
        // Only APPROVAL_DENIED counts as the user's refusal; other rejection codes give OTHER. A
        // failure without an error becomes INTERNAL with an empty message.
        assertEquals(TaskEnd.Refused(Refusal.BY_USER, "saidso"), end(REJECTED, ErrorCode.APPROVAL_DENIED))
        assertEquals(TaskEnd.Refused(Refusal.OTHER, "saidso"), end(REJECTED, ErrorCode.TIMEOUT))
        assertEquals(TaskEnd.Failed(ErrorCode.NOT_SUPPORTED, "saidso", emptyList()), end(FAILED, ErrorCode.NOT_SUPPORTED))
        assertEquals(TaskEnd.Failed(ErrorCode.INTERNAL, "", emptyList()), end(FAILED, null))
        assertEquals(TaskEnd.Cancelled("saidso"), end(CANCELLED, ErrorCode.CANCELLED))
        assertEquals(TaskEnd.TimedOut("saidso"), end(TIMED_OUT, ErrorCode.TIMEOUT))
    }

    /** problem, mayHaveRun and canRetry of the end TaskModel reaches when the gateway gives [answer]. */
    private fun noResultAfter(connected: Boolean, answer: () -> TaskReport): List<Any> {
        val gateway = object : MeshGateway {
            override fun deviceId() = error("unused")
            override fun pair(invite: PairingInvite, cancel: CancelToken) = error("unused")
            override fun ping(peer: MeshPeer, cancel: CancelToken) = error("unused")
            // Only runTask is live. It reports the connection first when connected is true, then
            // returns or throws whatever answer gives.
            override fun runTask(peer: MeshPeer, task: TaskSpec, observer: TaskObserver, cancel: CancelToken): TaskReport {
                if (connected) observer.onConnected(address, hello)
                return answer()
            }
        }
        // The direct executors run start and the gateway call inline, so the phase is Ended by the
        // next line.
        val model = TaskModel(gateway, ComputersModel(ComputerStore(File(dir.root, "c.json")), gateway, direct), direct)
        model.start(Computer(hostId, "Desk", DeviceType.DESKTOP, listOf(address), 0), RemoteAction.Ping)
        // Any other phase or end fails the cast, and the test fails with it.
        val end = (model.state.value!!.phase as TaskPhase.Ended).end as TaskEnd.NoResult
        return listOf(end.problem, end.mayHaveRun, end.canRetry)
    }

    @Test
    fun aTaskWithoutAVerdictSaysWhetherItMayHaveRun() {
        // Unreachable means no connection was made: not run, may retry. Lost before start: not
        // run, may retry. Lost after start: may have run, and may still be retried.
        assertEquals(listOf(LinkProblem.UNREACHABLE, false, true), noResultAfter(false) { throw MeshException.Unreachable("no route") })
        assertEquals(listOf(LinkProblem.LOST_BEFORE_START, false, true), noResultAfter(true) { throw MeshException.TaskLost(false, "lost") })
        assertEquals(listOf(LinkProblem.LOST_AFTER_START, true, true), noResultAfter(true) { throw MeshException.TaskLost(true, "lost") })
        // A success without an outcome is no verdict: it may have run, and is not offered again.
        assertEquals(listOf(LinkProblem.INTERNAL, true, false), noResultAfter(true) { report(SUCCEEDED) })
    }
}
