package fr.ixdevel.agentos.protocol

/**
 * Text checks and clean-up shared by the limits the wire enforces.
 */
internal object Text {

    /** Default character bound of [sanitize]. */
    const val SANITIZED_CHARS = 200

    /**
     * The code point of the single ellipsis character that marks a cut made by clean.
     */
    private const val ELLIPSIS = 0x2026

    /** A control character: all of `C0`, `DEL`, and the whole `C1` range `0x80..0x9F`. */
    fun isControl(codePoint: Int): Boolean =
        codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F

    /** True when any UTF-16 code unit is a surrogate with no partner. */
    fun hasLoneSurrogate(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val unit = text[i]
            if (Character.isHighSurrogate(unit)) {
                // High immediately followed by low is one whole character; anything else is not.
                if (i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) {
                    i += 2
                    continue
                } else {
                    return true
                }
            }
            // A low surrogate is reached only when its high did not come first.
            if (Character.isLowSurrogate(unit)) return true
            i++
        }
        return false
    }

    /** The UTF-8 length of a valid UTF-16 string, computed without encoding it. Requires
     *  [hasLoneSurrogate] to be false — a lone surrogate has no UTF-8 sequence of its own. */
    fun utf8Length(text: String): Int {
        var length = 0
        var i = 0
        while (i < text.length) {
            val unit = text[i]
            // Per UTF-16 unit: below 0x80 is 1 byte and below 0x800 is 2. A surrogate pair is one
            // 4-byte character, and the rest of the BMP takes 3. For example, "é" counts 2 and "€"
            // counts 3.
            length += when {
                unit.code < 0x80 -> 1
                unit.code < 0x800 -> 2
                Character.isHighSurrogate(unit) && i + 1 < text.length &&
                    Character.isLowSurrogate(text[i + 1]) -> { i++; 4 } // the low partner completes the pair
                else -> 3
            }
            i++
        }
        return length
    }

    /** Why [text] is not acceptable as a display string, or null when it is. */
    fun displayProblem(what: String, text: String): String? {
        // This check comes first because utf8Length is only correct once no lone surrogate
        // remains.
        if (hasLoneSurrogate(text)) return "the $what is not valid Unicode"
        // The bound is in bytes, not characters: 256 bytes can hold as few as 64 four-byte
        // characters.
        if (utf8Length(text) > Protocol.MAX_TEXT_LEN) return "the $what is longer than ${Protocol.MAX_TEXT_LEN} bytes"
        if (anyCodePoint(text, ::isControl)) return "the $what contains control characters"
        return null
    }

    /** Why [key] is not acceptable as an idempotency key, or null when it is. */
    fun idempotencyKeyProblem(key: String): String? {
        // This follows the order of displayProblem, with an added emptiness check and a bound of
        // 128 bytes instead of 256.
        if (key.isEmpty()) return "the idempotency key is empty"
        if (hasLoneSurrogate(key)) return "the idempotency key is not valid Unicode"
        if (utf8Length(key) > Protocol.MAX_IDEMPOTENCY_KEY_LEN) {
            return "the idempotency key is longer than ${Protocol.MAX_IDEMPOTENCY_KEY_LEN} bytes"
        }
        if (anyCodePoint(key, ::isControl)) return "the idempotency key contains control characters"
        return null
    }

    /**
     * The defensive form of a piece of display metadata: control characters dropped, cut to at
     * most [maxChars] whole characters.
     */
    fun sanitize(text: String, maxChars: Int = SANITIZED_CHARS): String {
        // The capacity is a guess: a kept character takes at most two UTF-16 units.
        val out = StringBuilder(minOf(text.length, maxChars * 2))
        var kept = 0
        var i = 0
        // The loop stops once maxChars characters are kept, so anything after that point is never
        // read.
        while (i < text.length && kept < maxChars) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (isControl(cp)) continue // dropped, not counted: the promise is characters left
            out.appendCodePoint(cp)
            kept++
        }
        return out.toString()
    }

    /**
     * Replaces tabs by spaces, drops every other control character, and cuts to at most
     * [maxChars] whole characters. A cut text ends in the ellipsis sign.
     */
    fun clean(text: String, maxChars: Int): String {
        val kept = ArrayList<Int>(minOf(text.length, maxChars))
        var i = 0
        while (i < text.length) {
            val read = text.codePointAt(i)
            i += Character.charCount(read)
            // A tab becomes a space before the control test, so it survives instead of being
            // dropped.
            val cp = if (read == 0x09) ' '.code else read
            if (isControl(cp)) continue
            // Reaching this point with maxChars already kept means the text is longer than the
            // bound. With maxChars 3, "abcd" gives "ab…", while "abc" is kept whole.
            if (kept.size == maxChars) {
                // The ellipsis sign replaces whatever character stood at that position — it does not add one.
                if (kept.isNotEmpty()) kept.removeAt(kept.size - 1)
                kept.add(ELLIPSIS)
                break
            }
            kept.add(cp)
        }
        val out = StringBuilder(kept.size)
        for (cp in kept) out.appendCodePoint(cp)
        return out.toString()
    }

    /**
     * The walk is by code point, so a surrogate pair reaches the predicate as one value.
     */
    fun anyCodePoint(text: String, predicate: (Int) -> Boolean): Boolean {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (predicate(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }
}
