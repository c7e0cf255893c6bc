package fr.ixdevel.agentos.companion

import android.app.AlertDialog
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import fr.ixdevel.agentos.companion.core.Computer
import fr.ixdevel.agentos.companion.ui.ComputerActivity
import fr.ixdevel.agentos.companion.ui.MainActivity
import fr.ixdevel.agentos.protocol.MeshAddress
import fr.ixdevel.agentos.protocol.Protocol
import fr.ixdevel.agentos.stubs.StandInComputer
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComputerScreenTest : AppTest() {
    /** The screen of [computer], opened the way the home screen opens it. */
    private fun screenOf(computer: Computer) = open<ComputerActivity>(ComputerActivity.intent(app, computer.deviceId)).get()

    /** The home screen, once its first check of the one computer is over, and the screen its row opens. */
    private fun fromHome(): Pair<MainActivity, ComputerActivity> {
        val home = home<MainActivity>().get()
        // The row's first check must be over before the click, so its status is awaited; the \d+
        // takes any measured answer time.
        home.awaitText(R.id.row_status, "Online, answered in \\d+ ms\\.")
        // Child 0 is the one row, as every caller pairs a single computer.
        home.findViewById<ViewGroup>(R.id.list).getChildAt(0).performClick()
        return home to next<ComputerActivity>(home).get()
    }

    private fun ComputerActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun `the computer screen tells who it is and Check pings it`() {
        val office = computer("Office PC")
        val id = pair(office).deviceId
        val (_, screen) = fromHome()
        assertEquals("Office PC", screen.text(R.id.computer_name))
        assertEquals("Address: 127.0.0.1:${office.port}", screen.text(R.id.computer_address))
        assertEquals("Device id: ${id.short()}", screen.text(R.id.computer_id))
        assertEquals(id.grouped(), screen.text(R.id.computer_id_full))

        screen.click(R.id.computer_check)
        // Read right after the click with no wait, so this is the state the screen sets at once,
        // before any answer arrives.
        assertEquals("Checking…", screen.text(R.id.computer_status))
        screen.awaitText(R.id.computer_status, "Online, answered in \\d+ ms\\.")
    }

    @Test
    fun `a ping is followed in the task panel`() {
        val screen = screenOf(pair(computer("Office PC")))
        screen.click(R.id.action_ping)
        assertEquals("Ping on Office PC", screen.text(R.id.task_heading))
        assertEquals("Connecting…", screen.text(R.id.task_status))
        screen.awaitText(R.id.task_status, "Done")
        assertEquals("pong", screen.text(R.id.task_detail))
        assertEquals("Checked by: answered", screen.text(R.id.task_verification))
        // The evidence carries a time, so only its fixed start is matched.
        screen.awaitText(R.id.task_evidence, "answered at .+")

        screen.click(R.id.task_close)
        // Closing the panel hides it, and text gives "" for a hidden view.
        assertEquals("", screen.text(R.id.task_heading))
    }

    @Test
    fun `system info shows the computer's facts line by line`() {
        val screen = screenOf(pair(computer("Office PC")))
        screen.click(R.id.action_info)
        screen.awaitText(R.id.task_status, "Done")
        assertEquals("system information of Office PC", screen.text(R.id.task_detail))
        val lines = screen.text(R.id.task_result).lines()
        assertTrue(lines.toString(), lines.first().startsWith("System: ${System.getProperty("os.name")}"))
        assertTrue(lines.toString(), lines.any { it.matches(Regex("Memory: .+ free of .+")) })
        assertEquals("Version: ${Protocol.LIBRARY_VERSION}", lines.last())
    }

    @Test
    fun `a notification reaches the computer, and one without a title is refused on the phone`() {
        val office = computer("Office PC")
        val screen = screenOf(pair(office))
        // A title of spaces only counts as empty: the phone refuses it and starts no task, which
        // the empty heading proves.
        screen.type(R.id.notify_title, "   ")
        screen.type(R.id.notify_body, "The backup is over.")
        screen.click(R.id.notify_send)
        assertEquals("Type something first.", screen.text(R.id.notify_error))
        assertEquals("", screen.text(R.id.task_heading))

        screen.type(R.id.notify_title, "Backup")
        screen.click(R.id.notify_send)
        assertEquals("", screen.text(R.id.notify_error))
        screen.awaitText(R.id.task_status, "Done")
        assertEquals(listOf(StandInComputer.Notification("Backup", "The backup is over.")), office.notifications)
    }

    @Test
    fun `a typed host opens as https on the computer, and a text that is no address is refused`() {
        val office = computer("Office PC")
        val screen = screenOf(pair(office))
        val address = screen.findViewById<EditText>(R.id.open_address)
        address.setText("the news")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("This is not a web address.", screen.text(R.id.open_error))
        assertEquals("", screen.text(R.id.task_heading))

        address.setText(" example.org/news ")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.org/news", screen.text(R.id.task_subject))
        screen.awaitText(R.id.task_status, "Done")
        assertEquals(listOf("https://example.org/news"), office.openedAddresses)
    }

    @Test
    fun `Ask again after the computer could not be reached, then Cancel the running task`() {
        // The 30-second task delay keeps the ping running long enough to be cancelled.
        val office = computer("Office PC", taskDelayMillis = 30_000)
        val paired = pair(office)
        // the computer is somewhere this phone cannot reach...
        val nowhere = ServerSocket(0).use { MeshAddress.parse("127.0.0.1:${it.localPort}") }
        // The saved computer now holds only a port that was bound and closed at once, so nothing
        // listens there and the ping gets no result.
        app.computers.paired(paired.copy(addresses = listOf(nowhere)))
        val screen = screenOf(paired)
        screen.click(R.id.action_ping)
        screen.awaitText(R.id.task_status, "No result")
        assertEquals("The computer could not be reached.\nYou can ask again.", screen.text(R.id.task_detail))

        // ...then where it is again
        app.computers.paired(paired)
        screen.click(R.id.task_ask_again)
        screen.awaitText(R.id.task_status, "Running…")
        screen.click(R.id.task_cancel)
        assertEquals("Cancelling…", screen.text(R.id.task_status))
        screen.awaitText(R.id.task_status, "Cancelled")
        assertEquals("The action was stopped.", screen.text(R.id.task_detail))
        waitFor("the computer to cancel the ping") { office.console.any { it.startsWith("cancelled system.ping") } }
    }

    @Test
    fun `Forget asks first, then closes the screen and empties the list`() {
        pair(computer("Office PC"))
        val (home, screen) = fromHome()
        screen.click(R.id.forget)
        // Forget only opens a confirmation; nothing is forgotten until its positive button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Forget Office PC?", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the computer screen to close") { screen.isFinishing }
        // The home screen underneath still lives, so it must show the empty text with no rows
        // left.
        assertEquals("This computer is no longer paired.", ShadowToast.getTextOfLatestToast())
        assertEquals("No computer is paired yet.", home.text(R.id.empty))
        assertEquals(0, home.findViewById<ViewGroup>(R.id.list).childCount)
    }
}
