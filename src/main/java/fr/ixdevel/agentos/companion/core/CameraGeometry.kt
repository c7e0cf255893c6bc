package fr.ixdevel.agentos.companion.core

/**
 * The pure arithmetic of the QR camera screen, kept free of the Android
 * camera types.
 *
 * The camera delivers its picture in the sensor's own orientation, not
 * the one the screen is held in; the preview is positioned from these
 * facts.
 */
object CameraGeometry {

    /** The largest analysis resolution asked of the camera. */
    const val MAX_WIDTH = 1920
    const val MAX_HEIGHT = 1080

    /**
     * The capture size to ask the camera for, out of every size it
     * offers, or `null` when it offers none.
     *
     * The largest size at or below the cap; failing that, the smallest
     * one.
     */
    fun pickSize(sizes: List<Pair<Int, Int>>): Pair<Int, Int>? {
        // Zero or negative sizes are dropped before both passes, so they can never win the
        // smallest-size fallback.
        val positive = sizes.filter { (width, height) -> width > 0 && height > 0 }
        // Long arithmetic, so a large width times height cannot overflow Int.
        val area = { size: Pair<Int, Int> -> size.first.toLong() * size.second }
        return positive
            .filter { (width, height) -> width <= MAX_WIDTH && height <= MAX_HEIGHT }
            .maxByOrNull(area)
            ?: positive.minByOrNull(area)
    }

    /**
     * Whether the picture is angled sideways on the display — portrait
     * held against a landscape sensor.
     *
     * The sensor's mounting, added to (or subtracted from, for a camera
     * not facing the user) how far the display has turned round, lands
     * on a side when it is not a multiple of 180°.
     */
    fun shownSideways(sensorOrientation: Int, facesUser: Boolean, displayDegrees: Int): Boolean {
        val angle = if (facesUser) sensorOrientation + displayDegrees
        else sensorOrientation - displayDegrees
        // floorMod keeps negative angles in range: a back camera at 90° with the display at 180°
        // gives -90, which floorMod maps to 90 (sideways), where % would give -90.
        return Math.floorMod(angle, 180) == 90
    }

    /**
     * The view size that shows `picture` (displayed pixels) scaled to FIT
     * inside a [width] × [height] slot — the whole frame letterboxed,
     * never cropped. Degenerate inputs collapse to the slot.
     */
    fun fit(pictureWidth: Int, pictureHeight: Int, width: Int, height: Int): Pair<Int, Int> {
        if (pictureWidth <= 0 || pictureHeight <= 0 || width <= 0 || height <= 0) {
            return Pair(width.coerceAtLeast(0), height.coerceAtLeast(0))
        }
        // Compare aspect ratios via cross-multiplication: is the picture
        // wider than, or taller than, the slot?
        return if (width.toLong() * pictureHeight < height.toLong() * pictureWidth) {
            // At least 1, so an extreme aspect ratio never collapses the view to zero.
            val fittedHeight = (width.toLong() * pictureHeight / pictureWidth).toInt().coerceAtLeast(1)
            Pair(width, fittedHeight)
        } else {
            val fittedWidth = (height.toLong() * pictureWidth / pictureHeight).toInt().coerceAtLeast(1)
            Pair(fittedWidth, height)
        }
    }
}
