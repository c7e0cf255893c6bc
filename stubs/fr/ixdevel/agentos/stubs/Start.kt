package fr.ixdevel.agentos.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.ixdevel.agentos.companion.CompanionApp
import fr.ixdevel.agentos.companion.core.IdentityState
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Stands in for **the start of the app on a phone**: under Robolectric, with the Android Keystore
 * stand-in installed, it launches the app's launcher activity through the manifest as the phone's
 * launcher would, waits for the identity, then shows the home screen: its visible texts on the
 * console and a picture of it in `target/home.png`.
 *
 * Run by `mvn test -Dtest=Start`; a plain `mvn test` skips it, its name not ending in Test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = checkNotNull(context.packageManager.resolveActivity(launch, 0)) {
            "the manifest names no launcher activity"
        }.activityInfo
        launch.setClassName(launcher.packageName, launcher.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("launched ${launcher.name}")

        // the identity loads on a background thread and is published on the main one
        val app = activity.application as CompanionApp
        val deadline = System.currentTimeMillis() + WAIT_MILLIS
        while (app.identity.state.value == IdentityState.Loading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("identity: ${app.identity.state.value}")

        val screen = activity.window.decorView
        println("home screen:")
        visibleTexts(screen).forEach { println("  $it") }
        picture(screen, File("target", "home.png"))
    }

    /** The texts shown on [view] and inside it, in drawing order. */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun picture(view: View, file: File) {
        try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture of the home screen (${view.width}x${view.height}): $file")
        } catch (e: Throwable) {
            // without native graphics there are no pixels to write
            println("no picture: native graphics did not draw here (${e.javaClass.simpleName}: ${e.message})")
        }
    }

    private companion object {
        /** How long the identity may take to load. */
        const val WAIT_MILLIS = 5_000L
    }
}
