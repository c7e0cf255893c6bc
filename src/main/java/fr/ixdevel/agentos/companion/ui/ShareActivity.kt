package fr.ixdevel.agentos.companion.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.Computer
import fr.ixdevel.agentos.companion.core.ComputersState
import fr.ixdevel.agentos.companion.core.PairingModel
import fr.ixdevel.agentos.companion.core.RemoteAction
import fr.ixdevel.agentos.companion.core.SharedText
import fr.ixdevel.agentos.companion.core.TaskState
import fr.ixdevel.agentos.protocol.DeviceId
import java.io.Closeable

/**
 * "Send an item to your computer".
 *
 * Receives a shared text, picks the web address out of it and offers to open
 * that address on one of the known computers. The send itself is started as a
 * task and followed in the in-app [TaskPanel].
 */
class ShareActivity : Activity() {

    private lateinit var address: TextView
    private lateinit var addressLabel: View
    private lateinit var message: TextView
    private lateinit var openApp: Button
    private lateinit var choice: View
    private lateinit var chooseLabel: View
    private lateinit var computers: RadioGroup
    private lateinit var confirm: Button
    private lateinit var close: Button
    private lateinit var panel: TaskPanel
    private val watches = ArrayList<Closeable>()

    private var link: String? = null
    private var picked: DeviceId? = null
    private var asked: RemoteAction.OpenUrl? = null
    private var listed: List<Computer> = emptyList()
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A pairing invite arriving by SHARE goes to the pairing screen
        // rather than being offered to a computer. Only the first creation
        // resets the pairing and offers the invite; a recreation just
        // finishes.
        val shared = sharedText(intent)
        val pairLink = shared?.takeIf { PairingModel.looksLikeInvite(it) }
        if (pairLink != null) {
            if (savedInstanceState == null) {
                app.pairing.reset()
                app.pairing.offer(pairLink.trim())
                startActivity(PairActivity.keepingOffer(this))
            }
            finish()
            return
        }

        setContentView(R.layout.activity_share)
        fitSystemBars(findViewById(R.id.root))

        address = findViewById(R.id.share_address)
        addressLabel = findViewById(R.id.share_address_label)
        message = findViewById(R.id.share_message)
        openApp = findViewById(R.id.share_open_app)
        choice = findViewById(R.id.share_choice)
        chooseLabel = findViewById(R.id.share_choose)
        computers = findViewById(R.id.share_computers)
        confirm = findViewById(R.id.share_confirm)
        close = findViewById(R.id.share_close)
        panel = TaskPanel(
            panel = findViewById(R.id.task_panel),
            onCancel = { app.tasks.cancel() },
            onAskAgain = { app.tasks.retry() },
            onClose = {
                app.tasks.dismiss()
                finish()
            },
        )

        link = shared?.let(SharedText::webAddress)

        // The picked computer and whether a send was asked survive a
        // recreation, so the panel keeps following the same task.
        picked = savedInstanceState?.getString(STATE_PICKED)?.let(DeviceId::parseOrNull)
        if (savedInstanceState?.getBoolean(STATE_ASKED) == true) {
            // Rebuilt from the link, which comes from the same intent, so ownTask() can match the
            // running task again after a recreation.
            asked = link?.let(RemoteAction::OpenUrl)
        }

        confirm.setOnClickListener { send() }
        close.setOnClickListener { finish() }
        openApp.setOnClickListener {
            // NEW_TASK opens the main screen in a task of its own rather than above the sender's.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null id is stored as null and read back as no pick.
        outState.putString(STATE_PICKED, picked?.value)
        outState.putBoolean(STATE_ASKED, asked != null)
    }

    override fun onStart() {
        super.onStart()
        // A shared item waits for the user; the snapshot may be old.
        app.computers.load()
        watches += app.computers.state.observe(::showComputers)
        watches += app.tasks.state.observe { render() }
    }

    override fun onStop() {
        // Cleared after closing so the next onStart() adds fresh observers without closing the old
        // ones twice.
        watches.forEach(Closeable::close)
        watches.clear()
        super.onStop()
    }

    /** The text a sender attached, when this is a share intent at all. */
    private fun sharedText(i: Intent?): String? {
        if (i == null || i.action != Intent.ACTION_SEND) return null
        // Sender-supplied: never let a hostile intent crash the activity.
        return try {
            i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        } catch (_: RuntimeException) {
            null
        }
    }

    fun showComputers(state: ComputersState) {
        loaded = state.loaded
        // Names are compared too, so a renamed computer also rebuilds its radio label.
        val before = listed.map { it.deviceId to it.name }
        listed = state.rows.map { it.computer }
        // Rebuild the radios only when the set changed.
        if (before != listed.map { it.deviceId to it.name }) fillChoices()
        render()
    }

    private fun fillChoices() {
        // The computer that was picked may be gone; fall back to the only
        // computer, if there is exactly one.
        if (listed.none { it.deviceId == picked }) picked = listed.singleOrNull()?.deviceId
        // Detached first, so the removals and the check() calls below do not reach onPick and
        // overwrite picked or render a half-built list.
        computers.setOnCheckedChangeListener(null)
        computers.removeAllViews()
        for (row in listed) {
            val button = RadioButton(this).apply {
                id = View.generateViewId()
                tag = row.deviceId
                // The short id tells apart two computers sharing one name.
                text = getString(R.string.share_computer, row.name, row.deviceId.short())
                minHeight = resources.getDimensionPixelSize(R.dimen.touch_target)
            }
            computers.addView(
                button,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            if (row.deviceId == picked) computers.check(button.id)
        }
        computers.setOnCheckedChangeListener(onPick)
    }

    private val onPick = RadioGroup.OnCheckedChangeListener { group, checked ->
        picked = (group.findViewById<View>(checked))?.tag as? DeviceId
        render()
    }

    /** The task this activity asked for, when it is the current one. */
    private fun ownTask(): TaskState? {
        val mine = asked ?: return null
        val task = app.tasks.state.value ?: return null
        // Both the action and the computer must match, so a task started elsewhere, or for another
        // computer, is never shown here as this send.
        return task.takeIf { it.action == mine && it.computerId == picked }
    }

    private fun render() {
        // Local copy so the nullable property smart-casts below.
        val link = link
        val task = ownTask()
        val chosen = listed.firstOrNull { it.deviceId == picked }
        panel.show(task)

        addressLabel.shown = link != null
        address.showText(link)

        // One reason at a time, and only when nothing is in flight.
        val reason = when {
            link == null -> getString(R.string.share_no_link)
            !loaded -> getString(R.string.main_loading)
            listed.isEmpty() -> getString(R.string.share_no_computer)
            else -> null
        }
        // While a task runs the panel speaks for it, so the reason is hidden.
        message.showText(reason.takeIf { task == null })
        // Offered only once loading finished with no computer; while loading the list may still
        // fill.
        openApp.shown = task == null && link != null && loaded && listed.isEmpty()

        val choosable = task == null && reason == null
        choice.shown = choosable
        // A single computer needs no choice to make; the confirmation still
        // names it.
        chooseLabel.shown = listed.size > 1
        computers.shown = listed.size > 1
        confirm.isEnabled = chosen != null
        confirm.text = if (chosen != null) getString(R.string.share_confirm, chosen.name)
        else getString(R.string.share_label)

        close.shown = task == null
        // With no reason there is something to back out of; otherwise closing only dismisses a
        // dead end.
        close.setText(if (reason == null) R.string.cancel else R.string.task_dismiss)
    }

    private fun send() {
        val link = link ?: return
        // The button state can lag behind a list update; the picked computer is checked again
        // here.
        val target = listed.firstOrNull { it.deviceId == picked } ?: return
        val action = RemoteAction.OpenUrl(link)
        if (!app.tasks.start(target, action)) {
            // Another task runs; saying so beats silently doing nothing.
            Toast.makeText(this, R.string.task_busy, Toast.LENGTH_SHORT).show()
            return
        }
        // Set only after start() accepted the task, so a busy refusal leaves the choice on screen.
        asked = action
        render()
    }

    private companion object {
        const val STATE_PICKED = "picked"
        const val STATE_ASKED = "asked"
    }
}
