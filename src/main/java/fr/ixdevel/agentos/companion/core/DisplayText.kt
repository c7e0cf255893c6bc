package fr.ixdevel.agentos.companion.core

/**
 * Text received from a remote computer, made safe to draw on its own line.
 *
 * This removes every character that could change how the line is laid out or read:
 * line breaks and tabs (turned into spaces), the other control characters, and
 * left-to-right or right-to-left marks (which would let "reversedfdp.exe" be displayed
 * as "exe.pdf").
 */
object DisplayText {
    private const val ELLIPSIS = 0x2026
    private const val REPLACEMENT = 0xFFFD

    /** Reported names are short labels. */
    const val MAX_DEVICE_NAME_CHARS = 64

    /**
     * @param maxChars clamp length in characters. A clamped string ends with '…' and is
     *   exactly `maxChars` long. Must be > 0.
     */
    fun clean(text: String, maxChars: Int = 500): String {
        require(maxChars > 0) { "at least one character is kept" }
        // Capacity is only a size hint; the one spare char leaves room for the ellipsis.
        val out = StringBuilder(text.length.coerceAtMost(maxChars + 1))
        var kept = 0
        var index = 0
        while (index < text.length) {
            var codePoint = Character.codePointAt(text, index)
            index += Character.charCount(codePoint)
            // Breaks become spaces before the control test, so words on separate lines stay apart.
            if (codePoint == '\n'.code || codePoint == '\r'.code || codePoint == '\t'.code) {
                codePoint = ' '.code
            }
            // Dropped characters do not count toward maxChars.
            if (codePoint.isControl() || codePoint.isDirectional()) continue
            // A lone surrogate is not valid text: it becomes the replacement character.
            if (codePoint in 0xD800..0xDFFF) codePoint = REPLACEMENT
            // Clipping starts only when one more code point is waiting: with maxChars 3, "abc"
            // stays as it is and "abcd" becomes "ab…".
            if (kept == maxChars) {
                // Drop whole code points, never bare surrogates.
                out.setLength(out.offsetByCodePoints(out.length, -1))
                out.appendCodePoint(ELLIPSIS)
                break
            }
            out.appendCodePoint(codePoint)
            kept++
        }
        return out.toString()
    }

    /** A name a person can read and that never widens or mirrors its row. */
    fun deviceName(raw: String?, fallback: String): String =
        clean(raw ?: "", MAX_DEVICE_NAME_CHARS).trim().ifEmpty { fallback }

    /**
     * Covers C0, DEL and C1; line breaks and tabs have already been turned into spaces.
     */
    private fun Int.isControl(): Boolean = this in 0x00..0x1F || this in 0x7F..0x9F

    /** Bidirectional marks and embeddings, written as their code points so no character
     *  of this file can change its own rendering. */
    private fun Int.isDirectional(): Boolean =
        this == 0x061C || this == 0x200E || this == 0x200F ||
            this in 0x202A..0x202E || this in 0x2066..0x2069
}
