package fr.ixdevel.agentos.protocol

import java.io.Closeable
import java.security.SecureRandom
import java.util.UUID

/**
 * pairs with other devices, runs tasks on paired ones, pings them and
 * fetches their manifest.
 *
 * every call opens its own connection, says hello over it and closes it
 * before it returns. a call that waits on the other device is bounded by
 * the timeouts of [ClientConfig]; while a task runs, a silent computer is
 * given up after [ClientConfig.heartbeatTimeoutMillis].
 *
 * the client keeps no trust store: pairing returns what the host
 * confirmed, and every paired call checks the trust state the computer
 * announces in its welcome.
 *
 * [close] stops its watchdog and makes every later call fail fast.
 *
 * @param identity the TLS identity this device connects with.
 * @param device the device name and type this device announces.
 * @param config tuning; see [ClientConfig].
 */
class MeshClient(
    private val identity: ClientIdentity,
    private val device: LocalDevice,
    private val config: ClientConfig = ClientConfig(),
) : Closeable {
    /**
     * shared by every connection this client opens; close stops it for all of them.
     */
    private val watchdog = Watchdog("agentos-mesh-timer")
    // set by close(): every later call fails before its first byte
    @Volatile
    private var closed = false

    /**
     * the source of ping nonces and of the random bits in generated task ids.
     */
    private val random = SecureRandom()
    private val options = MeshConnection.Options(
        config.connectTimeoutMillis,
        config.sendTimeoutMillis,
        config.maxFrameLength,
    )

    /** the device id of this client's identity. */
    val deviceId: DeviceId get() = identity.deviceId

    /**
     * pairs this device with the host that issued [invite] and returns
     * what the host confirmed about itself.
     *
     * connects to the first of [PairingInvite.addresses] that answers
     * with the host id of the invite, says hello, proves possession of
     * the invite secret (`pair_invite_proof`) and reads the host's
     * answer. on `pair_accepted` this device answers with its own
     * `pair_accepted`, carrying [manifest] when given. an answer that
     * breaks the protocol is answered with `pair_rejected`.
     *
     * an invalid invite, an invite without address, an invite issued by
     * this device and a [manifest] that describes another device surface
     * as [PairingException.InvalidInput], an expired invite as
     * [PairingException.Expired]. transport problems surface as
     * [PairingException.Transport], a host that presents another device
     * id on every address as [PairingException.HostAuthenticationFailed];
     * the host's own rejection maps through `PairingException.fromReason`.
     *
     * @throws IllegalStateException after [close].
     */
    fun pair(
        invite: PairingInvite,
        cancel: CancelToken = CancelToken(),
        manifest: DeviceManifest? = null,
    ): PairedPeer {
        // the manifest travels to the host inside pair_accepted, so it has to describe this
        // device's own identity.
        if (manifest != null && manifest.deviceId != identity.deviceId) {
            throw PairingException.InvalidInput("the manifest describes another device")
        }
        // an expired invite is told apart from a corrupted one: the user
        // needs a new code, not a fix
        if (invite.isExpired(config.clock())) throw PairingException.Expired()
        try {
            invite.validate()
        } catch (e: InvalidInviteException) {
            throw PairingException.InvalidInput(e.message ?: "invalid invite")
        }
        if (invite.addresses.isEmpty()) {
            throw PairingException.InvalidInput("the invite carries no address: find the host by its device id first")
        }
        if (invite.hostId == identity.deviceId) {
            throw PairingException.InvalidInput("this invite was issued by this device")
        }
        // the input checks above run before this one, so a bad invite reports InvalidInput even on
        // a closed client.
        check(!closed) { "this MeshClient is closed" }
        val connection = connectToHost(invite, cancel)
        try {
            return joinWithInvite(connection, invite, manifest)
        } catch (e: MeshException) {
            // a transport error after the token fired is reported as the
            // cancellation, like in every other operation
            throw PairingException.Transport(if (cancel.isCancelled && e !is MeshException.Cancelled) cancelled() else e)
        } finally {
            // runs on success too: the connection never outlives the pairing call.
            connection.close()
        }
    }

    /**
     * sends [task] to [peer], follows it until the computer reports a
     * final state, and returns its report.
     *
     * [task] is checked first, so an invalid request fails without a
     * single connection attempt. a task without an id gets a fresh UUID
     * version 7, one without an idempotency key the task id as key; the
     * chosen values are in the report ([TaskReport.taskId],
     * [TaskReport.idempotencyKey]).
     *
     * once the request is written, a lost connection surfaces as
     * [MeshException.TaskLost], which tells whether the computer had
     * accepted the task. the request is never sent again.
     *
     * @throws IllegalStateException after [close].
     */
    fun runTask(
        peer: MeshPeer,
        task: TaskSpec,
        observer: TaskObserver = TaskObserver.NONE,
        cancel: CancelToken = CancelToken(),
    ): TaskReport {
        // the request is built before the closed and cancellation checks in cancellable. an
        // invalid task therefore fails with IllegalArgumentException from checkTask even on a
        // closed client or with a fired token, and without opening a connection.
        val taskId = task.taskId ?: Uuids.newV7(config.clock(), random)
        val request = MeshMessage.TaskRequest(
            taskId = taskId,
            idempotencyKey = task.idempotencyKey ?: taskId.toString(),
            action = task.action, params = task.params,
            instruction = task.instruction, leaseMs = checkTask(task),
        )
        // encodes the whole message once so that an unencodable request fails here instead of
        // after the connection is open.
        checkEncodable(request)
        return cancellable(cancel) {
            val session = openPaired(peer, cancel)
            session.connection.use {
                // from here on the follower answers the token itself, with task_cancel and a grace
                // period.
                session.connection.detachCancellation()
                observer.onConnected(session.connection.remoteAddress, session.computer)
                // a token that fired while the session was opening stops the call before the
                // request is written, so nothing is delivered.
                cancel.throwIfCancelled()
                try {
                    session.connection.send(request)
                } catch (e: MeshException) {
                    // the send itself failed, so the task is reported as never accepted.
                    throw MeshException.TaskLost(
                        false,
                        "lost ${session.name} while sending the request: ${e.message}",
                        e,
                    )
                }
                TaskFollower(
                    session.connection, session.computer, request,
                    task.leaseMillis, observer, cancel,
                ).run()
            }
        }
    }

    /**
     * measures a round trip to [peer]: the time from sending the ping to
     * reading its pong. the conversation gets `bye` as its last message.
     *
     * @throws IllegalStateException after [close].
     */
    fun ping(peer: MeshPeer, cancel: CancelToken = CancelToken()): PingReport {
        check(!closed) { "this MeshClient is closed" }
        cancel.throwIfCancelled()
        return try {
            val session = openPaired(peer, cancel)
            session.connection.use {
                // a random nonce, so only a pong to this very ping matches; a pong carrying any
                // other nonce is refused.
                val nonce = random.nextLong().toULong()
                val started = System.nanoTime()
                session.connection.send(MeshMessage.Ping(nonce))
                val answer = session.connection.receive(config.answerTimeoutMillis)
                // integer division truncates: 1_999_999 ns counts as 1 ms.
                val millis = (System.nanoTime() - started) / NANOS_PER_MILLI
                if (answer != MeshMessage.Pong(nonce)) {
                    throw unexpectedAnswer(session, answer, "pong")
                }
                sayBye(session.connection)
                PingReport(millis, session.connection.remoteAddress, session.computer)
            }
        } catch (e: MeshException) {
            // a transport error after the token fired is reported as the
            // cancellation
            throw if (cancel.isCancelled && e !is MeshException.Cancelled) cancelled() else e
        }
    }

    /**
     * reads the manifest the peer announces. the conversation gets `bye`
     * as its last message.
     *
     * @throws MeshException.ProtocolViolation when the manifest describes
     *   another device than the one presenting the certificate.
     * @throws IllegalStateException after [close].
     */
    fun fetchManifest(peer: MeshPeer, cancel: CancelToken = CancelToken()): DeviceManifest {
        check(!closed) { "this MeshClient is closed" }
        cancel.throwIfCancelled()
        return try {
            val session = openPaired(peer, cancel)
            session.connection.use {
                session.connection.send(MeshMessage.ManifestRequest)
                val answer = session.connection.receive(config.answerTimeoutMillis)
                if (answer !is MeshMessage.ManifestResponse) {
                    throw unexpectedAnswer(session, answer, "manifest_response")
                }
                // the manifest must describe the device whose certificate served it.
                if (answer.manifest.deviceId != session.connection.peerId) {
                    throw MeshException.ProtocolViolation(
                        "the manifest describes another device",
                    )
                }
                sayBye(session.connection)
                answer.manifest
            }
        } catch (e: MeshException) {
            throw if (cancel.isCancelled && e !is MeshException.Cancelled) cancelled() else e
        }
    }

    /**
     * disables the client and stops its watchdog. every later call fails
     * with [IllegalStateException].
     */
    override fun close() {
        closed = true
        watchdog.close()
    }

    private class Session(
        val connection: MeshConnection,
        val computer: PeerHello,
    ) {
        /**
         * a blank announced name falls back to the short device id in messages.
         */
        val name: String get() = computer.name.ifBlank { computer.deviceId.short() }
    }

    // -- connection establishment ---------------------------------------------------------------

    private fun cancelled(): MeshException.Cancelled = MeshException.Cancelled("cancelled")

    // one gate per public operation: fail fast after close() and map any
    // transport error into cancelled() when the token fired
    private inline fun <T> cancellable(cancel: CancelToken, block: () -> T): T {
        check(!closed) { "this MeshClient is closed" }
        cancel.throwIfCancelled()
        try {
            return block()
        } catch (e: MeshException) {
            throw if (cancel.isCancelled && e !is MeshException.Cancelled) cancelled() else e
        }
    }

    /**
     * runs the client side of the hello exchange on a fresh connection:
     * announces this device and checks the answer against the TLS
     * certificate of the peer.
     */
    private fun hello(connection: MeshConnection): PeerHello {
        connection.send(
            MeshMessage.Hello(
                protocolVersion = Protocol.VERSION,
                agentosVersion = Protocol.LIBRARY_VERSION,
                deviceId = identity.deviceId,
                name = device.name,
                deviceType = device.deviceType,
            ),
        )
        val answer = connection.receive(config.helloTimeoutMillis)
        if (answer is MeshMessage.Welcome) {
            val problem = when {
                // only protocol version 1 is accepted in either direction.
                answer.protocolVersion != Protocol.VERSION ->
                    "welcome announces protocol version ${answer.protocolVersion} but this device speaks version ${Protocol.VERSION}"
                // ties the announced id to the TLS certificate, so a peer cannot present one id
                // and claim another.
                answer.deviceId != connection.peerId ->
                    "welcome device id does not match the TLS certificate of the peer"
                answer.listenPort == 0 -> "welcome announces listen port 0"
                else -> Text.displayProblem("device name", answer.name)
                    ?: Text.displayProblem("AgentOS version", answer.agentosVersion)
            }
            if (problem != null) throw MeshException.ProtocolViolation(problem)
            return PeerHello(
                deviceId = answer.deviceId,
                name = answer.name,
                deviceType = answer.deviceType,
                protocolVersion = answer.protocolVersion,
                agentosVersion = answer.agentosVersion,
                paired = answer.paired,
                listenPort = answer.listenPort,
            )
        }
        if (answer is MeshMessage.Error) {
            // the peer's free text is sanitized before it reaches the caller
            throw MeshException.Remote(answer.code, Text.sanitize(answer.message))
        }
        throw MeshException.ProtocolViolation("expected welcome, got ${answer.kind}")
    }

    /**
     * opens a connection to [peer] and says hello, trying its addresses
     * in order until one connects. a cancellation aborts the walk
     * immediately.
     */
    private fun open(peer: MeshPeer, cancel: CancelToken): Session {
        if (peer.addresses.isEmpty()) {
            throw MeshException.Unreachable("no known address for ${peer.deviceId.short()}")
        }
        // a mismatch between the pinned id and the certificate is
        // reported as such even when a later attempt fails for ordinary
        // reasons
        var impostor: MeshException.UnexpectedPeer? = null
        var last: MeshException? = null
        val failures = ArrayList<String>()
        for (address in peer.addresses) {
            cancel.throwIfCancelled()
            val connection: MeshConnection
            try {
                connection = MeshConnection.connect(
                    identity, address, peer.deviceId,
                    options, watchdog, cancel,
                )
            } catch (e: MeshException.Cancelled) {
                // a cancellation aborts the walk instead of being collected as one more failed
                // address.
                throw e
            } catch (e: MeshException) {
                if (e is MeshException.UnexpectedPeer) impostor = e
                failures += "$address: ${e.message}"
                last = e
                continue
            }
            try {
                // a failed hello is not retried on the next address; its error leaves the loop.
                return Session(connection, hello(connection))
            } catch (e: Throwable) {
                // the connection never escapes a failed hello
                connection.close()
                throw e
            }
        }
        impostor?.let { throw it }
        throw MeshException.Unreachable(
            "could not connect to ${peer.deviceId.short()} (${failures.joinToString("; ")})",
            last,
        )
    }

    /**
     * [open], plus the check that the computer still considers this
     * device paired. when it does not, the connection is closed and the
     * call fails with [MeshException.NotPaired]:
     *
     *  * with `revoked == true` when the computer sent a `revoked`
     *    message, either right away or after this device said `bye`;
     *  * with `revoked == false` otherwise.
     */
    private fun openPaired(peer: MeshPeer, cancel: CancelToken): Session {
        val session = open(peer, cancel)
        // a paired session is returned open, and the caller owns its connection. every other path
        // below throws and closes it.
        if (session.computer.paired) return session
        val connection = session.connection
        try {
            var reason = awaitRevoked(connection, config.revokedWaitMillis)
            if (reason == null) {
                // no revocation yet: say bye, then wait a little longer
                // for a late revoked message
                sayBye(connection)
                // a revoked message may only arrive once the computer has seen the bye.
                reason = awaitRevoked(connection, REVOKED_AFTER_BYE_MILLIS)
            }
            throw if (reason != null) {
                MeshException.NotPaired(
                    true,
                    "${session.name} revoked this device${reason.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""}",
                )
            } else {
                MeshException.NotPaired(
                    false, "${session.name} does not consider this device paired; pair again",
                )
            }
        } finally {
            // closes on both NotPaired paths, after any bye and revoked wait.
            connection.close()
        }
    }

    /**
     * waits at most [timeoutMillis] for a `revoked` message: the
     * sanitized reason (may be empty), or null for any other answer and
     * any failure but a cancellation, which propagates.
     */
    private fun awaitRevoked(connection: MeshConnection, timeoutMillis: Long): String? =
        try {
            when (val answer = connection.receive(timeoutMillis)) {
                is MeshMessage.Revoked -> Text.sanitize(answer.reason)
                else -> null
            }
        } catch (e: MeshException) {
            if (e is MeshException.Cancelled) throw e
            // a timeout or a broken connection both mean no revocation arrived.
            null
        }

    /** sends `bye`, ignoring a failure to send it. */
    private fun sayBye(connection: MeshConnection) {
        try {
            connection.send(MeshMessage.Bye)
        } catch (_: MeshException) {
            // the conversation is over either way
        }
    }

    /**
     * turns an answer that is not the expected one into an exception.
     * an `error` becomes a [MeshException.Remote] (code from the wire,
     * message cleaned and bounded), everything else a protocol
     * violation.
     */
    private fun unexpectedAnswer(
        session: Session,
        answer: MeshMessage,
        expected: String,
    ): MeshException = if (answer is MeshMessage.Error) {
        // the message is bounded to MAX_PEER_ERROR_CHARS before it reaches the caller.
        MeshException.Remote(answer.code, Text.clean(answer.message, MAX_PEER_ERROR_CHARS))
    } else {
        MeshException.ProtocolViolation(
            "expected $expected from ${session.name}, got ${answer.kind}",
        )
    }

    // -- pairing --------------------------------------------------------------------------------

    // connects to the first invite address that presents the host id of
    // the invite
    private fun connectToHost(invite: PairingInvite, cancel: CancelToken): MeshConnection {
        var impostor = false
        var last: MeshException? = null
        for (address in invite.addresses) {
            try {
                return MeshConnection.connect(
                    identity, address, invite.hostId,
                    options, watchdog, cancel,
                )
            } catch (e: MeshException.Cancelled) {
                // unlike open, the address loop does not check the token between attempts; a
                // cancellation from connect leaves as a transport failure.
                throw PairingException.Transport(e)
            } catch (e: MeshException) {
                if (e is MeshException.UnexpectedPeer) impostor = true
                last = e
            }
        }
        // a single address that presented another device id is enough to report
        // HostAuthenticationFailed, whatever the other addresses did.
        if (!impostor) {
            throw PairingException.Transport(
                last ?: MeshException.Unreachable("the invite carries no address"),
            )
        }
        throw PairingException.HostAuthenticationFailed()
    }

    private fun joinWithInvite(
        connection: MeshConnection,
        invite: PairingInvite,
        manifest: DeviceManifest?,
    ): PairedPeer {
        hello(connection)
        // the proof covers the session id and both device ids, so it only fits this device pairing
        // with this host in this session.
        val proof = InviteProof.mac(invite.secret, invite.sessionId, identity.deviceId, invite.hostId)
        connection.send(MeshMessage.PairInviteProof(invite.sessionId, Base64Url.encode(proof)))
        when (val answer = connection.receive(config.pairingStepTimeoutMillis)) {
            is MeshMessage.PairAccepted -> {
                Text.displayProblem("device name", answer.name)?.let { throw reject(connection, it) }
                if (answer.manifest != null && answer.manifest.deviceId != connection.peerId) {
                    throw reject(connection, "the manifest describes another device")
                }
                // this device confirms only after the host's name and manifest passed the checks
                // above. a failed check sends pair_rejected instead.
                connection.send(MeshMessage.PairAccepted(device.name, device.deviceType, manifest))
                return PairedPeer(
                    connection.peerId, answer.name, answer.deviceType,
                    answer.manifest, connection.remoteAddress,
                )
            }
            is MeshMessage.PairRejected -> throw PairingException.fromReason(answer.reason)
            is MeshMessage.Error -> throw PairingException.Rejected(
                Text.sanitize("${answer.code.wire}: ${answer.message}"),
            )
            is MeshMessage.Bye -> throw PairingException.ProtocolViolation("the host ended the conversation")
            else -> throw reject(connection, "expected pair_accepted, got ${answer.kind}")
        }
    }

    // tells the host (best effort) that this device gives up on the
    // pairing
    private fun reject(connection: MeshConnection, problem: String): PairingException {
        try {
            connection.send(MeshMessage.PairRejected(PairingException.REASON_PROTOCOL_ERROR))
        } catch (_: MeshException) {
            // the pairing fails either way
        }
        return PairingException.ProtocolViolation(problem)
    }

    // -- task checks ----------------------------------------------------------------------------

    private fun checkTask(task: TaskSpec): ULong {
        require(task.action.isNotEmpty()) { "the action is empty" }
        // a lease of zero or less would give a deadline that has already passed.
        require(task.leaseMillis > 0L) { "the lease must be longer than zero" }
        task.idempotencyKey?.let { key ->
            Text.idempotencyKeyProblem(key)?.let { throw IllegalArgumentException(it) }
        }
        // the lease is known to be positive here, so the conversion keeps its value.
        return task.leaseMillis.toULong()
    }

    private fun checkEncodable(request: MeshMessage.TaskRequest) {
        StrictJson.checkTree(request.params)
        val bytes = StrictJson.write(request.params).toByteArray(Charsets.UTF_8)
        // counts UTF-8 bytes, not characters: a parameter string of 40_000 "é" is 80_000 bytes and
        // is refused.
        require(bytes.size <= Protocol.MAX_TASK_PARAMS_BYTES) { "the parameters are larger than ${Protocol.MAX_TASK_PARAMS_BYTES} bytes" }
        MessageCodec.encode(request)
    }

    // -- task following -------------------------------------------------------------------------

    /**
     * follows one delivered task until its result.
     *
     * the hard limit is the lease plus [ClientConfig.approvalWaitMillis];
     * when it passes, the task is cancelled with `task_cancel` and the
     * call fails with [MeshException.Timeout]. a computer that sends
     * nothing for [ClientConfig.heartbeatTimeoutMillis] counts as lost
     * ([MeshException.TaskLost], which tells whether it had accepted the
     * task). after a cancellation the computer gets
     * [ClientConfig.cancelGraceMillis] to confirm before the call fails
     * with [MeshException.Cancelled].
     */
    private inner class TaskFollower(
        private val connection: MeshConnection,
        private val computer: PeerHello,
        private val request: MeshMessage.TaskRequest,
        leaseMillis: Long,
        private val observer: TaskObserver,
        private val cancel: CancelToken,
    ) {
        private val name: String = computer.name.ifBlank { computer.deviceId.short() }
        /**
         * the hard limit covers the lease plus the wait for approval: a lease of 60_000 ms and an
         * approval wait of 30_000 ms give 90_000 ms. the sum saturates instead of overflowing.
         */
        private val limitMillis = saturatingAdd(leaseMillis, config.approvalWaitMillis)
        private val overallDeadline = deadlineAfter(limitMillis)
        private var silenceDeadline = deadlineAfter(config.heartbeatTimeoutMillis)
        private var cancelDeadline: Long? = null

        private var accepted = false
        private var awaiting = false

        fun run(): TaskReport {
            while (true) {
                val now = System.nanoTime()
                // runs at most once: it sets cancelDeadline, and a later tick skips it.
                if (cancelDeadline == null && cancel.isCancelled) requestCancellation()
                cancelDeadline?.let { deadline ->
                    if (now - deadline >= 0) {
                        // no task_cancel here: one was already sent when
                        // the token fired
                        sayBye(connection)
                        throw MeshException.Cancelled(
                            "cancelled; $name did not confirm within ${config.cancelGraceMillis} ms " +
                                "(the task may still be running there)",
                        )
                    }
                }
                // deadlines are compared by difference, not with <, so a wrap of System.nanoTime
                // still orders them correctly. the cancel deadline is checked first, so when the
                // grace and the hard limit pass together, the call reports the cancellation, not
                // the timeout.
                if (now - overallDeadline >= 0) break
                if (now - silenceDeadline >= 0) {
                    throw lost("$name sent nothing for ${config.heartbeatTimeoutMillis} ms", null)
                }
                val cancelLeft = cancelDeadline?.let { it - now } ?: Long.MAX_VALUE
                val next = minOf(overallDeadline - now, silenceDeadline - now, cancelLeft)
                // next is in nanoseconds and is turned into a wait of 1 to POLL_MILLIS ms.
                // 2_500_000 ns gives 2 ms, 300_000 ns gives 0 and is raised to 1 ms so the wait
                // never becomes zero, and 5 s is cut to 100 ms so a fired token is noticed within
                // one tick.
                val waitMillis = maxOf(next / NANOS_PER_MILLI, 1L).coerceAtMost(POLL_MILLIS)
                val message = try {
                    connection.receive(waitMillis)
                } catch (_: MeshException.Timeout) {
                    // a poll timeout just goes round the loop again
                    continue
                } catch (e: MeshException.Cancelled) {
                    throw e
                } catch (e: MeshException.ProtocolViolation) {
                    throw brokeProtocol("$name broke the protocol: ${e.detail}")
                } catch (e: MeshException.FrameTooLarge) {
                    throw brokeProtocol("$name broke the protocol: ${e.message}")
                } catch (e: MeshException) {
                    // the connection is gone
                    throw lost("lost the connection to $name (${e.message})", e)
                }
                // any message resets the silence timer, a progress line as well as a repeated
                // task_accepted.
                silenceDeadline = deadlineAfter(config.heartbeatTimeoutMillis)
                handle(message)?.let { return it }
            }
            // hard limit: ask the computer to cancel, then end the
            // conversation
            try {
                // a failed send is ignored: the call fails with Timeout either way.
                connection.send(MeshMessage.TaskCancel(request.taskId))
            } catch (_: MeshException) {
            }
            sayBye(connection)
            throw MeshException.Timeout("no result from $name within $limitMillis ms")
        }

        // asks the computer to cancel and gives it cancelGraceMillis to
        // confirm
        private fun requestCancellation() {
            try {
                connection.send(MeshMessage.TaskCancel(request.taskId))
            } catch (e: MeshException) {
                // a connection lost while asking to cancel still surfaces as the cancellation, not
                // as TaskLost.
                throw MeshException.Cancelled(
                    "cancelled; the connection to $name was lost (${e.message})",
                )
            }
            cancelDeadline = deadlineAfter(config.cancelGraceMillis)
        }

        // the report on a valid final result, null while the task goes on
        private fun handle(message: MeshMessage): TaskReport? = when (message) {
            is MeshMessage.TaskAccepted -> {
                if (message.taskId != request.taskId) {
                    throw brokeProtocol("$name sent a message about another task")
                }
                // a repeated task_accepted is accepted silently; the observer hears about it once.
                if (!accepted) {
                    accepted = true
                    observer.onAccepted()
                }
                null
            }
            is MeshMessage.TaskProgress -> {
                if (message.taskId != request.taskId) {
                    throw brokeProtocol("$name sent a message about another task")
                }
                if (message.status == TaskStatus.AWAITING_APPROVAL) {
                    // reported once, and only before acceptance
                    if (!accepted && !awaiting) {
                        awaiting = true
                        observer.onAwaitingApproval(Text.clean(message.message, MAX_PROGRESS_LINE_CHARS))
                    }
                } else if (message.message.isNotEmpty()) {
                    observer.onProgress(Text.clean(message.message, MAX_PROGRESS_LINE_CHARS))
                }
                null
            }
            is MeshMessage.TaskResult -> {
                resultProblem(request.taskId, message)?.let {
                    throw brokeProtocol("invalid result from $name: $it")
                }
                // bye is sent only after the result passed resultProblem.
                sayBye(connection)
                TaskReport(
                    taskId = request.taskId,
                    idempotencyKey = request.idempotencyKey,
                    status = message.status,
                    outcome = message.outcome,
                    // only the free text of the error is cleaned
                    error = message.error?.let { it.copy(message = Text.clean(it.message, MAX_PEER_ERROR_CHARS)) },
                    address = connection.remoteAddress,
                    computer = computer,
                )
            }
            is MeshMessage.Error -> {
                val detail = Text.clean(message.message, MAX_PEER_ERROR_CHARS)
                // a peer that drops the pairing mid-task yields NotPaired with revoked false,
                // since no revoked message was seen.
                throw if (message.code == ErrorCode.PEER_NOT_PAIRED) {
                    MeshException.NotPaired(false, "$name does not consider this device paired any more ($detail)")
                } else {
                    MeshException.Remote(message.code, detail)
                }
            }
            // bye ends the conversation, not the task: an orderly close
            // before the result is still lost
            is MeshMessage.Bye -> throw lost("$name ended the conversation", null)
            else -> throw brokeProtocol("unexpected ${message.kind} from $name")
        }

        // after a cancellation, any loss counts as the cancellation
        private fun lost(what: String, cause: MeshException?): MeshException {
            // once task_cancel went out, a timeout, a bye or a broken connection all surface as
            // Cancelled, never as TaskLost.
            if (cancelDeadline != null) return MeshException.Cancelled("cancelled; $what")
            val consequence = if (accepted) {
                "after it accepted the task: the task may still be running there, and it is not sent again"
            } else {
                "before it accepted the task: nothing ran there"
            }
            return MeshException.TaskLost(accepted, "$what $consequence", cause)
        }

        // ends the conversation before the violation is thrown
        private fun brokeProtocol(problem: String): MeshException {
            sayBye(connection)
            return MeshException.ProtocolViolation(problem)
        }
    }

    companion object {
        // longest error text taken from a peer
        const val MAX_PEER_ERROR_CHARS: Int = 2_000

        // narrow bound for strings landing on a progress line
        const val MAX_PROGRESS_LINE_CHARS: Int = 500

        // how long openPaired waits for a late revoked message after its bye
        private const val REVOKED_AFTER_BYE_MILLIS: Long = 1_000

        // tick of a task follower: worst-case detection of local timer
        // events and cancellations
        private const val POLL_MILLIS: Long = 100

        private const val NANOS_PER_MILLI: Long = 1_000_000

        // caps the delay so that the deadline in nanoseconds cannot
        // overflow: an effectively infinite timeout must not become an
        // already expired one
        private fun deadlineAfter(millis: Long): Long =
            System.nanoTime() + minOf(millis, 2_305_843_009_213L) * NANOS_PER_MILLI

        /**
         * a = Long.MAX_VALUE - 10 and b = 20 give Long.MAX_VALUE rather than a negative limit.
         */
        private fun saturatingAdd(a: Long, b: Long): Long =
            if (a <= Long.MAX_VALUE - b) a + b else Long.MAX_VALUE

        /**
         * checks a [MeshMessage.TaskResult] against the delivered task:
         *
         *  * the task id has to match and the status has to be final;
         *  * a success needs a passing verification and no error;
         *  * any other final status needs an error and must not carry a
         *    passing verification.
         *
         * null when the result is acceptable, the problem otherwise.
         */
        fun resultProblem(expected: UUID, result: MeshMessage.TaskResult): String? {
            if (result.taskId != expected) {
                return "it is about another task"
            }
            if (!result.status.isFinal) {
                return "its status ${result.status.wire} is not final"
            }
            // a missing outcome or missing verification counts as not passed. a failed status with
            // no outcome and an error is accepted.
            val passed = result.outcome?.verification?.passed == true
            if (result.status == TaskStatus.SUCCEEDED) {
                if (!passed) return "it reports success without a passing verification"
                if (result.error != null) return "it reports success together with an error"
            } else {
                if (passed) return "it reports ${result.status.wire} with a passing verification"
                if (result.error == null) return "it reports ${result.status.wire} without an error"
            }
            return null
        }
    }
}
