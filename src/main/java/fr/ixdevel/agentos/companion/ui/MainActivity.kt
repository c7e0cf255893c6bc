package fr.ixdevel.agentos.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.ComputerRow
import fr.ixdevel.agentos.companion.core.ComputersState
import fr.ixdevel.agentos.companion.core.IdentityState
import java.io.Closeable

/**
 * The home screen: this device's identity, then the paired computers.
 *
 * The screen starts both loads in [onStart] and renders what they say. The first
 * reachability check of a list is started automatically, once; the [refresh]
 * button repeats it on demand.
 */
class MainActivity : Activity() {

    private lateinit var identity: TextView
    private lateinit var identityId: TextView
    private lateinit var identityRetry: Button
    private lateinit var notice: TextView
    private lateinit var empty: TextView
    private lateinit var list: LinearLayout
    private lateinit var refresh: Button

    /** True once this instance has begun the first automatic check of the paired list. */
    private var firstCheckDone = false

    /** The dialog showing the last recorded failure, if any. */
    private var failureDialog: AlertDialog? = null

    /** The observations open right now; closed in the same order on [onStop]. */
    private val watches = ArrayList<Closeable>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fitSystemBars(findViewById(R.id.root))
        identity = findViewById(R.id.identity)
        identityId = findViewById(R.id.identity_id)
        identityRetry = findViewById(R.id.identity_retry)
        notice = findViewById(R.id.notice)
        empty = findViewById(R.id.empty)
        list = findViewById(R.id.list)
        refresh = findViewById(R.id.refresh)
        // A rotation keeps the one thing only this activity knows — that its
        // automatic check has already run.
        firstCheckDone = savedInstanceState?.getBoolean(STATE_CHECKED) ?: false

        identityRetry.setOnClickListener { app.identity.load() }
        refresh.setOnClickListener { app.computers.refresh() }
        findViewById<Button>(R.id.add).setOnClickListener {
            startActivity(Intent(this, PairActivity::class.java))
        }
    }

    override fun onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        failureDialog?.dismiss()
        failureDialog = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putBoolean(STATE_CHECKED, firstCheckDone)
    }

    override fun onStart() {
        super.onStart()
        // Shows the last recorded failure unless its dialog is already up.
        if (failureDialog?.isShowing != true) failureDialog = showLastFailure()
        // Both loads (re)start here, because each observation is open exactly
        // between this call and the matching onStop.
        app.identity.load()
        app.computers.load()
        watches += app.identity.state.observe(::showIdentity)
        watches += app.computers.state.observe(::showComputers)
    }

    override fun onStop() {
        // Each observation is closed, then the list is emptied, so the next onStart begins with
        // only its own two watches and none is closed twice.
        for (watch in watches) watch.close()
        watches.clear()
        super.onStop()
    }

    internal fun showIdentity(state: IdentityState) {
        // Set before the when, so every branch hides or shows the retry button and none leaves it
        // stale.
        identityRetry.shown = state is IdentityState.Unavailable
        when (state) {
            IdentityState.Loading -> {
                identity.showText(getString(R.string.main_identity_loading))
                identityId.shown = false
            }
            is IdentityState.Ready -> {
                identity.showText(
                    getString(R.string.main_identity, app.localDevice.name, state.deviceId.short()),
                )
                // Shown whole, grouped, not truncated.
                identityId.showText(state.deviceId.grouped())
            }
            is IdentityState.Unavailable -> {
                // The owner sees the cause, not a generic "something went wrong".
                identity.showText(getString(R.string.main_identity_unavailable, state.detail))
                identityId.shown = false
            }
        }
    }

    internal fun showComputers(state: ComputersState) {
        notice.shown = state.storageDamaged
        // With no rows there is nothing to check, so the button is hidden.
        refresh.shown = state.rows.isNotEmpty()
        when {
            // The loaded check comes first, so the empty message appears only once the list has
            // arrived, never while it is still loading.
            !state.loaded -> empty.showText(getString(R.string.main_loading))
            state.rows.isEmpty() -> empty.showText(getString(R.string.main_empty))
            else -> empty.shown = false
        }

        // Reuse the rows rather than rebuilding the list.
        while (list.childCount > state.rows.size) list.removeViewAt(list.childCount - 1)
        // Inflating with attachToRoot true appends the row as the last child, so each pass grows
        // childCount by one. With 2 children and 5 rows, this runs 3 times.
        while (list.childCount < state.rows.size) {
            LayoutInflater.from(this).inflate(R.layout.row_computer, list, true)
        }
        // Every row is rebound on each state, including its click listener, so a reused view opens
        // the computer now at that index.
        state.rows.forEachIndexed { index, row -> bind(list.getChildAt(index), row) }

        // Only once the list itself has arrived.
        if (state.loaded && !firstCheckDone) {
            // Set before the refresh, so a state delivered while the refresh runs finds the flag
            // already true and cannot start a second check.
            firstCheckDone = true
            app.computers.refresh()
        }
    }

    private fun bind(view: View, row: ComputerRow) {
        val computer = row.computer
        val reach = sentence(row.reach)
        // Only the first address is shown.
        val address = computer.addresses.firstOrNull()
        view.findViewById<TextView>(R.id.row_name).showText(computer.name)
        view.findViewById<TextView>(R.id.row_details).showText(
            if (address == null) getString(R.string.row_details_no_address, computer.deviceId.short())
            else getString(R.string.row_details, computer.deviceId.short(), address.toString()),
        )
        val status = view.findViewById<TextView>(R.id.row_status)
        status.showText(reach)
        // When colourOf gives no colour for this reach, the neutral colour is used.
        status.setTextColor(colourOf(row.reach) ?: getColor(R.color.status_neutral))
        // Spoken summary of the row for accessibility services.
        view.contentDescription = getString(R.string.row_description, computer.name, reach)
        view.setOnClickListener {
            startActivity(ComputerActivity.intent(this, computer.deviceId))
        }
    }

    private companion object {
        const val STATE_CHECKED = "checked"
    }
}
