package fr.ixdevel.agentos.stubs

import fr.ixdevel.agentos.protocol.Base64Url
import fr.ixdevel.agentos.protocol.BatteryInfo
import fr.ixdevel.agentos.protocol.DeviceId
import fr.ixdevel.agentos.protocol.DeviceManifest
import fr.ixdevel.agentos.protocol.DeviceType
import fr.ixdevel.agentos.protocol.DiskInfo
import fr.ixdevel.agentos.protocol.DiskKind
import fr.ixdevel.agentos.protocol.ErrorCode
import fr.ixdevel.agentos.protocol.FrameReader
import fr.ixdevel.agentos.protocol.Frames
import fr.ixdevel.agentos.protocol.HardwareInfo
import fr.ixdevel.agentos.protocol.InviteProof
import fr.ixdevel.agentos.protocol.IpAddress
import fr.ixdevel.agentos.protocol.MalformedMessageException
import fr.ixdevel.agentos.protocol.MeshAddress
import fr.ixdevel.agentos.protocol.MeshMessage
import fr.ixdevel.agentos.protocol.MeshPeer
import fr.ixdevel.agentos.protocol.MessageCodec
import fr.ixdevel.agentos.protocol.NetInterface
import fr.ixdevel.agentos.protocol.OsFamily
import fr.ixdevel.agentos.protocol.OsInfo
import fr.ixdevel.agentos.protocol.PairingException
import fr.ixdevel.agentos.protocol.PairingSecret
import fr.ixdevel.agentos.protocol.Protocol
import fr.ixdevel.agentos.protocol.StrictJson
import fr.ixdevel.agentos.protocol.TaskError
import fr.ixdevel.agentos.protocol.TaskOutcome
import fr.ixdevel.agentos.protocol.TaskStatus
import fr.ixdevel.agentos.protocol.Text
import fr.ixdevel.agentos.protocol.Verification
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.management.ManagementFactory
import java.math.BigInteger
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.net.URLEncoder
import java.nio.file.FileSystems
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.security.auth.x500.X500Principal
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Stands in for **the computer**: the desktop program of the mesh that the phone pairs with and
 * runs actions on, which is not part of this project.
 *
 * A mesh node with its own EC P-256 identity (a self-signed certificate), a TLS 1.3 server that
 * asks for the phone's certificate, and the project's own framing and codec. It opens one pairing
 * session, whose invite link [start] prints and returns; the session stays open until it expires,
 * for any number of phones. A paired phone may ping it, fetch its manifest and run four actions:
 * `system.ping`, `system.info` (this machine's real manifest), `notify.show` (printed on its
 * console) and `browser.open` (the address printed). Everything it prints is kept in [console],
 * the notifications in [notifications] and the addresses in [openedAddresses], for tests.
 *
 * In-process: `StandInComputer().start("127.0.0.1", 0)`, then [close]. As a program: [main].
 *
 * @param name the name it announces.
 * @param taskDelayMillis how long each task waits before it runs; a `task_cancel` within that time
 *   ends it cancelled, with nothing done.
 * @param sessionMillis how long the pairing session stays open after [start].
 * @param clock Unix milliseconds now, as the pairing session sees it.
 */
class StandInComputer(
    val name: String = DEFAULT_NAME,
    private val taskDelayMillis: Long = 0,
    private val sessionMillis: Long = SESSION_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
) : Closeable {
    /** A notification it was asked to show. */
    data class Notification(val title: String, val body: String)

    private val keys: KeyPair = KeyPairGenerator.getInstance("EC").run {
        // The plain JCA choice: under Robolectric the first EC provider is Conscrypt, not SunEC.
        initialize(ECGenParameterSpec("secp256r1"))
        generateKeyPair()
    }

    /** The certificate its TLS server presents. */
    val certificate: X509Certificate = selfSignedCertificate(
        keys,
        X500Principal("CN=AgentOS stand-in computer"),
        BigInteger(63, SecureRandom()).add(BigInteger.ONE),
        Date(System.currentTimeMillis() - DAY_MILLIS),
        Date(System.currentTimeMillis() + 3650 * DAY_MILLIS),
    )

    /** Its id on the mesh: the one the phone pins. */
    val deviceId: DeviceId = DeviceId.ofCertificate(certificate)

    private val random = SecureRandom()
    private val sessionId = Base64Url.encode(ByteArray(16).also(random::nextBytes))
    private val secretBytes = ByteArray(32).also(random::nextBytes)
    private val secret = PairingSecret(secretBytes)

    private val paired: MutableSet<DeviceId> = ConcurrentHashMap.newKeySet()
    private val lines = CopyOnWriteArrayList<String>()
    private val shown = CopyOnWriteArrayList<Notification>()
    private val opened = CopyOnWriteArrayList<String>()
    private val links: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    private var server: SSLServerSocket? = null
    private var acceptor: Thread? = null

    @Volatile
    private var closed = false

    /** Unix seconds at which the pairing session ends; set by [start]. */
    @Volatile
    var expiresAtEpochSeconds: Long = 0
        private set

    /** Where it can be reached; set by [start]. */
    @Volatile
    var addresses: List<MeshAddress> = emptyList()
        private set

    /** The invite link of its pairing session; set by [start]. */
    @Volatile
    var inviteLink: String = ""
        private set

    /** The port it listens on (never 0 once started). */
    val port: Int get() = server?.localPort ?: 0

    /** This computer as the phone's library sees a peer. */
    val peer: MeshPeer get() = MeshPeer(deviceId, addresses)

    /** Every line it printed, in order. */
    val console: List<String> get() = lines

    /** The notifications it was asked to show, in order. */
    val notifications: List<Notification> get() = shown

    /** The addresses it was asked to open, in order. */
    val openedAddresses: List<String> get() = opened

    /** The phones it is paired with. */
    val pairedIds: Set<DeviceId> get() = paired.toSet()

    /**
     * Listens on [host]:[port] (port 0: any free port), opens the pairing session, prints the
     * invite link and returns it.
     */
    @Synchronized
    fun start(host: String = DEFAULT_HOST, port: Int = 0): String {
        check(server == null && !closed) { "this stand-in computer was already started" }
        val context = SSLContext.getInstance(TLS_1_3)
        context.init(arrayOf(ServerKeys(keys.private, certificate)), arrayOf(AnyPhone), null)
        val socket = context.serverSocketFactory
            .createServerSocket(port, BACKLOG, InetAddress.getByName(host)) as SSLServerSocket
        socket.enabledProtocols = arrayOf(TLS_1_3)
        socket.needClientAuth = true
        server = socket
        addresses = reachableAddresses(socket.inetAddress, socket.localPort)
        expiresAtEpochSeconds = Math.floorDiv(clock(), 1000L) + sessionMillis / 1000L
        inviteLink = buildString {
            append("agentos://pair?v=1&id=").append(deviceId.value)
            append("&name=").append(percent(name))
            for (address in addresses) append("&addr=").append(percent(address.toString()))
            append("&session=").append(sessionId)
            append("&secret=").append(Base64Url.encode(secretBytes))
            append("&exp=").append(expiresAtEpochSeconds)
        }
        acceptor = thread(name = "stand-in-computer", isDaemon = true) { accept(socket) }
        say("$name (${deviceId.grouped()}) listens on ${addresses.joinToString(", ")}")
        say("invite link, valid until ${Instant.ofEpochSecond(expiresAtEpochSeconds)}:")
        say(inviteLink)
        return inviteLink
    }

    /** Blocks until [close]. */
    fun awaitClose() {
        acceptor?.join()
    }

    /** Stops listening and ends every open connection. */
    override fun close() {
        closed = true
        server?.close()
        for (link in links) closeQuietly(link)
        links.clear()
    }

    /** This machine as it is now: what `manifest_request` and `system.info` answer with. */
    fun manifest(): DeviceManifest = DeviceManifest(
        deviceId = deviceId,
        name = name,
        deviceType = DeviceType.DESKTOP,
        os = ThisMachine.os(),
        hardware = ThisMachine.hardware(),
        storage = ThisMachine.storage(),
        networkInterfaces = ThisMachine.interfaces(),
        agents = emptyList(),
        actions = ACTIONS,
        agentosVersion = Protocol.LIBRARY_VERSION,
        protocolVersion = Protocol.VERSION,
        collectedAt = Instant.ofEpochMilli(clock()).truncatedTo(ChronoUnit.SECONDS),
    )

    private fun say(line: String) {
        lines += line
        println(line)
    }

    private fun accept(server: SSLServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept() as SSLSocket
            } catch (e: IOException) {
                continue
            }
            links += socket
            // a connection the kernel took while close() ran is not served: this computer is off
            if (closed) { links -= socket; closeQuietly(socket); break }
            thread(name = "stand-in-computer-link", isDaemon = true) { Link(socket).serve() }
        }
    }

    /** One connection with a phone: many messages, until the phone closes or says bye. */
    private inner class Link(private val socket: SSLSocket) {
        private val writeLock = Any()
        private val running = ConcurrentHashMap<UUID, CountDownLatch>()
        private lateinit var phone: DeviceId
        private var phoneName = ""
        private var greeted = false

        // pair_accepted went out; the phone's own pair_accepted completes the pairing
        private var offered = false

        fun serve() {
            try {
                socket.soTimeout = HANDSHAKE_MILLIS
                socket.startHandshake()
                socket.soTimeout = 0
                phone = DeviceId.ofCertificate(socket.session.peerCertificates.first())
                val frames = FrameReader(socket.inputStream, Protocol.MAX_FRAME_LEN)
                while (true) {
                    val payload = frames.read() ?: break
                    val message = try {
                        MessageCodec.decode(payload)
                    } catch (e: MalformedMessageException) {
                        send(MeshMessage.Error(ErrorCode.PROTOCOL_ERROR, e.message ?: "malformed message"))
                        break
                    }
                    if (!handle(message)) break
                }
            } catch (e: Exception) {
                // a phone that vanished, a broken frame or a failed handshake: only this link ends
                if (!closed && greeted) say("lost $phoneName (${e.javaClass.simpleName})")
            } finally {
                links -= socket
                closeQuietly(socket)
            }
        }

        /** Answers one message; false ends the connection. */
        private fun handle(message: MeshMessage): Boolean {
            if (!greeted) {
                if (message is MeshMessage.Hello) return greet(message)
                return refuse(ErrorCode.PROTOCOL_ERROR, "expected hello, got ${message.kind}")
            }
            when (message) {
                is MeshMessage.Ping -> if (isPaired()) send(MeshMessage.Pong(message.nonce))
                is MeshMessage.ManifestRequest -> if (isPaired()) send(MeshMessage.ManifestResponse(manifest()))
                is MeshMessage.PairInviteProof -> checkProof(message)
                is MeshMessage.PairAccepted -> return confirm(message)
                is MeshMessage.PairRejected -> {
                    offered = false
                    say("$phoneName declined the pairing (${Text.sanitize(message.reason)})")
                }
                is MeshMessage.TaskRequest -> if (isPaired()) startTask(message)
                // a task that already ended is not cancelled any more
                is MeshMessage.TaskCancel -> running[message.taskId]?.countDown()
                is MeshMessage.Revoked -> {
                    paired -= phone
                    say("$phoneName unpaired itself (${Text.sanitize(message.reason)})")
                }
                is MeshMessage.Error ->
                    say("$phoneName reported ${message.code.wire}: ${Text.sanitize(message.message)}")
                is MeshMessage.Bye -> return false
                is MeshMessage.PairCodeStart, is MeshMessage.PairCodeReply, is MeshMessage.PairConfirm ->
                    send(MeshMessage.Error(ErrorCode.NOT_SUPPORTED, "pairing by code is not offered: use the invite"))
                else -> return refuse(ErrorCode.PROTOCOL_ERROR, "a phone does not send ${message.kind}")
            }
            return true
        }

        private fun greet(hello: MeshMessage.Hello): Boolean {
            val problem = when {
                hello.deviceId != phone -> "the hello names another device than the certificate"
                hello.protocolVersion != Protocol.VERSION -> "only protocol version ${Protocol.VERSION} is spoken here"
                else -> Text.displayProblem("device name", hello.name)
            }
            if (problem != null) return refuse(ErrorCode.PROTOCOL_ERROR, problem)
            greeted = true
            phoneName = "${hello.name} (${phone.short()})"
            send(
                MeshMessage.Welcome(
                    protocolVersion = Protocol.VERSION,
                    agentosVersion = Protocol.LIBRARY_VERSION,
                    deviceId = deviceId,
                    name = name,
                    deviceType = DeviceType.DESKTOP,
                    paired = phone in paired,
                    listenPort = port,
                ),
            )
            return true
        }

        /** True for a paired phone; any other gets `error peer_not_paired`. */
        private fun isPaired(): Boolean {
            if (phone in paired) return true
            val problem = "this computer is not paired with ${phone.short()}: pair again"
            send(MeshMessage.Error(ErrorCode.PEER_NOT_PAIRED, problem))
            return false
        }

        private fun checkProof(proof: MeshMessage.PairInviteProof) {
            val reason = when {
                proof.sessionId != sessionId -> PairingException.REASON_NO_ACTIVE_SESSION
                // the rule of PairingInvite.isExpired
                Math.floorDiv(clock(), 1000L) >= expiresAtEpochSeconds -> PairingException.REASON_EXPIRED
                !proofHolds(proof.mac) -> PairingException.REASON_WRONG_SECRET
                else -> null
            }
            if (reason != null) {
                say("refused to pair with $phoneName: $reason")
                send(MeshMessage.PairRejected(reason))
                return
            }
            offered = true
            send(MeshMessage.PairAccepted(name, DeviceType.DESKTOP, manifest()))
        }

        private fun proofHolds(mac: String): Boolean {
            val given = Base64Url.decode(mac) ?: return false
            val expected = InviteProof.mac(secret, sessionId, joiner = phone, host = deviceId)
            return MessageDigest.isEqual(given, expected)
        }

        private fun confirm(accepted: MeshMessage.PairAccepted): Boolean {
            if (!offered) return refuse(ErrorCode.PROTOCOL_ERROR, "no pairing was offered to this device")
            if (accepted.manifest != null && accepted.manifest.deviceId != phone) {
                return refuse(ErrorCode.PROTOCOL_ERROR, "the manifest describes another device")
            }
            offered = false
            paired += phone
            say("paired with $phoneName")
            return true
        }

        private fun startTask(request: MeshMessage.TaskRequest) {
            send(MeshMessage.TaskAccepted(request.taskId))
            val cancelled = CountDownLatch(1)
            running[request.taskId] = cancelled
            thread(name = "stand-in-computer-task", isDaemon = true) {
                val result = if (cancelled.await(taskDelayMillis, TimeUnit.MILLISECONDS)) {
                    say("cancelled ${Text.sanitize(request.action)} for $phoneName")
                    MeshMessage.TaskResult(
                        request.taskId, TaskStatus.CANCELLED, null,
                        TaskError(ErrorCode.CANCELLED, "cancelled at the phone's request", false),
                    )
                } else {
                    perform(request)
                }
                running -= request.taskId
                try {
                    send(result)
                } catch (_: IOException) {
                    // the phone left before the result: the task ran all the same
                }
            }
        }

        private fun refuse(code: ErrorCode, problem: String): Boolean {
            send(MeshMessage.Error(code, problem))
            return false
        }

        private fun send(message: MeshMessage) {
            val frame = Frames.encode(message)
            synchronized(writeLock) {
                socket.outputStream.write(frame)
                socket.outputStream.flush()
            }
        }
    }

    /** Runs one task of a paired phone and tells how it ended. */
    private fun perform(request: MeshMessage.TaskRequest): MeshMessage.TaskResult {
        val params = request.params as? JsonObject
        // a parameter is a text that is not blank
        fun text(key: String): String? =
            (params?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

        fun missing(what: String) = refused(request, ErrorCode.INVALID_PARAMS, "${request.action} needs $what")
        val now = Instant.ofEpochMilli(clock()).truncatedTo(ChronoUnit.SECONDS)
        return when (request.action) {
            "system.ping" -> succeeded(request, "pong", NOTHING, "answered", "answered at $now")
            "system.info" -> {
                val manifest = manifest()
                // the output is the manifest as it travels on the wire
                val json = StrictJson.parse(MessageCodec.encode(MeshMessage.ManifestResponse(manifest)))
                val output = (json as JsonObject).getValue("manifest")
                val evidence = "collected at ${manifest.collectedAt}"
                succeeded(request, "system information of $name", output, "collected", evidence)
            }
            "notify.show" -> {
                val title = text("title") ?: return missing("a title")
                val body = text("body") ?: return missing("a body")
                shown += Notification(title, body)
                say("notification: $title: $body")
                succeeded(request, "notification shown", NOTHING, "printed on the console", "shown at $now")
            }
            "browser.open" -> {
                val url = text("url") ?: return missing("a url")
                if (!isWebAddress(url)) {
                    return refused(request, ErrorCode.INVALID_PARAMS, "not an http or https address")
                }
                opened += url
                say("open: $url")
                succeeded(request, "address opened", NOTHING, "printed on the console", "opened at $now")
            }
            else -> {
                val action = Text.sanitize(request.action, 64)
                refused(request, ErrorCode.NOT_SUPPORTED, "$action is not supported here")
            }
        }
    }

    private fun succeeded(
        request: MeshMessage.TaskRequest,
        summary: String,
        output: JsonElement,
        method: String,
        evidence: String,
    ) = MeshMessage.TaskResult(
        request.taskId, TaskStatus.SUCCEEDED,
        TaskOutcome(summary, output, Verification(method, true, listOf(evidence))), null,
    )

    private fun refused(request: MeshMessage.TaskRequest, code: ErrorCode, message: String) =
        MeshMessage.TaskResult(request.taskId, TaskStatus.REJECTED, null, TaskError(code, message, false))

    companion object {
        const val DEFAULT_HOST = "127.0.0.1"
        const val DEFAULT_NAME = "Stand-in computer"

        /** Ten minutes. */
        const val SESSION_MILLIS = 10 * 60 * 1000L

        /** The actions it runs. */
        val ACTIONS = listOf("system.ping", "system.info", "notify.show", "browser.open")

        private const val TLS_1_3 = "TLSv1.3"
        private const val BACKLOG = 16
        private const val HANDSHAKE_MILLIS = 10_000
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000
        private val NOTHING = JsonObject(emptyMap())

        /**
         * Runs it until the process is killed. Arguments: [host] [port] [name], by default
         * 127.0.0.1, 7701 and "Stand-in computer".
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val computer = StandInComputer(name = args.getOrElse(2) { DEFAULT_NAME })
            computer.start(args.getOrElse(0) { DEFAULT_HOST }, args.getOrNull(1)?.toInt() ?: Protocol.DEFAULT_MESH_PORT)
            computer.awaitClose()
        }

        private fun percent(text: String): String = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

        private fun isWebAddress(url: String): Boolean {
            val scheme = url.substringBefore("://", "").lowercase()
            return (scheme == "http" || scheme == "https") && url.substringAfter("://").isNotEmpty() &&
                url.none { it.isWhitespace() || it.isISOControl() }
        }

        /** The addresses a phone can use: the one bound, or every IPv4 address for a wildcard. */
        private fun reachableAddresses(bound: InetAddress, port: Int): List<MeshAddress> {
            val ips = if (!bound.isAnyLocalAddress) {
                listOf(bound)
            } else {
                NetworkInterface.networkInterfaces().toList()
                    .filter { it.isUp }
                    .flatMap { it.inetAddresses().toList() }
                    .filterIsInstance<Inet4Address>()
                    .sortedBy { it.isLoopbackAddress }
            }
            return ips.map { ip ->
                MeshAddress(IpAddress.of(ip.address), port, (ip as? Inet6Address)?.scopeId?.toLong() ?: 0L)
            }
        }

        private fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }
}

/**
 * A certificate for [keys] signed by their own private key (SHA256withECDSA), issued to and by
 * [subject].
 */
internal fun selfSignedCertificate(
    keys: KeyPair,
    subject: X500Principal,
    serial: BigInteger,
    notBefore: Date,
    notAfter: Date,
): X509Certificate {
    val builder = JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, keys.public)
    val signer = JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
}

/** Presents the computer's key and certificate as its TLS server certificate. */
private class ServerKeys(
    private val key: PrivateKey,
    private val certificate: X509Certificate,
) : X509ExtendedKeyManager() {
    private fun aliasFor(keyType: String?): String? =
        if (keyType == null || keyType.startsWith(key.algorithm)) ALIAS else null

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
        aliasFor(keyType)

    override fun chooseEngineServerAlias(
        keyType: String?,
        issuers: Array<out Principal>?,
        engine: SSLEngine?,
    ): String? = aliasFor(keyType)

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
        aliasFor(keyType)?.let { arrayOf(it) }

    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == ALIAS) arrayOf(certificate) else null

    override fun getPrivateKey(alias: String?): PrivateKey? = if (alias == ALIAS) key else null

    /** This side is always the server. */
    override fun chooseClientAlias(
        keyType: Array<out String>?,
        issuers: Array<out Principal>?,
        socket: Socket?,
    ): String? = null

    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null

    private companion object {
        const val ALIAS = "computer"
    }
}

/**
 * Accepts any client certificate: a phone is known by the [DeviceId] its certificate hashes to,
 * read after the handshake, and what it may do depends on the paired list alone.
 */
private object AnyPhone : X509ExtendedTrustManager() {
    private fun accept(chain: Array<out X509Certificate>?) {
        if (chain.isNullOrEmpty()) throw CertificateException("the phone presented no certificate")
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = accept(chain)

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
        accept(chain)

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
        accept(chain)

    /** This side is always the server. */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        throw CertificateException("the computer checks no server")

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
        throw CertificateException("the computer checks no server")

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
        throw CertificateException("the computer checks no server")

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/** What this machine is, read afresh on every call from the JVM and, on Linux, from /proc and /sys. */
private object ThisMachine {
    /** File systems that hold no disk. */
    private val PSEUDO = setOf("tmpfs", "devtmpfs", "ramfs", "squashfs", "proc", "sysfs", "devpts", "cgroup", "cgroup2")

    fun os(): OsInfo {
        val name = System.getProperty("os.name").orEmpty()
        val family = when {
            name.startsWith("Linux", ignoreCase = true) -> OsFamily.LINUX
            name.startsWith("Windows", ignoreCase = true) -> OsFamily.WINDOWS
            name.startsWith("Mac", ignoreCase = true) -> OsFamily.MACOS
            else -> OsFamily.OTHER
        }
        val version = System.getProperty("os.version")?.let(::display)?.ifEmpty { null }
        return OsInfo(
            family = family,
            name = display(name).ifEmpty { "unknown" },
            version = version,
            // on Linux the JVM's os.version is the kernel's
            kernelVersion = version.takeIf { family == OsFamily.LINUX },
            arch = display(System.getProperty("os.arch").orEmpty()).ifEmpty { "unknown" },
        )
    }

    fun hardware(): HardwareInfo {
        val memory = lines("/proc/meminfo")
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        fun kibibytes(key: String) = memory[key]?.substringBefore(' ')?.toULongOrNull()?.times(1024uL)
        val bean = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        return HardwareInfo(
            manufacturer = firstLine("/sys/class/dmi/id/sys_vendor"),
            model = firstLine("/sys/class/dmi/id/product_name"),
            cpuModel = lines("/proc/cpuinfo").firstOrNull { it.substringBefore(':').trim() == "model name" }
                ?.substringAfter(':')?.let(::display)?.ifEmpty { null },
            cpuCoresPhysical = null,
            cpuThreads = Runtime.getRuntime().availableProcessors().toLong(),
            cpuFrequencyMhz = null,
            memoryTotalBytes = kibibytes("MemTotal") ?: bean?.totalMemorySize?.toULong() ?: 0uL,
            memoryAvailableBytes = kibibytes("MemAvailable") ?: bean?.freeMemorySize?.toULong() ?: 0uL,
            gpus = emptyList(),
            battery = battery(),
        )
    }

    /** The first battery of /sys/class/power_supply, if any. */
    private fun battery(): BatteryInfo? {
        val supply = File("/sys/class/power_supply").listFiles()
            ?.firstOrNull { firstLine("$it/type") == "Battery" } ?: return null
        val status = firstLine("$supply/status")
        return BatteryInfo(
            percent = firstLine("$supply/capacity")?.toIntOrNull()?.takeIf { it in 0..100 },
            charging = status?.let { it == "Charging" },
            onAcPower = null,
        )
    }

    /** The mounted file systems that hold a disk, one per device. */
    fun storage(): List<DiskInfo> {
        val devices = HashSet<String>()
        return FileSystems.getDefault().fileStores.mapNotNull { store ->
            try {
                val total = store.totalSpace
                if (total <= 0 || store.type() in PSEUDO || !devices.add(store.name())) return@mapNotNull null
                DiskInfo(
                    name = display(store.name()),
                    // FileStore tells its mount point only in its text: "/home (/dev/sda2)"
                    mountPoint = display(store.toString().removeSuffix(" (${store.name()})")),
                    fileSystem = display(store.type()),
                    kind = DiskKind.UNKNOWN,
                    removable = false,
                    totalBytes = total.toULong(),
                    availableBytes = store.usableSpace.toULong(),
                )
            } catch (e: IOException) {
                null
            } catch (e: SecurityException) {
                null
            }
        }
    }

    fun interfaces(): List<NetInterface> = try {
        NetworkInterface.networkInterfaces().toList().filter { it.isUp }.map { nic ->
            NetInterface(
                name = display(nic.name),
                addresses = nic.inetAddresses().toList().map { IpAddress.of(it.address) },
                isLoopback = nic.isLoopback,
            )
        }
    } catch (e: SocketException) {
        emptyList()
    }

    /** Fit for the protocol's display checks: no control character, at most 256 bytes. */
    private fun display(text: String): String = Text.clean(text, 64).trim()

    private fun lines(path: String): List<String> = try {
        File(path).readLines()
    } catch (e: IOException) {
        emptyList()
    }

    private fun firstLine(path: String): String? = lines(path).firstOrNull()?.let(::display)?.ifEmpty { null }
}
