package fr.ixdevel.agentos.protocol

import fr.ixdevel.agentos.protocol.MeshException.Cancelled
import fr.ixdevel.agentos.protocol.MeshException.Closed
import fr.ixdevel.agentos.protocol.MeshException.FrameTooLarge
import fr.ixdevel.agentos.protocol.MeshException.ProtocolViolation
import fr.ixdevel.agentos.protocol.MeshException.Timeout
import fr.ixdevel.agentos.protocol.MeshException.Tls
import fr.ixdevel.agentos.protocol.MeshException.UnexpectedPeer
import fr.ixdevel.agentos.protocol.MeshException.Unreachable
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.cert.X509Certificate
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

/**
 * A mutually authenticated TLS 1.3 connection to a mesh peer.
 *
 * The peer is authenticated by the mesh trust manager
 * ([PinnedTrustManager]) during the handshake, and the result is
 * re-checked here by recomputing the [DeviceId] from the presented
 * certificate.
 *
 * A daemon reader thread queues incoming messages for [receive]; [close]
 * may be called from any thread to break the connection.
 */
class MeshConnection private constructor(
    private val raw: Socket,
    private val tls: SSLSocket,
    val peerId: DeviceId,
    val localId: DeviceId,
    val remoteAddress: MeshAddress,
    private val watchdog: Watchdog,
    private val options: Options
) : Closeable {

    /**
     * Connection parameters: timeouts and the maximum accepted frame size.
     *
     * @param connectTimeoutMillis deadline for the TCP connection and the
     * TLS handshake.
     * @param sendTimeoutMillis deadline after which a blocked send on a
     * stalled connection is broken off: the socket is closed and the
     * send fails with [MeshException.Timeout].
     * @param maxFrameLength maximum size accepted for one frame.
     */
    class Options(
        val connectTimeoutMillis: Long = DEFAULT_CONNECT_TIMEOUT_MILLIS,
        val sendTimeoutMillis: Long = DEFAULT_SEND_TIMEOUT_MILLIS,
        val maxFrameLength: Int = Protocol.MAX_FRAME_LEN
    )

    private sealed class Incoming {
        class Message(val message: MeshMessage) : Incoming()
        /**
         * A factory rather than an exception: the exception is built only when receive() throws
         * it.
         */
        class End(val error: () -> MeshException) : Incoming()
        class Malformed(val reason: String) : Incoming()
    }

    private val output: OutputStream = tls.outputStream
    private val writeLock = Any()
    private val incoming = ArrayBlockingQueue<Incoming>(QUEUE_CAPACITY)
    /**
     * A daemon thread, so a connection that is never closed does not keep the JVM alive.
     */
    private val reader = Thread(::readLoop, "agentos-mesh-reader").apply { isDaemon = true }

    @Volatile
    private var closed = false

    // Once the incoming stream has ended, the reader has finished for good:
    // every further receive() must report a clean close instead of waiting
    // for a frame nobody will ever deliver.
    @Volatile
    private var ended = false

    // A failed send may leave a partial frame behind it: no further frame
    // may be written after it.
    @Volatile
    private var broken = false
    /**
     * Guarded by the monitor of this connection, shared by close() and detachCancellation().
     */
    private var cancelRegistration: Closeable? = null

    /**
     * Sends one message, within [Options.sendTimeoutMillis].
     *
     * On any failure — including a send stalled on a connection that never
     * accepts another byte — the socket is closed, the connection refuses
     * any further send and the failure is rethrown.
     *
     * @throws MeshException.Closed if the connection is already closed,
     * ended or broken by an earlier failed send.
     * @throws MeshException.Timeout on stall.
     * @throws MeshException.Unreachable if the connection was lost
     * mid-send.
     */
    fun send(message: MeshMessage) {
        val frame = Frames.encode(message) // fail on an invalid message before writing
        synchronized(writeLock) {
            // Checked under writeLock, so a send that follows a failed one always sees broken.
            if (closed || broken || ended) {
                throw Closed()
            }
            val guard = watchdog.arm(options.sendTimeoutMillis) { abort() }
            try {
                output.write(frame)
                output.flush()
            } catch (e: IOException) {
                // If the failure became visible thanks to the watchdog, this
                // is a stalled connection; otherwise it is the connection
                // being lost.
                broken = true
                // Closing the raw socket also ends the reader, so receive() reports the end
                // instead of waiting for frames.
                abort()
                // The watchdog closes the socket when the send stalls, so a fired guard means the
                // IOException came from a timeout.
                if (guard.fired) {
                    throw Timeout("the message could not be sent within ${options.sendTimeoutMillis} ms")
                }
                throw Unreachable("the message could not be sent (${describe(e)})", e)
            } finally {
                // A send that finished in time must not be cut off later by the watchdog.
                guard.disarm()
            }
        }
    }

    /**
     * Waits for the next authenticated message, at most [timeoutMillis].
     *
     * In-order delivery, backpressure: the reader thread blocks as soon as
     * it cannot deliver a frame without dropping one — a client lagging
     * behind its sender throttles it through the socket instead of
     * overflowing memory. For the same reason a dropped consumer (never
     * calls [receive] again, never closes) holds one parked daemon thread:
     * close the connection to release the thread.
     *
     * @throws MeshException.Timeout if nothing arrives in time.
     * @throws MeshException.Closed on an orderly close.
     * @throws MeshException.Cancelled if the waiting thread is interrupted.
     * @throws MeshException.Unreachable if the connection was lost.
     * @throws MeshException.FrameTooLarge if the peer sent an oversized frame.
     * @throws MeshException.ProtocolViolation on a corrupted frame or message.
     */
    fun receive(timeoutMillis: Long): MeshMessage {
        if (closed || ended) {
            throw Closed()
        }
        val item = try {
            // A negative timeout becomes 0, so the call only checks the queue and does not wait.
            incoming.poll(timeoutMillis.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Interrupting a receive() call is treated as an order to surrender
            // the connection, not as a status to be awaited afterwards.
            Thread.currentThread().interrupt()
            // Closing also releases a reader blocked in deliver().
            close()
            throw Cancelled("interrupted while waiting for a message")
        } ?: throw Timeout("no message within $timeoutMillis ms")
        return when (item) {
            is Incoming.Message -> item.message
            is Incoming.Malformed -> throw ProtocolViolation(item.reason)
            is Incoming.End -> {
                // The end is reported once: later calls see the connection
                // as closed.
                ended = true
                // The end item has been taken off the queue and is never put back, so only this
                // call sees its real cause; the factory builds a fresh exception on the receiving
                // thread each time.
                throw item.error()
            }
        }
    }

    /**
     * Detaches this connection from the cancel token it was opened with:
     * a later cancellation of that token no longer closes the connection.
     */
    fun detachCancellation() {
        synchronized(this) {
            cancelRegistration?.close()
            cancelRegistration = null
        }
    }

    override fun close() {
        synchronized(this) {
            // close() can be called from any thread and more than once; only the first call does
            // the work.
            if (closed) return
            closed = true
            cancelRegistration?.close()
            cancelRegistration = null
        }
        // Bound even the close_notify attempt: against a vanished peer with
        // a full TCP send window, an unbounded attempt to send it would
        // block the closing thread indefinitely. The socket must be
        // forcibly closed in every case.
        val guard = watchdog.arm(CLOSE_TIMEOUT_MILLIS) { abort() }
        try {
            tls.close() // sends close_notify, then closes the raw socket
        } catch (_: IOException) {
            // best effort; the raw socket is closed forcibly
        } finally {
            guard.disarm()
            // The raw socket is closed even if tls.close() threw or was stopped by the watchdog.
            abort()
        }
    }

    private fun abort() {
        try {
            raw.close()
        } catch (_: IOException) {
        }
    }

    private fun readLoop() {
        // No end is delivered after a local close or an interrupt, because nobody is waiting for
        // it.
        val end = readUntilEnd() ?: return
        deliver(end)
        // Close the socket, so that no blocked send() on this stream can
        // remain stuck once the end was delivered.
        abort()
    }

    /**
     * Reads the incoming stream, delivering each message (or malformed
     * message) as it arrives, until the stream ends or fails.
     *
     * Returns the end to deliver, or `null` when delivery stopped because
     * the connection was closed locally or the reader was interrupted.
     */
    private fun readUntilEnd(): Incoming.End? {
        return try {
            val frames = FrameReader(tls.inputStream, options.maxFrameLength)
            while (true) {
                val payload = frames.read() ?: return Incoming.End { Closed() }
                val item: Incoming = try {
                    Incoming.Message(MessageCodec.decode(payload))
                } catch (e: MalformedMessageException) {
                    Incoming.Malformed(e.message ?: "malformed message")
                }
                // A refused delivery means a local close or an interrupt; the reader then stops
                // without queuing an end.
                if (!deliver(item)) return null
            }
            // The loop only ends through its returns; this gives the try its type.
            @Suppress("UNREACHABLE_CODE") null
        } catch (e: FrameTooLarge) {
            // The peer announced a frame beyond the local limit: the reader
            // stops here and the error travels up to receive().
            Incoming.End { FrameTooLarge(e.length, e.max) }
        } catch (_: TruncatedFrameException) {
            // An incomplete frame is not a clean close: it is therefore
            // reported to the owner as a violation.
            Incoming.End { ProtocolViolation("the connection ended in the middle of a frame") }
        } catch (e: IOException) {
            // The message is computed here, while the caught exception is still in scope.
            val detail = describe(e)
            when {
                // A local close makes the blocked read fail with an IOException, so closure is
                // tested first; otherwise a deliberate close would be reported as a lost
                // connection.
                closed -> Incoming.End { Closed() }
                e is SSLException -> Incoming.End { Tls("the peer ended the TLS session ($detail)") }
                else -> Incoming.End { Unreachable("the connection was lost ($detail)") }
            }
        } catch (e: Throwable) {
            // Anything else thrown while reading must not escape the reader
            // thread: it is reported as a lost connection.
            Incoming.End { Unreachable("the connection failed unexpectedly (${e.javaClass.simpleName})") }
        }
    }

    /**
     * Delivers an item without dropping anything, in order: blocks while
     * the queue is full and the connection is alive. Returns `false` when
     * the connection was closed locally or the reader was interrupted.
     */
    private fun deliver(item: Incoming): Boolean {
        while (true) {
            try {
                // A bounded offer lets the reader notice a local close within DELIVERY_POLL_MILLIS
                // while the queue stays full.
                if (incoming.offer(item, DELIVERY_POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                    return true
                }
                if (closed) {
                    return false
                }
            } catch (e: InterruptedException) {
                // An interrupted reader stops delivering.
                return false
            }
        }
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000L

        /**
         * By default, sending does not block forever on a connection that
         * never accepts another byte.
         */
        const val DEFAULT_SEND_TIMEOUT_MILLIS = 30_000L

        /**
         * At most this many items wait unread before the reader blocks and stops reading the
         * socket.
         */
        private const val QUEUE_CAPACITY = 8

        private const val TLS_1_3 = "TLSv1.3"

        /**
         * Interval at which the reader rechecks closure once the queue is
         * full: a local close thus always lets it finish.
         */
        private const val DELIVERY_POLL_MILLIS = 200L

        /**
         * Time granted to the close_notify exchange before falling back to
         * the forced closure of the socket: close must never be blocked by
         * an unreachable peer.
         */
        private const val CLOSE_TIMEOUT_MILLIS = 2_000L

        /** Opens a mutually authenticated connection to [expectedPeer] at [address]. */
        internal fun connect(
            identity: ClientIdentity,
            address: MeshAddress,
            expectedPeer: DeviceId,
            options: Options,
            watchdog: Watchdog,
            cancel: CancelToken,
            trust: PinnedTrustManager = PinnedTrustManager(expectedPeer)
        ): MeshConnection {
            cancel.throwIfCancelled()
            // One single deadline for the whole sequence (TCP + TLS):
            // a peer must not gain twice the timeout by stalling each step.
            val deadline = System.nanoTime() + options.connectTimeoutMillis * 1_000_000L
            val raw = Socket()
            val registration = cancel.onCancel {
                // A concurrent cancellation aborts the connection in progress.
                closeQuietly(raw)
            }
            try {
                try {
                    raw.tcpNoDelay = true
                    raw.connect(
                        address.toInetSocketAddress(),
                        options.connectTimeoutMillis.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
                    )
                } catch (_: SocketTimeoutException) {
                    throw Timeout("no answer from $address within ${options.connectTimeoutMillis} ms")
                } catch (e: IOException) {
                    // A cancellation closes the raw socket, which makes connect fail with an
                    // IOException; checking the token reports that as a cancellation rather than
                    // an unreachable peer.
                    if (cancel.isCancelled) {
                        throw Cancelled("cancelled while connecting")
                    }
                    throw Unreachable("cannot connect to $address (${describe(e)})", e)
                }

                val sslContext = SSLContext.getInstance(TLS_1_3)
                sslContext.init(
                    arrayOf<KeyManager>(IdentityKeyManager(identity)),
                    arrayOf<TrustManager>(trust),
                    null
                )
                // autoClose = true: closing the TLS layer also closes the
                // raw socket, which thus always belongs to whoever closes
                // the connection.
                val tls = sslContext.socketFactory.createSocket(raw, Protocol.TLS_SERVER_NAME, address.port, true) as SSLSocket
                tls.useClientMode = true
                tls.enabledProtocols = arrayOf(TLS_1_3) // TLS 1.3 only, no downgrade
                tls.sslParameters = tls.sslParameters.apply {
                    // Identification is by certificate (DeviceId),
                    // not by DNS name.
                    endpointIdentificationAlgorithm = null
                    serverNames = listOf(SNIHostName(Protocol.TLS_SERVER_NAME))
                }

                // Bound the TLS handshake: a peer that connects but never
                // speaks must not block the caller past the deadline.
                val remaining = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1)
                val handshakeGuard = watchdog.arm(remaining) { closeQuietly(raw) }
                try {
                    tls.startHandshake()
                } catch (e: IOException) {
                    closeQuietly(raw)
                    // Set by the trust manager when it rejected a certificate during the
                    // handshake.
                    val impostor = trust.unexpected
                    // Order matters: cancellation and a rejected certificate explain why the
                    // handshake broke, so they win over the watchdog having fired.
                    throw when {
                        cancel.isCancelled -> Cancelled("cancelled during the TLS handshake")
                        impostor != null -> UnexpectedPeer(expectedPeer, impostor)
                        handshakeGuard.fired -> Timeout(
                            "the TLS handshake with $address did not finish within " +
                                "${options.connectTimeoutMillis} ms"
                        )
                        e is SSLException ->
                            Tls("the handshake with $address failed (${describe(e)})", e)
                        else ->
                            Unreachable(
                                "the connection to $address was lost during the handshake " +
                                    "(${describe(e)})",
                                e
                            )
                    }
                } finally {
                    handshakeGuard.disarm()
                }

                val session = tls.session
                // Checked again after the handshake, even though only TLS 1.3 is enabled.
                if (session.protocol != TLS_1_3) {
                    closeQuietly(raw)
                    throw Tls("the connection did not negotiate TLS 1.3")
                }
                val peerCertificate = try {
                    // An unverified session makes peerCertificates throw an SSLException, which is
                    // treated like presenting no certificate.
                    session.peerCertificates.firstOrNull() as? X509Certificate
                } catch (_: SSLException) {
                    null
                }
                val peer = peerCertificate?.let {
                    try {
                        // A certificate from which no DeviceId can be derived is rejected in the
                        // same way as a missing one.
                        DeviceId.ofCertificate(it)
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                }
                if (peer == null) {
                    closeQuietly(raw)
                    throw Tls("the peer presented no usable certificate")
                }
                if (peer != expectedPeer) {
                    closeQuietly(raw)
                    throw UnexpectedPeer(expectedPeer, peer)
                }

                val connection = MeshConnection(raw, tls, peer, identity.deviceId, address, watchdog, options)
                // Stored so that close() or detachCancellation() can release the token
                // registration.
                connection.cancelRegistration = registration
                // The reader is started only after every peer check has passed, so nothing is read
                // from an unverified peer.
                connection.reader.start()
                return connection
            } catch (e: Throwable) {
                registration.close()
                closeQuietly(raw)
                throw e
            }
        }

        private fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }

        private fun describe(e: IOException): String {
            // An exception with no message gives only its class name, for example "IOException";
            // otherwise "ConnectException: " followed by the sanitized message.
            val message = e.message?.let { Text.sanitize(it) }.orEmpty()
            return if (message.isEmpty()) e.javaClass.simpleName else "${e.javaClass.simpleName}: $message"
        }
    }
}
