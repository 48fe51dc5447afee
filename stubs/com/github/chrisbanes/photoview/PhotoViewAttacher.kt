/* Stand-in for the PhotoView library's attacher, which no registry here serves. */
package com.github.chrisbanes.photoview

import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/** Fits the image into the view, pans it on a drag and zooms it on a pinch, and tells its listeners. */
class PhotoViewAttacher(private val imageView: ImageView) {
    private val matrix = Matrix()
    private var matrixChangeListener: OnMatrixChangedListener? = null
    private var photoTapListener: OnPhotoTapListener? = null

    private val gestureDetector = GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Pans without limit, unlike the library, which clamps the matrix to keep the image's
            // edges in the view.
            matrix.postTranslate(-dx, -dy)
            applyMatrix()
            return true
        }

        // Fires on the lift, unlike the library, which reports photo taps only via
        // onSingleTapConfirmed.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val rect = displayRect
            if (rect.contains(e.x, e.y)) {
                photoTapListener?.onPhotoTap(imageView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
            }
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(imageView.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zooms without limit, unlike the library, which keeps the scale within its minimum
            // and maximum.
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    init {
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            true
        }
        imageView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) update()
        }
        update()
    }

    /** The drawable's bounds mapped by the matrix. */
    val displayRect: RectF
        get() = RectF().also { rect ->
            imageView.drawable?.let { rect.set(0f, 0f, it.intrinsicWidth.toFloat(), it.intrinsicHeight.toFloat()) }
            matrix.mapRect(rect)
        }

    fun setOnMatrixChangeListener(listener: OnMatrixChangedListener?) { matrixChangeListener = listener }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) { photoTapListener = listener }

    /** Fits the drawable into the view, once both are there. */
    fun update() {
        if (imageView.drawable == null || imageView.width == 0 || imageView.height == 0) return
        matrix.reset()
        matrix.setRectToRect(displayRect, RectF(0f, 0f, imageView.width.toFloat(), imageView.height.toFloat()), Matrix.ScaleToFit.CENTER)
        applyMatrix()
    }

    private fun applyMatrix() {
        imageView.imageMatrix = matrix
        matrixChangeListener?.onMatrixChanged(displayRect)
    }
}
