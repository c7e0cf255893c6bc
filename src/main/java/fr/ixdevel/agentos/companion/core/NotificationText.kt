package fr.ixdevel.agentos.companion.core

/**
 * Validates the two text fields of a notification: title and body.
 *
 * Limits are counted in Unicode code points.
 */
object NotificationText {
    /** The body limit, in code points. */
    const val MAX_BODY_CHARS = 1024

    /** The title limit, in code points. */
    const val MAX_TITLE_CHARS = 128

    /** null when acceptable. A title is a single line. */
    fun titleProblem(title: String): InputProblem? = problem(title, MAX_TITLE_CHARS, multiline = false)

    /** null when acceptable. Line breaks and tabs are allowed in a body. */
    fun bodyProblem(body: String): InputProblem? = problem(body, MAX_BODY_CHARS, multiline = true)

    private fun problem(text: String, maxChars: Int, multiline: Boolean): InputProblem? {
        // Tested first, so an all-blank text reports EMPTY, never another problem.
        if (text.isBlank()) return InputProblem.EMPTY
        // Counted in code points: a surrogate pair counts once, so 128 emoji fill a title.
        if (text.codePointCount(0, text.length) > maxChars) return InputProblem.TOO_LONG
        // Control characters, noncharacters and lone surrogates are refused.
        var index = 0
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            index += Character.charCount(codePoint)
            val control = codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F
            val lineBreak =
                codePoint == '\n'.code || codePoint == '\r'.code || codePoint == '\t'.code
            // Only a body may hold line breaks and tabs; in a title they are forbidden.
            val allowed = control && multiline && lineBreak
            // Of the noncharacters, only U+FFFE and U+FFFF are tested.
            val noncharacter = codePoint == 0xFFFE || codePoint == 0xFFFF
            val lone = codePoint in 0xD800..0xDFFF
            if ((control && !allowed) || noncharacter || lone) return InputProblem.FORBIDDEN_CHARACTERS
        }
        return null
    }
}
