/* Stand-in for the PhotoView library, which no registry here serves: only what InhouseMapView calls. */
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

fun interface OnMatrixChangedListener {
    fun onMatrixChanged(rect: RectF)
}

fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

/**
 * Only the three-argument constructor exists here; the library's PhotoView also has context-only
 * and context-plus-attributes constructors.
 */
open class PhotoView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ImageView(context, attrs, defStyleAttr) {

    @Suppress("UNNECESSARY_LATEINIT") // ImageView's constructor may call setImageDrawable first
    lateinit var attacher: PhotoViewAttacher
        private set

    init {
        attacher = PhotoViewAttacher(this)
    }

    val displayRect: RectF get() = attacher.displayRect

    open fun setOnMatrixChangeListener(listener: OnMatrixChangedListener?) = attacher.setOnMatrixChangeListener(listener)

    open fun setOnPhotoTapListener(listener: OnPhotoTapListener?) = attacher.setOnPhotoTapListener(listener)

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (::attacher.isInitialized) attacher.update()
    }
}
