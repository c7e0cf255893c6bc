/*
 * Holds the client's timeouts, backoff cooldowns, frame-size limit and clock, and checks them when
 * constructed, so a bad value fails right away with an IllegalArgumentException.
 */
package fr.ixdevel.agentos.protocol

/**
 * Client limits.
 *
 * Times are milliseconds. The four cooldowns are the backoff policy between attempts on a peer.
 */
class ClientConfig(
    val connectTimeoutMillis: Long = 10_000,
    val helloTimeoutMillis: Long = 10_000,
    val pairingStepTimeoutMillis: Long = 30_000,
    val sendTimeoutMillis: Long = 30_000,
    val answerTimeoutMillis: Long = 10_000,
    val heartbeatTimeoutMillis: Long = 45_000,
    val cancelGraceMillis: Long = 5_000,
    val approvalWaitMillis: Long = 600_000,
    val revokedWaitMillis: Long = 2_000,
    val maxFrameLength: Int = Protocol.MAX_FRAME_LEN,
    val minCooldownMillis: Long = 30_000,
    val maxCooldownMillis: Long = 300_000,
    val verifyCooldownMillis: Long = 60_000,
    val warmCooldownMillis: Long = 10_000,
    val clock: () -> Long = System::currentTimeMillis,
) {
    init {
        // approvalWaitMillis alone may be zero; each of the other eight times listed here must be
        // above zero.
        require(
            connectTimeoutMillis > 0 &&
                helloTimeoutMillis > 0 &&
                pairingStepTimeoutMillis > 0 &&
                sendTimeoutMillis > 0 &&
                answerTimeoutMillis > 0 &&
                heartbeatTimeoutMillis > 0 &&
                cancelGraceMillis > 0 &&
                revokedWaitMillis > 0 &&
                approvalWaitMillis >= 0,
        ) { "time limits must be positive" }
        // The bound is inclusive, so the default of Protocol.MAX_FRAME_LEN passes, while 0 or any
        // larger value throws.
        require(maxFrameLength in 1..Protocol.MAX_FRAME_LEN) {
            "the frame limit is between 1 and ${Protocol.MAX_FRAME_LEN}"
        }
    }
}
