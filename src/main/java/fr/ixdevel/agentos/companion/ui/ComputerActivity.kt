/*
 * Shows one paired computer's name, address and reachability, and lets the user run remote actions
 * on it. onCreate reads the device id from the launching intent and wires up the buttons. onStart
 * subscribes to the shared computers and tasks state, and onStop closes those subscriptions, so
 * the views only update while the screen is visible. Every action goes through ask, which starts a
 * task on the app-wide task runner, and the task panel mirrors that runner's state for this
 * computer only. Forgetting the computer removes its row from the state, and showComputer then
 * closes the screen.
 */
package fr.ixdevel.agentos.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.ComputersState
import fr.ixdevel.agentos.companion.core.InputProblem
import fr.ixdevel.agentos.companion.core.NotificationText
import fr.ixdevel.agentos.companion.core.Reach
import fr.ixdevel.agentos.companion.core.RemoteAction
import fr.ixdevel.agentos.companion.core.TaskState
import fr.ixdevel.agentos.companion.core.WebAddress
import fr.ixdevel.agentos.protocol.DeviceId
import java.io.Closeable

/**
 * One paired computer: a quick status check and the actions you can take.
 *
 * Five actions live here: ping, send a notification, open a web address, read system info,
 * and forget the computer.
 */
class ComputerActivity : Activity() {

    /**
     * Subscriptions opened in onStart. Each is closed and removed in onStop, so a restart does not
     * stack duplicate observers.
     */
    private val watches = ArrayList<Closeable>()
    private lateinit var id: DeviceId

    private lateinit var scroll: ScrollView
    private lateinit var name: TextView
    private lateinit var address: TextView
    private lateinit var status: TextView
    private lateinit var statusDetail: TextView

    private lateinit var panelView: View
    private lateinit var panel: TaskPanel

    private lateinit var notifyTitle: EditText
    private lateinit var notifyBody: EditText
    private lateinit var notifyError: TextView

    private lateinit var openAddress: EditText
    private lateinit var openError: TextView

    private var forgetDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra or an id that does not parse ends the activity before any view is set.
        // That leaves id and every view field uninitialised, which onStart checks for.
        id = intent.getStringExtra(EXTRA_DEVICE_ID)?.let { DeviceId.parseOrNull(it) } ?: run {
            finish()
            return
        }

        setContentView(R.layout.activity_computer)
        val root = findViewById<View>(R.id.root)
        fitSystemBars(root)

        scroll = findViewById(R.id.scroll)
        name = findViewById(R.id.computer_name)
        address = findViewById(R.id.computer_address)
        status = findViewById(R.id.computer_status)
        statusDetail = findViewById(R.id.computer_status_detail)

        panelView = findViewById(R.id.task_panel)

        notifyTitle = findViewById(R.id.notify_title)
        notifyBody = findViewById(R.id.notify_body)
        notifyError = findViewById(R.id.notify_error)

        openAddress = findViewById(R.id.open_address)
        openError = findViewById(R.id.open_error)

        findViewById<TextView>(R.id.computer_id).showText(getString(R.string.device_id, id.short()))
        findViewById<TextView>(R.id.computer_id_full).showText(id.grouped())

        panel = TaskPanel(
            panel = panelView,
            onCancel = { app.tasks.cancel() },
            onAskAgain = { app.tasks.retry() },
            onClose = { app.tasks.dismiss() },
        )

        findViewById<Button>(R.id.computer_check).setOnClickListener {
            app.computers.check(id)
        }

        findViewById<Button>(R.id.action_ping).setOnClickListener {
            ask(RemoteAction.Ping)
        }

        findViewById<Button>(R.id.action_info).setOnClickListener {
            ask(RemoteAction.SystemInfo)
        }

        findViewById<Button>(R.id.notify_send).setOnClickListener {
            sendNotification()
        }

        findViewById<Button>(R.id.open_send).setOnClickListener {
            openPage()
        }
        // Only the Go key submits. Returning true for it consumes the event, while any other
        // action returns false so its default handling still runs.
        openAddress.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_GO) openPage()
            action == EditorInfo.IME_ACTION_GO
        }

        findViewById<Button>(R.id.forget).setOnClickListener {
            confirmForget()
        }
    }

    override fun onStart() {
        super.onStart()
        // onCreate finished early when the intent carried no valid device id.
        if (!::id.isInitialized) return
        // The load is requested before observing. showComputer ignores states that are not loaded
        // yet, so an early empty emission is not mistaken for a forgotten computer.
        app.computers.load()
        watches.add(app.computers.state.observe(::showComputer))
        watches.add(app.tasks.state.observe(::showTask))
    }

    override fun onStop() {
        watches.forEach { it.close() }
        watches.clear()
        super.onStop()
    }

    private fun showComputer(state: ComputersState) {
        if (!state.loaded) return
        // Rows are matched by device id, not by name, so a renamed computer is still found.
        val row = state.rows.firstOrNull { it.computer.deviceId == id }
        if (row == null) {
            // The computer has been forgotten. There is nothing left to show.
            if (!isFinishing) {
                Toast.makeText(this, R.string.computer_gone, Toast.LENGTH_SHORT).show()
                finish()
            }
            return
        }

        name.showText(row.computer.name)
        val firstAddress = row.computer.addresses.firstOrNull()
        // Only the first known address is shown. A computer with no addresses passes null instead
        // of a formatted string.
        address.showText(firstAddress?.let { getString(R.string.computer_address, it.toString()) })

        status.showText(sentence(row.reach))
        // Any reach for which colourOf returns null falls back to the neutral status colour.
        status.setTextColor(colourOf(row.reach) ?: getColor(R.color.status_neutral))

        // Only an Offline reach carries a detail line, and a blank detail is treated as if there
        // were none.
        val detail = (row.reach as? Reach.Offline)?.detail?.takeIf { it.isNotBlank() }
        statusDetail.showText(detail?.let { getString(R.string.detail, it) })
    }

    private fun showTask(task: TaskState?) {
        // A task for some other computer is not ours to show.
        panel.show(task?.takeIf { it.computerId == id })
    }

    private fun ask(action: RemoteAction) {
        // If the computer is no longer in the list, the tap does nothing, not even hiding the
        // keyboard.
        val computer = app.computers.find(id) ?: return
        hideKeyboard()
        // A false result from start means the task runner refused the new task. The user gets a
        // busy toast and the panel is not scrolled into view.
        if (!app.tasks.start(computer, action)) {
            Toast.makeText(this, R.string.task_busy, Toast.LENGTH_SHORT).show()
            return
        }
        // Put the panel in view, so the user sees that their tap did something.
        scroll.post { scroll.smoothScrollTo(0, panelView.top) }
    }

    private fun sendNotification() {
        val title = notifyTitle.text.toString().trim()
        val body = notifyBody.text.toString().trim()

        // The title is checked first, so a body problem only appears once the title passes, and
        // one error shows at a time. The trimmed values are both the ones checked and the ones
        // sent.
        val problem = NotificationText.titleProblem(title) ?: NotificationText.bodyProblem(body)
        notifyError.showText(problem?.let { sentence(it) })
        if (problem != null) return

        ask(RemoteAction.ShowNotification(title = title, body = body))
    }

    private fun openPage() {
        val typed = openAddress.text.toString()
        val url = WebAddress.fromTyped(typed)
        // Blank input reports EMPTY; for example, typing only spaces gives EMPTY. Other rejected
        // input shows the specific problem for the trimmed text, and falls back to
        // NOT_A_WEB_ADDRESS when WebAddress.problem finds none.
        val error = when {
            url != null -> null
            typed.isBlank() -> sentence(InputProblem.EMPTY)
            else -> sentence(WebAddress.problem(typed.trim()) ?: InputProblem.NOT_A_WEB_ADDRESS)
        }
        openError.showText(error)
        if (url != null) ask(RemoteAction.OpenUrl(url))
    }

    private fun confirmForget() {
        // The dialog is kept in a field so that onDestroy can dismiss it.
        val computer = app.computers.find(id) ?: return
        forgetDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.forget_question, computer.name))
            .setMessage(R.string.forget_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.forget_confirm) { _, _ ->
                // Clear this computer's task before the computer itself goes.
                if (app.tasks.state.value?.computerId == id) app.tasks.dismiss()
                // After this, the next computers state has no row for id, so showComputer shows
                // the gone toast and finishes the activity.
                app.computers.forget(id)
            }
            .show()
    }

    override fun onDestroy() {
        // Don't leak the dialog's window past the activity.
        forgetDialog?.dismiss()
        forgetDialog = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_DEVICE_ID = "fr.ixdevel.agentos.companion.DEVICE_ID"

        /**
         * Builds the launch intent carrying id.value, which onCreate parses back with
         * DeviceId.parseOrNull.
         */
        fun intent(context: Context, id: DeviceId): Intent =
            Intent(context, ComputerActivity::class.java).putExtra(EXTRA_DEVICE_ID, id.value)
    }
}
