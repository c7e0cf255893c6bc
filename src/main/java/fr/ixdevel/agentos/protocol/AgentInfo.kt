package fr.ixdevel.agentos.protocol

/**
 * An installed agent.
 *
 * @property path Where the agent is installed. May be absent.
 */
data class AgentInfo(
    val id: String,
    val name: String,
    val kind: AgentKind,
    val version: String?,
    val path: String?,
)
