/*
 * Drives the pairing screen from one observed pairing state, turning each state into one visible
 * panel with its texts filled in. Idle and BadInvite show the start panel, and Preview, Pairing,
 * Paired and Failed each show their own panel. Buttons only forward to app.pairing through offer,
 * confirm, cancel or reset, so the screen changes when a new state arrives through the
 * subscription opened in onStart and closed in onStop. Scanning is handed to ScanActivity, and
 * both a delayed check after launching it and every resume show the last reported failure in a
 * dialog if none is showing. The pairing is reset on a fresh launch and when the activity
 * finishes, but kept across recreation or when opened through keepingOffer.
 */
package fr.ixdevel.agentos.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.InvitePreview
import fr.ixdevel.agentos.companion.core.PairingState
import fr.ixdevel.agentos.companion.platform.ScanTrace
import java.io.Closeable
import java.util.Date

/**
 * Pairing, walked through one screen at a time.
 *
 * The invite is either scanned or pasted, its preview is shown, and the
 * pairing only starts once it is confirmed here on the phone.
 */
class PairActivity : Activity() {

    /**
     * These views are bound in onCreate after setContentView, and being lateinit they must not be
     * read before that.
     */
    private lateinit var start: View
    private lateinit var link: EditText
    private lateinit var error: TextView
    private lateinit var preview: View
    private lateinit var progress: View
    private lateinit var progressText: TextView
    private lateinit var done: View
    private lateinit var doneText: TextView
    private lateinit var failed: View
    private lateinit var failedText: TextView
    private lateinit var failedDetail: TextView
    private lateinit var retry: Button

    /** Subscription to the pairing state, held while the activity is started. */
    private var watch: Closeable? = null

    /** Whether this window is in front. */
    private var inFront = false
    /**
     * Holds the dialog from showLastFailure, so tellTrouble does not open a second one over it and
     * onDestroy can dismiss it.
     */
    private var failureDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)

        val root: View = findViewById(R.id.root)
        fitSystemBars(root)

        start = findViewById(R.id.pair_start)
        link = findViewById(R.id.pair_link)
        error = findViewById(R.id.pair_error)
        preview = findViewById(R.id.pair_preview)
        progress = findViewById(R.id.pair_progress)
        progressText = findViewById(R.id.pair_progress_text)
        done = findViewById(R.id.pair_done)
        doneText = findViewById(R.id.pair_done_text)
        failed = findViewById(R.id.pair_failed)
        failedText = findViewById(R.id.pair_failed_text)
        failedDetail = findViewById(R.id.pair_failed_detail)
        retry = findViewById(R.id.pair_retry)

        // Start from a clean slate, unless the activity is being recreated
        // or was asked to keep the offer already in hand.
        val keep = savedInstanceState != null || intent.getBooleanExtra(EXTRA_KEEP_OFFER, false)
        if (!keep) app.pairing.reset()

        findViewById<Button>(R.id.pair_scan).setOnClickListener { openScanner() }
        findViewById<Button>(R.id.pair_continue).setOnClickListener { offerPasted() }
        // The listener returns true only for the Go action, which consumes that key, and other
        // actions fall through to default handling.
        link.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_GO) offerPasted()
            action == EditorInfo.IME_ACTION_GO
        }
        findViewById<Button>(R.id.pair_confirm).setOnClickListener { app.pairing.confirm() }
        findViewById<Button>(R.id.pair_preview_cancel).setOnClickListener { app.pairing.reset() }
        findViewById<Button>(R.id.pair_progress_cancel).setOnClickListener { app.pairing.cancel() }
        findViewById<Button>(R.id.pair_done_button).setOnClickListener { finish() }
        // Retry calls the same confirm as the preview's confirm button, and it is hidden when the
        // failed state says retrying is not possible.
        retry.setOnClickListener { app.pairing.confirm() }
        findViewById<Button>(R.id.pair_failed_other).setOnClickListener { app.pairing.reset() }
    }

    override fun onStart() {
        super.onStart()
        // Each onStart opens a fresh subscription, and onStop closes it, so show() is not called
        // while the activity is stopped.
        watch = app.pairing.state.observe { show(it) }
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        tellTrouble()
    }

    override fun onPause() {
        inFront = false
        // A pending scanCheck is dropped on leaving the front, and the next onResume runs
        // tellTrouble instead.
        start.removeCallbacks(scanCheck)
        super.onPause()
    }

    private fun tellTrouble() {
        // The test isShowing != true is met by both a null and a dismissed dialog, and only then
        // is showLastFailure asked, its result replacing the field.
        if (failureDialog?.isShowing != true) failureDialog = showLastFailure()
    }

    private fun openScanner() {
        // ScanTrace.begin receives the maker, model, Android release and API level before the
        // scanner is started.
        ScanTrace.begin(this, "scan asked on ${Build.MANUFACTURER} ${Build.MODEL}, " +
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        startActivity(Intent(this, ScanActivity::class.java))
        // Looks for a reported failure shortly after the scanner was asked for.
        start.removeCallbacks(scanCheck)
        // Removing first keeps one pending check, so tapping Scan twice restarts the 2500 ms wait
        // instead of queuing two checks.
        start.postDelayed(scanCheck, SCAN_OPEN_MILLIS)
    }

    /**
     * It runs on start's handler, and the inFront test skips it when another window such as
     * ScanActivity has covered this one.
     */
    private val scanCheck = Runnable { if (inFront) tellTrouble() }

    override fun onStop() {
        watch?.close()
        watch = null
        super.onStop()
    }

    override fun onDestroy() {
        start.removeCallbacks(scanCheck)
        failureDialog?.dismiss()
        failureDialog = null
        // Leaving for good drops any pairing in progress.
        if (isFinishing) app.pairing.reset()
        super.onDestroy()
    }

    private fun offerPasted() {
        // The field is emptied before offer(), and a rejected link comes back as BadInvite with
        // its problem shown under the field.
        val text = link.text.toString()
        link.text.clear()
        hideKeyboard()
        app.pairing.offer(text)
    }

    private fun show(state: PairingState) {
        // Idle and BadInvite share the start panel, so after a bad link the user can still paste
        // or scan again.
        start.shown = state is PairingState.Idle || state is PairingState.BadInvite
        preview.shown = state is PairingState.Preview
        progress.shown = state is PairingState.Pairing
        done.shown = state is PairingState.Paired
        failed.shown = state is PairingState.Failed

        when (state) {
            is PairingState.Idle -> error.shown = false
            is PairingState.BadInvite -> error.showText(sentence(state.problem))
            is PairingState.Preview -> showPreview(state.invite)
            is PairingState.Pairing -> {
                val sentence = getString(R.string.pair_progress, state.invite.hostName)
                // The same sentence goes to the pane title and to the visible text, so
                // accessibility services can announce the panel change.
                progress.accessibilityPaneTitle = sentence
                progressText.showText(sentence)
            }
            is PairingState.Paired -> {
                val sentence = getString(R.string.pair_done, state.computer.name)
                done.accessibilityPaneTitle = sentence
                doneText.showText(sentence)
            }
            is PairingState.Failed -> {
                failedText.showText(sentence(state.problem))
                // A blank detail becomes null before reaching showText, and any other detail is
                // wrapped in the detail string.
                failedDetail.showText(
                    state.detail.takeUnless { it.isBlank() }?.let { getString(R.string.detail, it) },
                )
                retry.shown = state.canRetry
            }
        }
    }

    private fun showPreview(invite: InvitePreview) {
        findViewById<TextView>(R.id.pair_name).showText(invite.hostName)
        findViewById<TextView>(R.id.pair_id_short).showText(
            getString(R.string.device_id, invite.hostId.short()),
        )
        findViewById<TextView>(R.id.pair_id_full).showText(invite.hostId.grouped())
        findViewById<TextView>(R.id.pair_addresses).showText(invite.addresses.joinToString("\n"))

        // expiresAtEpochSeconds is scaled to milliseconds for Date, so 1,700,000,000 s becomes
        // 1,700,000,000,000 ms, then formatted as a time in the user's clock setting.
        val until = DateFormat.getTimeFormat(this)
            .format(Date(invite.expiresAtEpochSeconds * 1000L))
        findViewById<TextView>(R.id.pair_valid).showText(getString(R.string.pair_valid_until, until))

        // Notes when this computer is already in the list.
        findViewById<View>(R.id.pair_listed).shown = invite.alreadyListed
    }

    companion object {
        private const val EXTRA_KEEP_OFFER = "keep_offer"
        /**
         * This is the delay before scanCheck looks for a reported failure after the scanner was
         * started.
         */
        private const val SCAN_OPEN_MILLIS = 2500L

        /** Opens pairing keeping the offer already on screen. */
        fun keepingOffer(context: Context): Intent =
            Intent(context, PairActivity::class.java).putExtra(EXTRA_KEEP_OFFER, true)
    }
}
