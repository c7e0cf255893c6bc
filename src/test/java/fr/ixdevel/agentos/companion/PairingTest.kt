/*
 * Walks the pairing path end to end: an invite pasted into PairActivity, and an invite read by the
 * scanner after a first refusal of the camera. The paste test goes from home to PairActivity, then
 * preview, confirm and done, and checks both the phone's new row and that the computer lists the
 * phone's id. The scanner test registers a back camera, builds camera-like pictures of the invite
 * for QrDecoder, and reaches ScanActivity's camera and QrCamera's onCode by reflection to deliver
 * the decoded text.
 */
package fr.ixdevel.agentos.companion

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import fr.ixdevel.agentos.companion.core.QrDecoder
import fr.ixdevel.agentos.companion.platform.KeystoreIdentity
import fr.ixdevel.agentos.companion.platform.QrCamera
import fr.ixdevel.agentos.companion.ui.MainActivity
import fr.ixdevel.agentos.companion.ui.PairActivity
import fr.ixdevel.agentos.companion.ui.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class PairingTest : AppTest() {
    @Test
    fun `a pasted invite is previewed, paired and listed, and a text that is not one is explained`() {
        val office = computer("Office PC")
        val home = home<MainActivity>().get()
        home.click(R.id.add)
        val pair = next<PairActivity>(home).get()
        val link = pair.findViewById<EditText>(R.id.pair_link)
        // A text holding a web link but no invite is refused with an explanation, and no preview
        // is shown.
        link.setText("see you at https://example.org")
        pair.click(R.id.pair_continue)
        assertEquals("This is not a pairing invitation.", pair.text(R.id.pair_error))

        link.setText(office.inviteLink)
        // The GO key on the field acts like Continue. At the preview stage pair_listed stays
        // empty.
        link.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("Office PC", pair.text(R.id.pair_name))
        assertEquals("Device id: ${office.deviceId.short()}", pair.text(R.id.pair_id_short))
        assertEquals("127.0.0.1:${office.port}", pair.text(R.id.pair_addresses))
        assertEquals("", pair.text(R.id.pair_listed))
        pair.click(R.id.pair_confirm)
        pair.awaitText(R.id.pair_done_text, "Paired with Office PC\\.")
        val phone = KeystoreIdentity.loadOrCreate().deviceId
        // Polled, since the computer may record the phone after the done text appears.
        waitFor("the computer to list the phone") { phone in office.pairedIds }

        pair.click(R.id.pair_done_button)
        assertTrue(pair.isFinishing)
        home.awaitText(R.id.row_name, "Office PC")
    }

    @Test
    fun `the scanner explains a refused camera, then a scanned invite reaches the preview`() {
        val office = computer("Office PC")
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", backCamera())
        shadowOf(app).denyPermissions(CAMERA)
        val pair = open<PairActivity>(Intent(app, PairActivity::class.java)).get()

        pair.click(R.id.pair_scan)
        val refused = next<ScanActivity>(pair)
        // The first scan asks for CAMERA only. The test answers DENIED by hand, which brings up
        // the blocked text and a settings button.
        val asked = shadowOf(refused.get()).lastRequestedPermission
        assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
        refused.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(
            "The camera is not allowed. Allow it in the settings, or paste the link instead.",
            refused.get().text(R.id.scan_blocked_text),
        )
        assertEquals("Open settings", refused.get().text(R.id.scan_settings))
        // Paste leaves the scanner. It is torn down so that the second scan starts a fresh
        // ScanActivity.
        refused.get().click(R.id.scan_paste)
        refused.pause().stop().destroy()

        shadowOf(app).grantPermissions(CAMERA)
        pair.click(R.id.pair_scan)
        val scanning = next<ScanActivity>(pair)
        // the camera's pictures, the phone turning a quarter more each time, read as QrCamera reads them
        // (zxing misses a few perfect codes in one position, depending on their content)
        val decoder = QrDecoder()
        // Tries turns 0 to 3 in order and keeps the first picture QrDecoder reads, or null if none
        // is read.
        val reading = (1..4).firstNotNullOfOrNull { decoder.read(qrPicture(office.inviteLink, it - 1), SIDE, SIDE, SIDE, it) }
        // what the camera does with a code it read (QrCamera's onCode, ScanActivity's reading)
        val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanning.get())
        @Suppress("UNCHECKED_CAST")
        val onCode = QrCamera::class.java.getDeclaredField("onCode").apply { isAccessible = true }.get(camera) as (String) -> Unit
        onCode(checkNotNull(reading) { "QrDecoder read nothing" }.text)
        assertTrue(scanning.get().isFinishing)
        scanning.pause().stop().destroy()
        assertEquals("Office PC", pair.text(R.id.pair_name))
        assertEquals("Device id: ${office.deviceId.short()}", pair.text(R.id.pair_id_short))
    }

    /**
     * One back-facing camera offering 640 by 480, both in the general list and for YUV_420_888.
     */
    private fun backCamera(): CameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val size = Size(640, 480)
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(it).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(size).addOutputSize(ImageFormat.YUV_420_888, size).build(),
        )
    }

    /** [text]'s QR code as the camera gives it, turned [quarters] quarter turns: its luminance plane, dark 0, light 255. */
    private fun qrPicture(text: String, quarters: Int): ByteArray {
        // The code is scaled to a SIDE by SIDE matrix, so each matrix cell maps to one pixel.
        val modules = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE)
        return ByteArray(SIDE * SIDE) { i ->
            var x = i % SIDE
            var y = i / SIDE
            // Each quarter turn maps (x, y) to (y, SIDE-1-x). Output pixel 0,0 reads cell 0,479
            // after one turn and cell 479,479 after two.
            repeat(quarters) { x = y.also { y = SIDE - 1 - x } }
            // -1 is the byte 0xFF, which is 255 read unsigned, so set cells come out dark and the
            // rest light.
            if (modules[x, y]) 0 else -1
        }
    }

    private companion object {
        /**
         * Matches the 480-pixel height of backCamera's size and is used for both sides of the
         * picture.
         */
        const val SIDE = 480
    }
}
