/*
 * Drives the home screen under Robolectric through the helpers inherited from AppTest. It covers
 * the identity line with its retry, the status of a paired computer's row, and the report of a
 * crash from the previous run. Each test sets up its world first (keystore presence, a computer
 * from computer() and pair(), a crash on a thread) and only then opens MainActivity.
 */
package fr.ixdevel.agentos.companion

import android.app.AlertDialog
import android.content.ClipboardManager
import android.view.ViewGroup
import android.widget.TextView
import fr.ixdevel.agentos.companion.platform.CrashReports
import fr.ixdevel.agentos.companion.platform.KeystoreIdentity
import fr.ixdevel.agentos.companion.ui.MainActivity
import fr.ixdevel.agentos.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    @Test
    fun `the home screen shows this phone's identity, after a retry when the keystore was missing`() {
        // With AndroidKeyStoreStandIn uninstalled the identity cannot be loaded. The screen shows
        // the failure text, matched as a pattern with .+ for the reason, and leaves the id line
        // empty.
        AndroidKeyStoreStandIn.uninstall()
        val home = home<MainActivity>().get()
        home.awaitText(R.id.identity, "This phone's identity is unavailable: .+")
        assertEquals("", home.text(R.id.identity_id))

        // The keystore is reinstalled before the retry, so the retry succeeds. The expected id
        // comes from the same keystore the screen now reads, and after success the retry label is
        // empty.
        AndroidKeyStoreStandIn.install()
        home.click(R.id.identity_retry)
        val id = KeystoreIdentity.loadOrCreate().deviceId
        home.awaitText(R.id.identity, "This phone: ${app.localDevice.name}, id ${id.short()}")
        assertEquals(id.grouped(), home.text(R.id.identity_id))
        assertEquals("", home.text(R.id.identity_retry))
        assertEquals("No computer is paired yet.", home.text(R.id.empty))
    }

    @Test
    fun `a paired computer's row is checked on opening and again on Refresh`() {
        val office = computer("Office PC")
        val paired = pair(office)
        val home = home<MainActivity>().get()
        val row = home.findViewById<ViewGroup>(R.id.list).getChildAt(0)
        // Expected texts are regular expressions, so the dot is escaped and any number of
        // milliseconds matches. The row is checked as soon as the screen opens, without any click.
        home.awaitText(R.id.row_status, "Online, answered in \\d+ ms\\.")
        assertEquals("Office PC", row.text(R.id.row_name))
        assertEquals("${paired.deviceId.short()} at 127.0.0.1:${office.port}", row.text(R.id.row_details))
        assertEquals(home.getColor(R.color.status_ok), row.findViewById<TextView>(R.id.row_status).currentTextColor)

        office.close()
        // After the computer is closed, Refresh must first reset the row to Checking… before the
        // failed check turns it to the problem colour.
        home.click(R.id.refresh)
        assertEquals("Checking…", row.text(R.id.row_status))
        home.awaitText(R.id.row_status, "The computer could not be reached\\.")
        assertEquals(home.getColor(R.color.status_problem), row.findViewById<TextView>(R.id.row_status).currentTextColor)
    }

    @Test
    fun `a recorded crash is reported on the next start and Copy puts it on the clipboard`() {
        // An uncaught exception on a thread named doomed. The join ensures the crash is recorded
        // before MainActivity starts.
        Thread({ throw IllegalStateException("the disk is on fire") }, "doomed").apply { start(); join() }
        home<MainActivity>()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("The app stopped last time", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("IllegalStateException: the disk is on fire"))
        // The positive button copies the report. The clipboard is polled because the copy may land
        // after the click, and the report must be gone from CrashReports afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        waitFor("the report on the clipboard") { clipboard.hasPrimaryClip() }
        val clip = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("AgentOS 0.1 (1)\n"))
        assertTrue(clip, clip.contains("Thread: doomed\njava.lang.IllegalStateException: the disk is on fire"))
        assertNull("Copy forgets the report", CrashReports.read(app))
    }
}
