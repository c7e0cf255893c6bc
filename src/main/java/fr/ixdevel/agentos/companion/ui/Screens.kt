package fr.ixdevel.agentos.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import fr.ixdevel.agentos.companion.CompanionApp
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.platform.CrashReports
import fr.ixdevel.agentos.companion.platform.ScanTrace

/** How much of the failure report the dialog shows; "Copy" still takes all of it. */
private const val REPORT_SHOWN_CHARS = 1_800

val Activity.app: CompanionApp
    get() = application as CompanionApp

/**
 * Pad the screen's content by the chrome the window cannot draw
 * through: system bars, the display cutout and the keyboard.
 *
 * Every existing padding is a floor, never replaced: the insets are
 * added on top of the padding the view had when this was called.
 */
fun fitSystemBars(root: View) {
    // The padding is captured once, before any insets arrive, so repeated inset passes add to the
    // original padding instead of stacking on each other.
    val left = root.paddingLeft
    val top = root.paddingTop
    val right = root.paddingRight
    val bottom = root.paddingBottom
    root.setOnApplyWindowInsetsListener { view, insets ->
        val chrome: Insets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(
                WindowInsets.Type.systemBars()
                    or WindowInsets.Type.displayCutout()
                    or WindowInsets.Type.ime()
            )
        } else {
            @Suppress("DEPRECATION")
            insets.systemWindowInsets
        }
        view.setPadding(
            left + chrome.left,
            top + chrome.top,
            right + chrome.right,
            bottom + chrome.bottom
        )
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Asks for a fresh inset pass, so the listener runs even if the window already dispatched its
    // insets.
    root.requestApplyInsets()
}

/** Visible when true; GONE (taking no space) when false. */
var View.shown: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * Set a status line and reveal it only when it says something.
 * setText is called only when the text actually changes.
 */
fun TextView.showText(text: CharSequence?) {
    // Null and empty text both hide the line.
    val value = text?.toString().orEmpty()
    if (this.text.toString() != value) setText(value)
    shown = value.isNotEmpty()
}

/** Dismiss the keyboard, if a view has focus. */
fun Activity.hideKeyboard() {
    val view = currentFocus ?: return
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Tell the user their last session failed, and hand them the report.
 *
 * Announced, then cleared: either button forgets the stored crash
 * report and scan trace. "Copy" puts the full report on the clipboard.
 * Returns the shown dialog, or null when there is nothing to report.
 */
fun Activity.showLastFailure(): AlertDialog? {
    val crash = CrashReports.read(this)
    val trace = ScanTrace.read(this)
    if (crash == null && trace == null) return null
    // The crash comes first, then the trace under "Scan:", with a blank line between them.
    val report = listOfNotNull(crash, trace?.let { "Scan:\n$it" })
        .joinToString("\n\n")
    val title = if (crash != null) R.string.failure_title else R.string.failure_scan_title
    val forget = {
        CrashReports.clear(this)
        ScanTrace.end(this)
    }
    // Dismissing by back or an outside tap runs neither button, so the stored reports stay for the
    // next launch.
    return AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(getString(R.string.failure_message, report.take(REPORT_SHOWN_CHARS)))
        .setPositiveButton(R.string.failure_copy) { _, _ ->
            val clipboard = getSystemService(ClipboardManager::class.java)
            // The clipboard gets the whole report, not the shortened text the dialog shows.
            clipboard?.setPrimaryClip(ClipData.newPlainText(getString(title), report))
            forget()
        }
        .setNegativeButton(R.string.failure_close) { _, _ -> forget() }
        .show()
}
