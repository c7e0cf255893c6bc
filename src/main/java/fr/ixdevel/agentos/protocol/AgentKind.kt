package fr.ixdevel.agentos.protocol

/** Kind of an installed agent; [wire] is its protocol value. */
enum class AgentKind(override val wire: String) : WireEnum {
    /**
     * These wire strings are protocol values, so renaming a constant must leave them unchanged.
     */
    CODING_AGENT("coding_agent"),
    MODEL_RUNTIME("model_runtime"),
    BROWSER("browser"),
    RUNTIME("runtime"),
    BUILTIN("builtin"),
}
