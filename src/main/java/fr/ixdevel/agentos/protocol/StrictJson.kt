/*
 * Turns frame payloads into JSON trees while refusing what the library parser would silently
 * accept. Bytes are decoded as strict UTF-8. A character scan then counts colons outside strings
 * and rejects control characters, deep nesting and stray characters before the library builds the
 * tree. A recursive walk then checks strings and literals and counts object members, and a count
 * that differs from the colons shows a duplicate key. Every refusal is a
 * MalformedMessageException.
 */
package fr.ixdevel.agentos.protocol

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reading and writing frame payloads under strict rules, rather than under the permissive
 * ones of the JSON library: duplicate keys, raw control characters, lone surrogates and
 * out-of-range numbers are all refused.
 */
internal object StrictJson {
    /** The deepest nesting accepted. */
    const val MAX_DEPTH = 127

    // The grammar of a JSON number; see [checkLiteral].
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    fun parse(payload: ByteArray): JsonElement {
        // Strict UTF-8: a lenient decoder substitutes U+FFFD silently.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = try {
            decoder.decode(ByteBuffer.wrap(payload)).toString()
        } catch (e: CharacterCodingException) {
            throw MalformedMessageException("the frame is not valid UTF-8")
        }
        // Byte input then goes through the same scan, parse and duplicate check as text input.
        return parse(text)
    }

    fun parse(text: String): JsonElement {
        // The scan runs first, so text nested too deep or holding stray characters is refused
        // before the library parses it.
        val colons = scan(text)
        val tree = try {
            Json.parseToJsonElement(text)
        } catch (e: SerializationException) {
            throw MalformedMessageException("not a JSON document")
        } catch (e: RuntimeException) {
            throw MalformedMessageException("not a JSON document")
        }
        // The tree built by the deserializer merges a repeated key, so its objects hold
        // fewer pairs than there were colons in the text. That difference is a duplicate.
        if (check(tree) != colons) {
            throw MalformedMessageException("an object has the same key twice")
        }
        return tree
    }

    /** Compact JSON text of [element]. */
    fun write(element: JsonElement): String = element.toString()

    /** Rejects a tree nested beyond [MAX_DEPTH]. */
    fun checkTree(element: JsonElement) {
        // Applies the depth limit and the string and literal checks to a tree already in hand; the
        // member count is discarded.
        check(element, depthLimit = MAX_DEPTH)
    }

    /**
     * Counts the colons that sit outside any string, to be set against the pairs that
     * survive the parse, while refusing raw control characters inside strings, nesting
     * beyond [MAX_DEPTH] and bare characters no literal or number can hold.
     */
    private fun scan(text: String): Int {
        var depth = 0
        var colons = 0
        var inString = false
        var escaped = false
        for (c in text) {
            if (inString) {
                when {
                    // Whatever follows a backslash is skipped, so an escaped quote does not end
                    // the string.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                    // Characters below space are U+0000 to U+001F, which must be escaped inside a
                    // JSON string.
                    c < ' ' -> throw MalformedMessageException("a string holds a raw control character")
                }
            } else {
                when (c) {
                    '"' -> inString = true
                    '{', '[' -> {
                        // With MAX_DEPTH at 127, the 128th bracket open at the same time is
                        // refused.
                        depth++
                        if (depth > MAX_DEPTH) {
                            throw MalformedMessageException("nested deeper than $MAX_DEPTH levels")
                        }
                    }
                    '}', ']' -> depth--
                    ':' -> colons++
                    ' ', '\t', '\n', '\r', ',' -> Unit
                    else -> {
                        // A bare word is a JSON literal or a number, spelled only in this
                        // alphabet.
                        if (c !in LITERAL_CHARS) {
                            // Quotes, brackets, colons, commas and whitespace were handled above,
                            // so a single quote or a letter such as x stops the scan here.
                            throw MalformedMessageException("not a JSON document")
                        }
                    }
                }
            }
        }
        return colons
    }

    /** Validates the tree and returns the number of object members it holds. */
    private fun check(element: JsonElement, depthLimit: Int = Int.MAX_VALUE, depth: Int = 0): Int = when (element) {
        JsonNull -> 0
        is JsonPrimitive -> {
            // Keys and string values are checked for lone surrogates, while unquoted primitives
            // must match the literal grammar.
            if (element.isString) checkString(element.content) else checkLiteral(element.content)
            0
        }
        is JsonArray -> {
            // The outermost container sits at depth 1, so with a limit of 127 a 128th nested level
            // throws; primitives add no level.
            if (depth + 1 > depthLimit) {
                throw MalformedMessageException("nested deeper than $depthLimit levels")
            }
            var inside = 0
            for (item in element) {
                inside += check(item, depthLimit, depth + 1)
            }
            inside
        }
        is JsonObject -> {
            if (depth + 1 > depthLimit) {
                throw MalformedMessageException("nested deeper than $depthLimit levels")
            }
            var inside = 0
            for ((key, item) in element) {
                checkString(key)
                // Each pair adds one to the members inside its value, so {"a":{"b":1}} counts 2,
                // matching its two colons.
                inside += check(item, depthLimit, depth + 1) + 1
            }
            inside
        }
    }

    private fun checkString(text: String) {
        if (Text.hasLoneSurrogate(text)) {
            throw MalformedMessageException("a string holds a lone surrogate")
        }
    }

    /** Only `true`, `false` and a JSON number: whatever else is written unquoted is refused. */
    private fun checkLiteral(literal: String) {
        if (literal == "true" || literal == "false") return
        // Leading zeros, a leading plus sign or a bare dot fail here, as in 01, +1 or 1.
        if (!NUMBER.matches(literal)) {
            throw MalformedMessageException("not a JSON document")
        }
        // A well-formed number can still overflow a double.
        val value = literal.toDoubleOrNull()
        // For example, 1e400 fits the grammar but parses to Infinity.
        if (value == null || value.isInfinite() || value.isNaN()) {
            throw MalformedMessageException("a number is out of range")
        }
    }

    // Every character that can stand in a JSON number, plus those that spell `true`,
    // `false` and `null`.
    private const val LITERAL_CHARS = "0123456789+-.eEtrufalsn"
}
