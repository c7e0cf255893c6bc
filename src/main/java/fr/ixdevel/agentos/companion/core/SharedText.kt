package fr.ixdevel.agentos.companion.core

/**
 * Finds the web address inside shared text.
 *
 * The frontier stays modest: the address is one single token from its scheme, and what follows it is prose.
 */
object SharedText {

    /**
     * The first web address in the [text], or null when there is none that [WebAddress] accepts.
     *
     * A candidate that [WebAddress] rejects makes the search go on further in the text. Only a scheme starting
     * before [SEARCHED_CHARS] is considered.
     */
    fun webAddress(text: String): String? {
        val window = text.take(SEARCHED_CHARS + SCHEME_CHARS)
        var from = 0
        while (true) {
            val start = nextScheme(window, from) ?: return null
            // Schemes are found in increasing order, so once one starts at or past the limit, none
            // after it can qualify.
            if (start >= SEARCHED_CHARS) return null
            // One char of look-ahead beyond any acceptable length, to solve the one case WebAddress accepts precisely there: precisely the maximum.
            val limit = minOf(text.length, start + LONGEST_ADDRESS + 1)
            var end = start
            // The scan reads the full text, not the window, so an address that begins near the
            // limit is not cut short.
            while (end < limit && !text[end].endsAddress()) end++
            val candidate = trimPunctuation(text.substring(start, end))
            if (WebAddress.problem(candidate) == null) return candidate
            // Resuming one char later never finds the same scheme again, so the loop always moves
            // forward and ends.
            from = start + 1
        }
    }

    /** Index of the earliest of "http://" or "https://" (any case) from [from], or null. */
    private fun nextScheme(text: String, from: Int): Int? =
        listOf(
            text.indexOf("http://", from, ignoreCase = true),
            text.indexOf("https://", from, ignoreCase = true),
        ).filter { it >= 0 }.minOrNull()

    /** An address ends where the prose begins: whitespace of every kind, and the fences that routinely frame one. */
    private fun Char.endsAddress(): Boolean =
        isWhitespace() || Character.isSpaceChar(this) || isISOControl() || this == '<' || this == '>' || this == '"'

    /** Punctuation a sentence glues to the end of an address without belonging to it. */
    private const val TRAILING = ".,;:!?'’”»"
    private const val OPENING = "([{"
    private const val CLOSING = ")]}"

    /**
     * Takes back, at the end, only what the sentence added: one closing fence more than it opened, or punctuation.
     *
     * Brackets that are balanced inside the address are kept.
     */
    private fun trimPunctuation(address: String): String {
        // Indices 0..2 count "([{" and 3..5 count ")]}", so one closer at index i is compared with
        // the opener at i - OPENING.length.
        val depth = IntArray(OPENING.length + CLOSING.length) // opened counts, then closed counts, per kind of fence
        for (c in address) {
            val open = OPENING.indexOf(c)
            val close = CLOSING.indexOf(c)
            if (open >= 0) depth[open]++
            if (close >= 0) depth[close + OPENING.length]++
        }
        var end = address.length
        while (end > 0) {
            val c = address[end - 1]
            val close = CLOSING.indexOf(c)
            val unbalanced = close >= 0 && depth[close + OPENING.length] > depth[close]
            if (c !in TRAILING && !unbalanced) break
            // A trimmed closer no longer counts, so the next closer of that kind is judged against
            // what remains.
            if (close >= 0) depth[close + OPENING.length]--
            end--
        }
        return address.substring(0, end)
    }

    /** Only a scheme starting before this index is considered. */
    private const val SEARCHED_CHARS = 20_000

    /** Length of the longest scheme, "https://". */
    private const val SCHEME_CHARS = 8

    /** Longest candidate taken from the text, not counting the one char of look-ahead. */
    private const val LONGEST_ADDRESS = 8 * 1024
}
