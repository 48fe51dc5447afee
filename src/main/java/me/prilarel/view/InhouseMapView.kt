package me.prilarel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import app.diagram.DiagramObject
import com.github.chrisbanes.photoview.OnMatrixChangedListener
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView
import kotlin.math.max
import kotlin.math.min

open class InhouseMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PhotoView(context, attrs, defStyleAttr) {

    companion object {
        const val UPDATE_MESSAGE = 100
        const val UPDATE_DELAY_MS = 300L
    }

    /**
     * Runs on the main looper, so visibility updates happen on the UI thread.
     */
    inner class ViewportHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.let {
                handleEventMessage(msg)
            }
        }
    }

    private val visibleObjects = mutableListOf<DiagramObject>()
    private val viewBounds = RectF()
    private val visibleRect = RectF()

    /** list of map objects on diagram - it is pre-set. */
    val mapObjects = mutableListOf<DiagramObject>()

    var onLoadBitmap: ((objects: List<DiagramObject>) -> Unit)? = null

    var onDiagramObjectClicked: ((`object`: DiagramObject) -> Unit)? = null

    private val handler = ViewportHandler()

    /**
     * The attacher listeners set in init drive visibility and taps. Ignoring this setter keeps
     * outside callers from replacing them.
     */
    @Deprecated("no effect because it is handled internal")
    override fun setOnMatrixChangeListener(listener: OnMatrixChangedListener?) {
        // override to ignore functionality because it is handled internally
    }

    @Deprecated("no effect because it is handled internal")
    override fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        // override to ignore functionality because it is handled internally
    }

    init {
        attacher.setOnMatrixChangeListener {
            onMatrixChanged(it)
        }

        attacher.setOnPhotoTapListener { view, x, y ->
            onViewTap(view as PhotoView, x, y)
        }
    }

    /**
     * Until the first matrix change, the whole view counts as visible.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewBounds.set(0f, 0f, w.toFloat(), h.toFloat())
        visibleRect.set(viewBounds)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // block for draw diagram objects
        visibleObjects.onEach {
            it.draw(canvas, imageMatrix)
        }
    }

    /**
     * Update the stored uri and bound of the matching map object
     * @param obj the object to be updated
     */
    open fun updateDiagramObject(obj: DiagramObject) {
        // Matches on uri or bound, so either one can change.
        mapObjects.find {
            it.uri == obj.uri || it.bound == obj.bound
        }?.let {
            it.uri = obj.uri
            it.bound = obj.bound
            it.screenRect.set(obj.bound)
        }

        // this should be called by any operation on the list of the diagram
        onLoadBitmap?.invoke(visibleObjects)
    }

    /**
     * Handling tap event on diagram. Need to map local point to diagram physical point
     * to determine what object is clicked.
     */
    open fun onViewTap(view: PhotoView, x: Float, y: Float) {
        // x and y are fractions of the displayed image. For example, left 100, width 800 and x =
        // 0.5 give pX = 500.
        val displayRect = view.displayRect
        val pX = displayRect.width() * x + displayRect.left
        val pY = displayRect.height() * y + displayRect.top

        visibleObjects.find {
            it.containsPoint(pX, pY)
        }?.let {
            onDiagramObjectClicked?.invoke(it)
        }
    }

    /**
     * Handling events when refreshing timeout expired.
     */
    open fun handleEventMessage(msg: Message) {
        when(msg.what) {
            UPDATE_MESSAGE -> {

                val visibles = mutableListOf<DiagramObject>()

                for (obj in mapObjects) {
                    imageMatrix.mapRect(obj.screenRect)
                    Log.i("LOAD_BITMAP", "visible rect: $visibleRect == map rect ${obj.screenRect} ==> ${obj.isWithin(visibleRect)}")
                    // Requires full containment, so partly visible objects are left out.
                    val isWithin = obj.isWithin(visibleRect)
                    // Resets so that draw maps from bound and not from an already mapped rect.
                    obj.screenRect.set(obj.bound)
                    if (isWithin) {
                        visibles.add(obj)
                    }
                }

                visibleObjects.run {
                    clear()
                    addAll(visibles)
                }

                onLoadBitmap?.invoke(visibleObjects)
            }
        }
    }

    open fun onMatrixChanged(rect: RectF) {
        // determine visible area prevent partly visible rect
        visibleRect.set(
            max(rect.left, viewBounds.left),
            max(rect.top,  viewBounds.top),
            min(rect.right, viewBounds.right),
            min(rect.bottom, viewBounds.bottom)
        )

        val msg = handler.obtainMessage(UPDATE_MESSAGE)
        // Drops any pending update, so a burst of matrix changes triggers one recompute 300 ms
        // after the last one.
        handler.removeMessages(UPDATE_MESSAGE)
        handler.sendMessageDelayed(msg, UPDATE_DELAY_MS)
    }

    override fun onDetachedFromWindow() {
        // Stops a queued update from running after the view leaves the window.
        handler.removeMessages(UPDATE_MESSAGE)
        super.onDetachedFromWindow()
    }
}
