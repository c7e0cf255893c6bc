package fr.ixdevel.agentos.protocol

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What an app requests: an action with its parameters, an optional natural-language
 * instruction, an optional idempotency key, and a lease.
 */
public class TaskSpec(
    public val action: String,
    public val params: JsonElement = JsonObject(emptyMap()),
    public val instruction: String? = null,
    /** Lease duration, in milliseconds. */
    public val leaseMillis: Long = 600_000,
    /** Supplied by the caller to deduplicate retries (independent of the [taskId]). */
    public val idempotencyKey: String? = null,
    public val taskId: UUID? = null,
)
