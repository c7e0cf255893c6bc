package fr.ixdevel.agentos.companion.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import fr.ixdevel.agentos.companion.core.CameraGeometry

/**
 * A surface held to the camera picture's proportions.
 *
 * The view is sized after its picture's aspect, fitted into the space it
 * is given (see [fr.ixdevel.agentos.companion.core.CameraGeometry]).
 */
class PreviewView @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
) : SurfaceView(context, attributes) {

    private var pictureWidth = 0
    private var pictureHeight = 0

    /** Sets the picture size the view is fitted to. */
    fun setProportions(width: Int, height: Int) {
        // An unchanged size returns early, so no needless layout pass is requested.
        if (width == pictureWidth && height == pictureHeight) return
        pictureWidth = width
        pictureHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the sizes of the specs are used; whatever their mode, the given space is treated as
        // the bound to fit in.
        val (width, height) = CameraGeometry.fit(
            pictureWidth, pictureHeight,
            View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec),
        )
        setMeasuredDimension(width, height)
    }
}
