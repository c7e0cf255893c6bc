package fr.ixdevel.agentos.companion.core

/** Why text was refused. */
enum class InputProblem {
    /** Nothing but blanks. */
    EMPTY,
    /** It cannot fit in the bounded text field. */
    TOO_LONG,
    /** A control character, a noncharacter or a lone surrogate. */
    FORBIDDEN_CHARACTERS,
    /** Not a web address. */
    NOT_A_WEB_ADDRESS,
}
