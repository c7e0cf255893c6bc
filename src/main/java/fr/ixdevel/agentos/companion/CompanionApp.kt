package fr.ixdevel.agentos.companion

import android.app.Application
import android.os.Handler
import android.os.Looper
import fr.ixdevel.agentos.companion.core.AppExecutors
import fr.ixdevel.agentos.companion.core.ClientGateway
import fr.ixdevel.agentos.companion.core.ComputerStore
import fr.ixdevel.agentos.companion.core.ComputersModel
import fr.ixdevel.agentos.companion.core.IdentityModel
import fr.ixdevel.agentos.companion.core.PairingModel
import fr.ixdevel.agentos.companion.core.TaskModel
import fr.ixdevel.agentos.companion.platform.CrashReports
import fr.ixdevel.agentos.companion.platform.KeystoreIdentity
import fr.ixdevel.agentos.companion.platform.ThisDevice
import fr.ixdevel.agentos.protocol.LocalDevice
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The process-wide object graph: the phone's device description, the
 * identity seam, and the models the screens observe.
 */
class CompanionApp : Application() {

    /** This phone on the mesh, described once from the system. */
    val localDevice: LocalDevice by lazy {
        // Lazy, so the system is only queried on first access; the gateway reads it through a
        // lambda, which defers it until the first request builds the clients.
        ThisDevice.describe(this)
    }

    /** The screen's view of the device identity. */
    lateinit var identity: IdentityModel
        private set

    /** The screen's view of the paired computers. */
    lateinit var computers: ComputersModel
        private set

    /** The scan-to-pair flow. */
    lateinit var pairing: PairingModel
        private set

    /** The dispatch screen's task runner. */
    lateinit var tasks: TaskModel
        private set

    override fun onCreate() {
        super.onCreate()

        // Crash reporting is installed before anything else starts.
        CrashReports.install(this)

        // The transport blocks, so all of it happens off the main thread.
        val main = Handler(Looper.getMainLooper())
        // Numbers the worker threads so each gets a distinct name: agentos-work-1, agentos-work-2,
        // and so on.
        val numbers = AtomicInteger()
        val executors = AppExecutors(
            main = Executor { command -> main.post(command) },
            background = Executors.newCachedThreadPool { r ->
                Thread(r, "agentos-work-${numbers.incrementAndGet()}").apply { isDaemon = true }
            },
        )

        // Constructors are cheap: the gateway only loads the identity and
        // builds its clients when the first request is served.
        val gateway = ClientGateway(KeystoreIdentity::loadOrCreate, { localDevice })
        // Order matters: computers must exist before pairing and tasks, which both take it.
        identity = IdentityModel(gateway, executors)
        computers = ComputersModel(ComputerStore(File(filesDir, COMPUTERS_FILE)), gateway, executors)
        pairing = PairingModel(gateway, computers, executors)
        tasks = TaskModel(gateway, computers, executors)
    }

    private companion object {
        /**
         * A relative name, resolved under the app's private filesDir.
         */
        const val COMPUTERS_FILE = "computers.json"
    }
}
