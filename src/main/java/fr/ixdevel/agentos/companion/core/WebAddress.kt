package fr.ixdevel.agentos.companion.core

/**
 * Decides whether a piece of text is a web address the pilot can open.
 *
 * Deliberately restrictive: a valid address names a host, optionally with a port.
 * Credentials, fake prefixes, overlong or control-character input — including newlines —
 * are all rejected.
 */
object WebAddress {
    private const val FORBIDDEN_IN_HOST = "/?#@[]\\\"<>^`{|}%"
    const val MAX_CHARS: Int = 4096

    /** Null when [url] is an acceptable web address, otherwise the problem. */
    fun problem(url: String): InputProblem? {
        return when {
            url.isEmpty() -> InputProblem.EMPTY
            // This counts code points, not UTF-16 chars: 4096 characters outside the Basic
            // Multilingual Plane take 8192 chars and still pass.
            url.codePointCount(0, url.length) > MAX_CHARS -> InputProblem.TOO_LONG
            !validSurrogates(url) -> InputProblem.NOT_A_WEB_ADDRESS
            // This is checked over the whole text before any parsing, so a newline in the path
            // or query is refused too.
            url.any { it.isWhitespace() || Character.isSpaceChar(it) || Character.isISOControl(it) } ->
                InputProblem.NOT_A_WEB_ADDRESS
            else ->
                run {
                    // return@run leaves only the run block, which yields the problem that
                    // problem() returns.
                    val rest = afterScheme(url) ?: return@run InputProblem.NOT_A_WEB_ADDRESS
                    if (isHostAndPort(authorityOf(rest))) null else InputProblem.NOT_A_WEB_ADDRESS
                }
        }
    }

    /**
     * The authority of [text]: everything up to the first path, query or fragment. The port
     * lives here, so it is cut at the first colon for the host check but judged whole by
     * [isHostAndPort] — which is why this returns more than the host.
     */
    private fun authorityOf(text: String): String {
        // "example.com:8080/a?b" gives "example.com:8080".
        val i = text.indexOfFirst { it == '/' || it == '?' || it == '#' }
        return if (i < 0) text else text.substring(0, i)
    }

    /**
     * Turns what the pilot typed into a web address we will open, or null when it is not one.
     *
     * Only genuine web forms pass: an address already written with a scheme (`http://` or
     * `https://`) or one that plainly names a host (labels separated by dots, or `localhost`),
     * which gets `https://` in front. A bare word like `naked` or `phone` is refused, and so is
     * anything that does not pass [problem].
     */
    fun fromTyped(text: String): String? {
        // Surrounding spaces are trimmed, but spaces inside are still refused by problem().
        val typed = text.trim()
        if (typed.isEmpty()) return null
        if (afterScheme(typed) != null) return if (problem(typed) == null) typed else null
        if ("://" in typed) return null
        if (!looksLikeHost(authorityOf(typed))) return null
        val candidate = "https://$typed"
        return if (problem(candidate) == null) candidate else null
    }

    /** The text after `http://` or `https://` — the pilot may type either of them — or null. */
    private fun afterScheme(url: String): String? =
        listOf("https://", "http://").firstNotNullOfOrNull { scheme ->
            if (url.length >= scheme.length &&
                scheme.indices.all { lowercaseAscii(url[it]) == scheme[it] }
            ) {
                url.substring(scheme.length)
            } else {
                null
            }
        }

    /**
     * Only ASCII letters are folded, so the scheme match never depends on the locale.
     */
    private fun lowercaseAscii(c: Char): Char = if (c in 'A'..'Z') c + ('a' - 'A') else c

    /**
     * Whether what follows the scheme is a plain host and optional port. Rejects:
     * - credentials (anything before `@` in the authority);
     * - unbalanced IPv6 brackets, and characters that cannot appear in a host;
     * - a port that is not all digits.
     *
     * IPv6 literals must be bracketed; a bare one is rejected for its colons.
     */
    private fun isHostAndPort(authority: String): Boolean {
        if (authority.isEmpty() || '@' in authority) return false
        return if (authority.startsWith("[")) {
            val end = authority.indexOf(']')
            if (end < 2) {
                false // "[" alone, "[]", or a literal never closed
            } else {
                val literal = authority.substring(1, end)
                val afterLiteral = authority.substring(end + 1)
                val portOk =
                    afterLiteral.isEmpty() ||
                        (afterLiteral.startsWith(":") && isPort(afterLiteral.substring(1)))
                portOk && literal.all { isHexDigit(it) || it == ':' || it == '.' }
            }
        } else {
            val host = authority.substringBefore(':')
            val port = authority.substringAfter(':', "")
            // Everything after the first colon must be the port, so "a:b:c" fails here.
            if (':' in authority && !isPort(port)) {
                false
            } else if (host.isEmpty()) {
                false // ":443" alone, or "https://:"
            } else {
                host.all { it !in FORBIDDEN_IN_HOST }
            }
        }
    }

    /**
     * Whether what the pilot typed plainly names a host rather than a bare word: a dotted
     * host (`example.com/about`, `10.0.0.1:8080`) or `localhost`. A bracketed IPv6 literal
     * or a bare word — `naked`, `phone` — stays out.
     */
    private fun looksLikeHost(authority: String): Boolean {
        val host = authority.substringBefore(':')
        return isHostAndPort(authority) &&
            !authority.startsWith("[") &&
            (host.equals("localhost", ignoreCase = true) ||
                ('.' in host && !host.startsWith(".") && !host.endsWith(".")))
    }

    private fun isPort(text: String): Boolean = text.length in 1..5 && text.all { it in '0'..'9' }

    /**
     * Only ASCII hex digits count; digits from other scripts are refused.
     */
    private fun isHexDigit(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    /** Whether [text] has no unpaired surrogates. */
    private fun validSurrogates(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c.isHighSurrogate()) {
                if (i + 1 < text.length && text[i + 1].isLowSurrogate()) {
                    i += 2
                } else {
                    return false
                }
            } else if (c.isLowSurrogate()) {
                return false
            } else {
                i++
            }
        }
        return true
    }
}
