package fr.ixdevel.agentos.protocol

import java.util.UUID
import kotlinx.serialization.json.JsonElement

/**
 * The mesh-message vocabulary: one subclass per wire `kind`, listed in [KINDS].
 */
sealed class MeshMessage {
  /** The emitter's identity and capability declaration. */
  data class Hello(
    val protocolVersion: Long,
    val agentosVersion: String,
    val deviceId: DeviceId,
    val name: String,
    val deviceType: DeviceType,
    /** Advertised listen port, if any. */
    val listenPort: Int? = null,
  ) : MeshMessage() {
    /**
     * listenPort defaults to null, so a Hello built without a port advertises none.
     */
    override val kind: String get() = "hello"
  }

  /** The responder's identity; `paired` reflects trust at the responder. */
  data class Welcome(
    val protocolVersion: Long,
    val agentosVersion: String,
    val deviceId: DeviceId,
    val name: String,
    val deviceType: DeviceType,
    val paired: Boolean,
    val listenPort: Int? = null,
  ) : MeshMessage() {
    override val kind: String get() = "welcome"
  }

  /** Heartbeat / liveness probe carrying an unsigned 64-bit nonce. */
  data class Ping(val nonce: ULong) : MeshMessage() {
    /**
     * The nonce uses the full unsigned 64-bit range, so values above Long.MAX_VALUE are valid.
     */
    override val kind: String get() = "ping"
  }

  /** Answer to a [Ping]. */
  data class Pong(val nonce: ULong) : MeshMessage() {
    override val kind: String get() = "pong"
  }

  /** Opens the code-pairing exchange with the sender's SPAKE2 message. */
  data class PairCodeStart(val spake: String) : MeshMessage() {
    override val kind: String get() = "pair_code_start"
  }

  /** Answers a [PairCodeStart] with the other side's SPAKE2 message. */
  data class PairCodeReply(val spake: String) : MeshMessage() {
    override val kind: String get() = "pair_code_reply"
  }

  /** Key-confirmation MAC of the pairing exchange. */
  data class PairConfirm(val mac: String) : MeshMessage() {
    override val kind: String get() = "pair_confirm"
  }

  /** Proof of an invite for a pairing session. */
  data class PairInviteProof(val sessionId: String, val mac: String) : MeshMessage() {
    override val kind: String get() = "pair_invite_proof"

    // Both fields are bearer secrets, so they never show up in logs.
    override fun toString(): String = "PairInviteProof(sessionId=<redacted>, mac=<redacted>)"
  }

  /** Pairing refused, with the reason. */
  data class PairRejected(val reason: String) : MeshMessage() {
    override val kind: String get() = "pair_rejected"
  }

  /** Pairing accepted: the responder's name, type and, optionally, its own [DeviceManifest]. */
  data class PairAccepted(
    val name: String,
    val deviceType: DeviceType,
    val manifest: DeviceManifest?,
  ) : MeshMessage() {
    /**
     * A null manifest means the responder sent none. The peer can still ask for one with
     * ManifestRequest.
     */
    override val kind: String get() = "pair_accepted"
  }

  /** Asks the peer for its [DeviceManifest]. */
  data object ManifestRequest : MeshMessage() {
    /**
     * As a data object, it has one instance, and its toString prints just the name.
     */
    override val kind: String get() = "manifest_request"
  }

  /** The peer's manifest, answering a [ManifestRequest]. */
  data class ManifestResponse(val manifest: DeviceManifest) : MeshMessage() {
    override val kind: String get() = "manifest_response"
  }

  /** Delegates a task to the paired peer. */
  data class TaskRequest(
    val taskId: UUID,
    val idempotencyKey: String,
    val action: String,
    val params: JsonElement,
    val instruction: String?,
    val leaseMs: ULong,
  ) : MeshMessage() {
    /**
     * leaseMs is unsigned, so a lease can never be negative; zero is still representable.
     */
    override val kind: String get() = "task_request"
  }

  /** The executor accepted the task. */
  data class TaskAccepted(val taskId: UUID) : MeshMessage() {
    override val kind: String get() = "task_accepted"
  }

  /** Non-terminal progress of a task. */
  data class TaskProgress(val taskId: UUID, val message: String, val status: TaskStatus?) : MeshMessage() {
    override val kind: String get() = "task_progress"
  }

  /** The terminal outcome of a task. */
  data class TaskResult(
    val taskId: UUID,
    val status: TaskStatus,
    val outcome: TaskOutcome?,
    val error: TaskError?,
  ) : MeshMessage() {
    /**
     * Both outcome and error are nullable, and this type does not require either one to be set.
     */
    override val kind: String get() = "task_result"
  }

  /** Cancels a task. */
  data class TaskCancel(val taskId: UUID) : MeshMessage() {
    override val kind: String get() = "task_cancel"
  }

  /**
   * Revocation notice sent to a paired device.
   *
   * @property reason revoker-chosen short reason.
   */
  data class Revoked(val reason: String) : MeshMessage() {
    override val kind: String get() = "revoked"
  }

  /** Reports a protocol error to the peer. */
  data class Error(val code: ErrorCode, val message: String) : MeshMessage() {
    override val kind: String get() = "error"
  }

  /** Graceful detach. */
  data object Bye : MeshMessage() { override val kind: String get() = "bye" }

  /**
   * The wire discriminator for each subclass. Every override returns a fixed literal that must
   * also appear in KINDS, and these strings must stay unchanged or peers will not recognise the
   * message.
   */
  abstract val kind: String

  /**
   * KINDS is kept by hand and nothing links it to the subclasses. A new message type needs both a
   * kind override and an entry here.
   */
  companion object {
    /** The closed `kind` registry. */
    val KINDS: List<String> = listOf(
      "hello", "welcome", "ping", "pong",
      "manifest_request", "manifest_response",
      "pair_code_start", "pair_code_reply", "pair_confirm", "pair_invite_proof", "pair_accepted", "pair_rejected",
      "task_request", "task_accepted", "task_progress", "task_result", "task_cancel", "revoked",
      "error", "bye",
    )
  }
}
