package app.diagram

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri

/**
 * The object to represent a map location and display on to map
 * @see the android.graphics.Bitmap or the android.graphics.drawable.Drawable
 */
class DiagramObject(var uri: Uri, var bound: RectF, var drawable: BitmapDrawable? = null) {

    /**
     * Scratch copy of bound. It is mapped to screen space in place and then reset to bound, so the
     * mapping never builds up across calls.
     */
    var screenRect = RectF(bound)

    /**
     * Starts as bound rounded outward. After draw, it holds the last drawn screen rectangle,
     * truncated to ints.
     */
    var intBounds = Rect().also { rect ->
        bound.roundOut(rect)
    }

    /**
     * Tests whichever coordinates intBounds currently holds, which are screen coordinates once
     * draw has run.
     */
    fun containsPoint(x: Float, y: Float): Boolean {
        return intBounds.contains(x.toInt(), y.toInt())
    }

    fun isWithin(outerRect: RectF): Boolean {
        return outerRect.contains(screenRect)
    }

    fun draw(canvas: Canvas, matrix: Matrix) {
        drawable?.let { d ->
            // map the bound of drawable to get the new position to draw on screen
            matrix.mapRect(screenRect)
            intBounds.set(
                screenRect.left.toInt(),
                screenRect.top.toInt(),
                screenRect.right.toInt(),
                screenRect.bottom.toInt())

            d.bounds = intBounds
            val sPaint = Paint().apply {
                color = Color.RED
                style = Paint.Style.STROKE
            }
            canvas.drawRect(intBounds, sPaint)
            d.draw(canvas)
            
            // return the bound back to the original
            screenRect.set(bound)
        }
    }

    /**
     * uri and bound are vars, so changing either one changes equality and hashCode while the
     * object sits in a hashed collection.
     */
    override fun equals(other: Any?): Boolean {
        return other is DiagramObject && this.uri == other.uri && this.bound == other.bound
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + bound.hashCode()
        return result
    }
}
