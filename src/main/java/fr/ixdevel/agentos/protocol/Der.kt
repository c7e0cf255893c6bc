package fr.ixdevel.agentos.protocol

/**
 * Minimal DER reading, reduced to one thing: the `SubjectPublicKeyInfo` of a certificate, which
 * the [DeviceId] is derived from.
 *
 * Only the element headers are read; the contents of the returned structure are not checked.
 */
internal object Der {
    private const val INTEGER = 0x02
    private const val BIT_STRING = 0x03
    private const val SEQUENCE = 0x30

    /** `[0]` (EXPLICIT version), then `[1]`/`[2]` (the uniqueIdentifiers), then `[3]` (extensions). */
    private const val CONTEXT_0 = 0xa0
    private const val CONTEXT_1_PRIMITIVE = 0x81
    private const val CONTEXT_1_CONSTRUCTED = 0xa1
    private const val CONTEXT_2_PRIMITIVE = 0x82
    private const val CONTEXT_2_CONSTRUCTED = 0xa2
    private const val CONTEXT_3 = 0xa3

    /**
     * Returns the `SubjectPublicKeyInfo` of [certificate], which is a `Certificate ::= SEQUENCE {
     * tbsCertificate, signatureAlgorithm, signature }`: from `TBSCertificate :: SEQUENCE { version
     * [0] EXPLICIT OPTIONAL, serialNumber, signature, issuer, validity, subject,
     * subjectPublicKeyInfo, … }`.
     *
     * @throws InvalidCertificateException when the DER cannot be read up to the key — a reading
     *   failure names no certificate byte.
     */
    fun subjectPublicKeyInfo(certificate: ByteArray): ByteArray {
        val whole = Reader(certificate, 0, certificate.size)
        val certificateSequence = whole.next(SEQUENCE)
        // Trailing bytes are refused, so every accepted certificate is exactly one DER element.
        if (!whole.atEnd()) throw InvalidCertificateException("bytes follow the certificate")

        // Each level has a known shape: tbsCertificate and signatureAlgorithm (both SEQUENCE),
        // then the signature (a BIT STRING), and nothing more.
        val certificateElements = whole.inside(certificateSequence)
        // The second SEQUENCE is signatureAlgorithm. It is only required to be present and is then
        // discarded.
        val tbsCertificate = certificateElements.next(SEQUENCE).also { certificateElements.next(SEQUENCE) }
        certificateElements.next(BIT_STRING)
        if (!certificateElements.atEnd()) throw malformed()

        // Element offsets index the whole array, so any reader over the same data can open them.
        // Here whole is used.
        val tbsReader = whole.inside(tbsCertificate)
        // peekTag gives -1 at the end, so an empty TBSCertificate never matches a tag here and
        // fails on the next required read.
        if (tbsReader.peekTag() == CONTEXT_0) tbsReader.next() // version, only present after v1

        tbsReader.next(INTEGER) // serialNumber
        tbsReader.next(SEQUENCE) // signature (the algorithm inside the certificate)
        tbsReader.next(SEQUENCE) // issuer
        tbsReader.next(SEQUENCE) // validity
        tbsReader.next(SEQUENCE) // subject
        val subjectPublicKeyInfo = tbsReader.next(SEQUENCE) // the key is the only thing returned

        // What follows the key changes with the version: nothing in v1, a uniqueIdentifier
        // ([1] = issuer, [2] = subject) in v2, extensions ([3]) in v3.
        if (tbsReader.peekTag() == CONTEXT_1_PRIMITIVE || tbsReader.peekTag() == CONTEXT_1_CONSTRUCTED) tbsReader.next()
        if (tbsReader.peekTag() == CONTEXT_2_PRIMITIVE || tbsReader.peekTag() == CONTEXT_2_CONSTRUCTED) tbsReader.next()
        if (tbsReader.peekTag() == CONTEXT_3) tbsReader.next()
        if (!tbsReader.atEnd()) throw malformed()

        // The key is returned rather than parsed: only its two elements are checked.
        val keyReader = whole.inside(subjectPublicKeyInfo)
        keyReader.next(SEQUENCE) // AlgorithmIdentifier
        keyReader.next(BIT_STRING) // the key, never read
        if (!keyReader.atEnd()) throw malformed()

        // start includes the tag and length bytes. The copy is therefore the complete SPKI DER,
        // which is the input DeviceId hashes.
        return certificate.copyOfRange(subjectPublicKeyInfo.start, subjectPublicKeyInfo.end)
    }

    /** One TLV inside a reader: its tag, and the range of its value within the whole array. */
    private class Element(
        val tag: Int,
        /** The first byte of the whole element, header included. */
        val start: Int,
        val content: Int,
        val end: Int,
    )

    /**
     * Reads sequentially over [data]: one reader per level, so that the offsets of an element can
     * be related to those of the certificate it came from.
     */
    private class Reader(
        private val data: ByteArray,
        private var position: Int,
        private val limit: Int,
    ) {
        fun atEnd(): Boolean = position == limit

        /** The tag of the next element, without consuming it, or `-1` at the end. */
        fun peekTag(): Int = if (position < limit) data[position].toInt() and 0xFF else -1

        fun next(): Element {
            val start = position
            // Every header needs at least a tag byte and a length byte.
            if (limit - position < 2) throw Der.malformed()
            val tag = data[position++].toInt() and 0xFF
            // Multi-byte tags are refused.
            if ((tag and 0x1F) == 0x1F) throw Der.malformed()
            val firstLengthByte = data[position++].toInt() and 0xFF
            val length: Int
            if (firstLengthByte < 0x80) {
                length = firstLengthByte
            } else {
                // Long form: at most 4 length octets, minimally encoded.
                val octets = firstLengthByte and 0x7F
                // The length is gathered in a Long, so four octets up to 0xFFFFFFFF cannot
                // overflow before the checks below.
                if (octets == 0 || octets > 4 || limit - position < octets) throw Der.malformed()
                var value = 0L
                repeat(octets) {
                    value = (value shl 8) or (data[position++].toLong() and 0xFF)
                }
                // Non-minimal lengths are refused. For example, 0x81 0x05 is refused because the
                // short form 0x05 suffices. 0x82 0x00 0x90 is refused because of its leading zero
                // octet.
                if (value < 0x80 || (octets > 1 && (value ushr (8 * (octets - 1))) == 0L)) throw Der.malformed()
                if (value > Int.MAX_VALUE) throw Der.malformed()
                length = value.toInt()
            }
            // Comparing against limit - position avoids the overflow that position + length could
            // hit.
            if (length > limit - position) throw Der.malformed()
            val content = position
            position += length
            return Element(tag, start, content, position)
        }

        /** Next element, which must carry [tag]. */
        fun next(tag: Int): Element = next().also { if (it.tag != tag) throw Der.malformed() }

        /** Reads one TLV's value as a new reader: the levels narrow by themselves. */
        fun inside(element: Element): Reader = Reader(data, element.content, element.end)
    }

    /**
     * The message is fixed, so the exception never carries certificate bytes.
     */
    private fun malformed(): InvalidCertificateException = InvalidCertificateException("not an X.509 certificate")
}
