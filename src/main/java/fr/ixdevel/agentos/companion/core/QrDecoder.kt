package fr.ixdevel.agentos.companion.core

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Looks for a QR code in the luminance plane of camera frames.
 *
 * [HybridBinarizer] decides black and white in small patches,
 * [GlobalHistogramBinarizer] on the whole frame; the latter is tried as one of
 * the extra passes.
 */
class QrDecoder {
    /**
     * The reader and the halved buffer are shared across calls, so one instance serves one caller
     * at a time.
     */
    private val reader = QRCodeReader()
    /**
     * TRY_HARDER spends more time per frame to find codes more often.
     */
    private val hints = mapOf<DecodeHintType, Any>(
        DecodeHintType.CHARACTER_SET to "UTF-8",
        DecodeHintType.TRY_HARDER to true,
    )
    /**
     * Grows only, and is reused across frames; only its first widthHalf * heightHalf bytes are
     * current.
     */
    private var halved = ByteArray(0)

    /** Decodes the Y plane of the image, optionally with light and dark swapped. */
    fun decode(
        luminance: ByteArray,
        rowStride: Int,
        width: Int,
        height: Int,
        inverted: Boolean = false,
    ): String? {
        val source = sourceOf(luminance, rowStride, width, height) ?: return null
        val reading = if (inverted) source.invert() else source
        return decodeFrom(reading)
    }

    /**
     * Tries the frame as it is first; if that fails, [frame] picks which extra
     * pass is attempted, in turn: half size, whole-frame binarization, or
     * inverted.
     */
    fun read(luminance: ByteArray, rowStride: Int, width: Int, height: Int, frame: Int): Reading? {
        val source = sourceOf(luminance, rowStride, width, height) ?: return null
        decodeFrom(source)?.let { return Reading(it, "as it is") }
        // floorMod keeps the pass in 0..2 even for a negative frame, so -1 gives 2, the inverted
        // pass.
        return when (Math.floorMod(frame, 3)) {
            0 -> halfSize(luminance, rowStride, width, height)?.let(::decodeFrom)?.let {
                Reading(it, "at half size")
            }
            1 -> decodeFrom(source, wholePicture = true)?.let {
                Reading(it, "dark and light cut as a whole")
            }
            else -> decodeFrom(source.invert())?.let { Reading(it, "light on dark") }
        }
    }

    private fun sourceOf(luminance: ByteArray, rowStride: Int, width: Int, height: Int): LuminanceSource? {
        // A stride shorter than the width would make rows overlap.
        if (width <= 0 || height <= 0 || rowStride < width) return null
        // The last row needs only width bytes, not a full stride. With stride 640, width 600 and
        // height 480, that is 640 * 479 + 600 = 307160 bytes. The Long product avoids Int
        // overflow.
        if (luminance.size < rowStride.toLong() * (height - 1) + width) return null

        return PlanarYUVLuminanceSource(
            luminance,
            rowStride,
            height,
            0,
            0,
            width,
            height,
            false,
        )
    }

    /** The image at half size, the mean of each block of four pixels. */
    private fun halfSize(luminance: ByteArray, rowStride: Int, width: Int, height: Int): LuminanceSource? {
        val widthHalf = width / 2
        val heightHalf = height / 2
        // Frames under 64 pixels on a side are not halved.
        if (widthHalf < 32 || heightHalf < 32) return null
        if (halved.size < widthHalf * heightHalf) {
            halved = ByteArray(widthHalf * heightHalf)
        }

        for (row in 0 until heightHalf) {
            // Half row 3 reads source rows 6 and 7. With an odd width or height, the last column
            // or row is dropped.
            val line = row * 2 * rowStride
            val below = line + rowStride
            for (column in 0 until widthHalf) {
                val left = column * 2
                // Masking reads each byte as 0..255. The sum is at most 1020, so its quarter fits
                // in 0..255.
                val sum = (luminance[line + left].toInt() and 0xFF) +
                    (luminance[line + left + 1].toInt() and 0xFF) +
                    (luminance[below + left].toInt() and 0xFF) +
                    (luminance[below + left + 1].toInt() and 0xFF)
                halved[row * widthHalf + column] = (sum / 4).toByte()
            }
        }

        // The buffer is packed, so its stride is widthHalf.
        return PlanarYUVLuminanceSource(
            halved,
            widthHalf,
            heightHalf,
            0,
            0,
            widthHalf,
            heightHalf,
            false,
        )
    }

    private fun decodeFrom(source: LuminanceSource, wholePicture: Boolean = false): String? =
        try {
            val binarizer = if (wholePicture) GlobalHistogramBinarizer(source) else HybridBinarizer(source)
            reader.decode(BinaryBitmap(binarizer), hints).text
        } catch (noCode: ReaderException) {
            // Most frames contain no readable code.
            null
        } catch (reading: RuntimeException) {
            // Failures inside ZXing count as no code found.
            null
        } finally {
            // In finally, so that every attempt, including a failed one, leaves the reader clean
            // for the next.
            reader.reset()
        }

    /** The decoded text and the pass that found it. */
    class Reading(val text: String, val how: String)
}
