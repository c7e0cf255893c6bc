package fr.ixdevel.agentos.companion

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import fr.ixdevel.agentos.companion.core.Computer
import fr.ixdevel.agentos.companion.core.PairingState
import fr.ixdevel.agentos.stubs.AndroidKeyStoreStandIn
import fr.ixdevel.agentos.stubs.StandInComputer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The set-up the screen tests share: a fresh phone (the keystore stand-in, no key yet), stand-in
 * computers on 127.0.0.1 with ephemeral ports, activities opened through the manifest, and a wait
 * that runs the main looper until what the user would see has arrived.
 */
abstract class AppTest {
    protected val app: CompanionApp get() = RuntimeEnvironment.getApplication() as CompanionApp
    private val computers = ArrayList<StandInComputer>()

    @Before
    fun freshPhone() {
        AndroidKeyStoreStandIn.install()
        // activities get a context of their own, with a display, as on a phone (ScanActivity asks for it)
        System.setProperty(ACTIVITY_CONTEXTS, "true")
    }

    @After
    fun closeAll() {
        computers.forEach(StandInComputer::close)
        AndroidKeyStoreStandIn.uninstall()
        System.clearProperty(ACTIVITY_CONTEXTS)
    }

    /** A started stand-in computer, closed after the test. */
    protected fun computer(name: String, taskDelayMillis: Long = 0): StandInComputer =
        StandInComputer(name, taskDelayMillis).also { computers += it; it.start() }

    /** Pairs [computer] the app's own way (its pairing model), then leaves the pairing idle. */
    protected fun pair(computer: StandInComputer): Computer {
        app.pairing.offer(computer.inviteLink)
        app.pairing.confirm()
        waitFor("pairing with ${computer.name}") { app.pairing.state.value !is PairingState.Pairing }
        val paired = app.pairing.state.value as? PairingState.Paired ?: error("not paired: ${app.pairing.state.value}")
        app.pairing.reset()
        return paired.computer
    }

    /** Opens the activity [intent] names, or else the one the manifest resolves it to, as the system would. */
    protected fun <T : Activity> open(intent: Intent): ActivityController<T> {
        if (intent.component == null) {
            intent.setPackage(app.packageName)
            val info = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "the manifest takes no $intent" }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(type, intent).create()
        // as on a phone, an activity that finishes in onCreate is neither started nor resumed
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller
    }

    /** Opens the launcher activity: the home screen. */
    protected fun <T : Activity> home(): ActivityController<T> =
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

    /** Opens the activity [from] asked for last. */
    protected fun <T : Activity> next(from: Activity): ActivityController<T> =
        open(checkNotNull(shadowOf(from).nextStartedActivity) { "${from.javaClass.simpleName} started nothing" })

    /** Runs the main looper until [condition] holds, failing after [millis]. */
    protected fun waitFor(what: String, millis: Long = 10_000, condition: () -> Boolean) {
        if (!poll(millis, condition)) fail("waited $millis ms for $what")
    }

    private fun poll(millis: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
        }
    }

    /** The text view [id] shows, or "" when it is hidden. */
    protected fun View.text(id: Int): String =
        findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString().orEmpty()

    protected fun Activity.text(id: Int): String = window.decorView.text(id)

    protected fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "nothing listens on $id" }

    /** Waits until view [id] shows a text [expected] (a regular expression) matches whole, and returns it. */
    protected fun Activity.awaitText(id: Int, expected: String): String {
        val pattern = Regex(expected, RegexOption.DOT_MATCHES_ALL)
        if (!poll(10_000) { pattern.matches(text(id)) }) {
            fail("waited for \"$expected\" on ${javaClass.simpleName}; it shows \"${text(id)}\"")
        }
        return text(id)
    }

    private companion object {
        const val ACTIVITY_CONTEXTS = "robolectric.createActivityContexts"
    }
}
