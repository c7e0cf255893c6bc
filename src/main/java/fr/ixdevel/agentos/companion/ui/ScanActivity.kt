package fr.ixdevel.agentos.companion.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.Button
import android.widget.TextView
import fr.ixdevel.agentos.companion.R
import fr.ixdevel.agentos.companion.core.PairingModel
import fr.ixdevel.agentos.companion.platform.QrCamera
import fr.ixdevel.agentos.companion.platform.ScanTrace

/**
 * The QR scanner: the camera's picture, read until an invitation shows in it.
 *
 * An invitation read is offered to the pairing and the screen closes, back to the pairing screen,
 * which shows its preview. Without a camera to use — none, or the permission refused — the screen
 * says why and offers pasting the link instead.
 */
class ScanActivity : Activity() {

    private lateinit var preview: PreviewView
    private lateinit var hint: TextView
    private lateinit var blocked: View
    private lateinit var blockedText: TextView
    private lateinit var settings: Button

    private lateinit var camera: QrCamera

    /** The camera chosen in onCreate, or null when there is none. */
    private var choice: QrCamera.Choice? = null

    /** The preview's surface, while it exists. */
    private var surface: Surface? = null

    /** Whether this window is in front. */
    private var inFront = false

    /** Set when the camera failed, so leaving keeps the scan trace for the pairing screen to report. */
    private var failed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        fitSystemBars(findViewById(R.id.root))

        preview = findViewById(R.id.scan_preview)
        hint = findViewById(R.id.scan_hint)
        blocked = findViewById(R.id.scan_blocked)
        blockedText = findViewById(R.id.scan_blocked_text)
        settings = findViewById(R.id.scan_settings)

        // The camera's steps go to the scan trace, read after a failure.
        camera = QrCamera(this, onCode = ::read, onFailure = ::cameraFailed, trace = { ScanTrace.step(this, it) })

        findViewById<Button>(R.id.scan_paste).setOnClickListener { finish() }
        settings.setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
            )
        }
        preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surface = holder.surface
                open()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The camera must stop drawing before its surface goes.
                camera.close()
                surface = null
            }
        })

        val chosen = camera.choose()
        choice = chosen
        if (chosen == null) {
            ScanTrace.step(this, "no camera")
            block(R.string.scan_no_camera, offerSettings = false)
            return
        }
        ScanTrace.step(this, "camera ${chosen.describe()}")
        // The surface takes the capture size, which the camera chose among those a preview accepts.
        preview.holder.setFixedSize(chosen.size.width, chosen.size.height)
        // Held sideways, the picture shows its height across.
        if (chosen.shownSideways(displayDegrees())) {
            preview.setProportions(chosen.size.height, chosen.size.width)
        } else {
            preview.setProportions(chosen.size.width, chosen.size.height)
        }

        when {
            allowed() -> Unit
            // Asked only on the first creation; a recreation gets the answer to the question
            // already asked.
            savedInstanceState == null ->
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            else -> block(R.string.scan_permission_denied, offerSettings = true)
        }
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        // Also picks up a permission given meanwhile in the settings.
        open()
    }

    override fun onPause() {
        inFront = false
        camera.close()
        // Leaving for good (an invitation read, paste instead, back) ends the scan trace, so no
        // failure report follows; after a camera failure it stays, for the pairing screen.
        if (isFinishing && !failed) ScanTrace.end(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA) return
        // An empty answer is an interrupted question, not a refusal.
        if (grantResults.isEmpty()) return
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            open()
        } else {
            ScanTrace.step(this, "camera permission refused")
            block(R.string.scan_permission_denied, offerSettings = true)
        }
    }

    /** Opens the camera on the preview once there is a camera, its permission, a surface and the front. */
    private fun open() {
        val chosen = choice ?: return
        val target = surface ?: return
        if (!inFront || !allowed()) return
        blocked.shown = false
        hint.shown = true
        camera.open(chosen, target)
    }

    private fun allowed(): Boolean =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Shows why there is no scanning, with paste instead and, when it can help, the settings. */
    private fun block(message: Int, offerSettings: Boolean) {
        blockedText.showText(getString(message))
        settings.shown = offerSettings
        // No picture to point at: the hint gives way to the reason.
        hint.shown = false
        blocked.shown = true
    }

    private fun read(text: String) {
        // A code can arrive more than once; only the first invitation is taken.
        if (isFinishing) return
        if (!PairingModel.looksLikeInvite(text)) {
            // Not an invitation: say so and keep scanning.
            hint.showText(getString(R.string.scan_not_invite))
            return
        }
        // The pairing screen underneath shows the preview, or why the invitation cannot be used.
        app.pairing.offer(text)
        finish()
    }

    private fun cameraFailed() {
        failed = true
        finish()
    }

    /** How far the display has turned from its natural orientation, in degrees. */
    private fun displayDegrees(): Int {
        val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.rotation ?: Surface.ROTATION_0
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.rotation
        }
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    private companion object {
        const val REQUEST_CAMERA = 1
    }
}
