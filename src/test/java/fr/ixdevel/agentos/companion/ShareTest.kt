/*
 * Feeds ShareActivity plain-text ACTION_SEND intents built by shared() and checks where each one
 * lands. An invite is passed on to PairActivity's preview. A web link is cut out of the text and
 * sent to the one paired computer the user picks, whose opened addresses then hold it.
 */
package fr.ixdevel.agentos.companion

import android.content.Intent
import android.widget.RadioButton
import android.widget.RadioGroup
import fr.ixdevel.agentos.companion.ui.PairActivity
import fr.ixdevel.agentos.companion.ui.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest : AppTest() {
    private fun shared(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun `a shared invite opens pairing with its preview`() {
        val office = computer("Office PC")
        // Whitespace around the invite is tolerated. ShareActivity forwards the invite and
        // finishes itself.
        val share = open<ShareActivity>(shared(" ${office.inviteLink}\n")).get()
        assertTrue(share.isFinishing)
        val pair = next<PairActivity>(share).get()
        assertEquals("Office PC", pair.text(R.id.pair_name))
        assertEquals(office.deviceId.grouped(), pair.text(R.id.pair_id_full))
    }

    @Test
    fun `a shared web link opens on the computer picked among two`() {
        val home = computer("Home PC")
        val office = computer("Office PC")
        val homeId = pair(home).deviceId.short()
        val officeId = pair(office).deviceId.short()
        // The link is taken from the sentence without the trailing comma. Both paired computers
        // are offered as radio buttons, each with its short id.
        val share = open<ShareActivity>(shared("Have a look: https://example.org/news?id=7, it's short.")).get()
        assertEquals("https://example.org/news?id=7", share.text(R.id.share_address))
        val radios = share.findViewById<RadioGroup>(R.id.share_computers)
        val choices = (0 until radios.childCount).map { radios.getChildAt(it) as RadioButton }
        assertEquals(listOf("Home PC ($homeId)", "Office PC ($officeId)"), choices.map { it.text.toString() })
        assertEquals("Open on a computer", share.text(R.id.share_confirm))

        // Picking the second choice names it on the confirm button. Only that computer receives
        // the address, and the other's list stays empty.
        choices[1].performClick()
        assertEquals("Open on Office PC", share.text(R.id.share_confirm))
        share.click(R.id.share_confirm)
        share.awaitText(R.id.task_status, "Done")
        assertEquals(listOf("https://example.org/news?id=7"), office.openedAddresses)
        assertEquals(emptyList<String>(), home.openedAddresses)
    }
}
