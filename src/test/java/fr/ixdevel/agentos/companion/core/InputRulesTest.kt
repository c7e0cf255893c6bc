/*
 * Unit checks of the pure text rules in core. NotificationText bounds titles and bodies,
 * WebAddress normalises or refuses typed addresses, SharedText picks a link out of prose, and
 * DisplayText makes text fit one line. Each assertion pairs an input with its accepted form, its
 * refusal or its InputProblem.
 */
package fr.ixdevel.agentos.companion.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The checks on what the user types or shares: notification text, web addresses, shared links, display text. */
class InputRulesTest {
    /**
     * A surrogate pair: two UTF-16 units forming one character.
     */
    private val emoji = "\uD83D\uDE00"

    @Test
    fun notificationTextIsBoundedAndPrintable() {
        assertEquals(InputProblem.EMPTY, NotificationText.titleProblem(" \n\t"))
        // 128 emoji (256 UTF-16 units) pass while 129 x are too long, so the title limit counts
        // characters, not units.
        assertNull(NotificationText.titleProblem(emoji.repeat(128)))
        assertEquals(InputProblem.TOO_LONG, NotificationText.titleProblem("x".repeat(129)))
        assertEquals(InputProblem.FORBIDDEN_CHARACTERS, NotificationText.titleProblem("two\nlines"))
        // The body allows CR, LF and tab, though the title refuses a line break. The body limit is
        // 1024, since 1025 fails.
        assertNull(NotificationText.bodyProblem("two\r\nlines\tand a tab"))
        assertEquals(InputProblem.TOO_LONG, NotificationText.bodyProblem("x".repeat(1025)))
        // Refused anywhere in the text: a C0 control, a C1 control, a noncharacter and an unpaired
        // surrogate.
        for (bad in listOf("bell\u0007", "c1\u0085", "non\uFFFF", "lone\uD800")) {
            assertEquals(bad, InputProblem.FORBIDDEN_CHARACTERS, NotificationText.bodyProblem(bad))
        }
    }

    @Test
    fun aTypedAddressBecomesAWebAddressOrNothing() {
        assertEquals("https://example.com/a?b#c", WebAddress.fromTyped("  example.com/a?b#c "))
        assertEquals("https://localhost:8080", WebAddress.fromTyped("localhost:8080"))
        assertEquals("HTTP://Example.com", WebAddress.fromTyped("HTTP://Example.com"))
        assertEquals("http://[::1]:8080/", WebAddress.fromTyped("http://[::1]:8080/"))
        // One defect each: a bare word, other schemes, user info, a bad port, a space, a line
        // break, no host, a scheme as host, a bare IPv6 literal and an empty first label.
        val refused = listOf(
            "naked", "ftp://example.com", "javascript:alert(1)", "file:///etc/passwd",
            "https://user@example.com", "https://example.com:80x", "https://exa mple.com",
            "https://example.com/\nx", "https://", "https://https://example.com", "[::1]", ".com",
        )
        for (text in refused) assertNull(text, WebAddress.fromTyped(text))
        assertEquals(InputProblem.EMPTY, WebAddress.problem(""))
        assertEquals(InputProblem.TOO_LONG, WebAddress.problem("https://a.com/" + "x".repeat(WebAddress.MAX_CHARS)))
    }

    @Test
    fun aSharedTextYieldsItsFirstAcceptableLink() {
        // Balanced parentheses stay in the link. Enclosing punctuation such as a final period,
        // parenthesis or angle brackets is dropped.
        assertEquals("https://example.com/wiki/A_(b)", SharedText.webAddress("Look: https://example.com/wiki/A_(b)."))
        assertEquals("http://x.org/p", SharedText.webAddress("(see http://x.org/p)"))
        assertEquals("https://a.com", SharedText.webAddress("<https://a.com>"))
        // A rejected candidate does not end the search.
        assertEquals("https://ok.example/", SharedText.webAddress("https://user@evil.com then https://ok.example/"))
        assertNull(SharedText.webAddress("no link, only example.com"))
    }

    @Test
    fun displayTextCannotChangeTheLayoutOfItsLine() {
        // Bidi controls and NUL are removed and the line break becomes a space, giving a, b,
        // space, c, d.
        assertEquals("ab cd", DisplayText.clean("a\u202Eb\nc\u0000d\u2066"))
        // With a limit, the ellipsis takes one of the places: abcd at 3 gives ab followed by an
        // ellipsis. Removed characters do not count toward the limit, and an emoji counts once.
        assertEquals("ab\u2026", DisplayText.clean("abcd", 3))
        assertEquals("abc", DisplayText.clean("abc\u0000", 3))
        assertEquals("$emoji$emoji\u2026", DisplayText.clean(emoji.repeat(4), 3))
        // A lone low surrogate becomes U+FFFD. deviceName returns its second argument when the
        // cleaned name is blank.
        assertEquals("a\uFFFD", DisplayText.clean("a\uDC00"))
        assertEquals("ABC1234", DisplayText.deviceName(" \u0007\n ", "ABC1234"))
    }
}
