/*
 * Robolectric tests, with native graphics, of how InhouseMapView fits, pans and zooms a map,
 * reports wholly visible objects, draws them and turns taps into clicks. showMap gives each test a
 * 200x200 view with a 400x200 white map and three 80x80 objects, of which only a has a drawable,
 * then idles 1 ms so layout fits the map. The subclass copies each displayed rectangle into shown,
 * and the callbacks append loaded hosts and clicked objects, which the tests check after
 * hand-built touches and looper advances.
 */
package me.prilarel.view

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import app.diagram.DiagramObject
import com.github.chrisbanes.photoview.OnMatrixChangedListener
import me.prilarel.example.solid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** A 400x200 map in a 200x200 view, shown at (0, 50, 200, 150): a, b, c at x 10, 150, 80 (+40), y 60..100. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InhouseMapViewTest {
    private val a = mapObject("a", 20f)
    private val loaded = mutableListOf<String>()
    private val clicked = mutableListOf<DiagramObject>()
    private var shown: RectF? = null
    private val screen = solid(200, 200, 0)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = object : InhouseMapView(activity) {
        override fun onMatrixChanged(rect: RectF) {
            shown = rect
            super.onMatrixChanged(rect)
        }
    }

    private fun mapObject(name: String, left: Float) = DiagramObject(Uri.parse("map://$name"), RectF(left, 20f, left + 80, 100f))

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One pointer at each x, at y 90. */
    private fun touch(action: Int, vararg xs: Float) {
        // Pointer ids equal their indices, and every pointer sits at y 90, inside the objects'
        // band of 60 to 100.
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 90f } }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, IntArray(xs.size) { it }, coords, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun drag(dx: Float) {
        touch(MotionEvent.ACTION_DOWN, 100f)
        // Two moves give the gesture detector one move to pass the touch slop and start scrolling
        // and one to continue; the first test expects the map to shift by exactly dx.
        touch(MotionEvent.ACTION_MOVE, 100 + dx / 2)
        touch(MotionEvent.ACTION_MOVE, 100 + dx)
        touch(MotionEvent.ACTION_UP, 100 + dx)
    }

    /** Draws the view as the screen would, then taps at x. */
    private fun drawAndTap(x: Float) {
        view.draw(Canvas(screen))
        touch(MotionEvent.ACTION_DOWN, x)
        touch(MotionEvent.ACTION_UP, x)
    }

    @Before
    fun showMap() {
        a.drawable = BitmapDrawable(activity.resources, solid(8, 8, Color.BLUE))
        view.setImageBitmap(solid(400, 200, Color.WHITE))
        view.mapObjects.addAll(listOf(a, mapObject("b", 300f), mapObject("c", 160f)))
        view.onLoadBitmap = { objects -> loaded.add(objects.joinToString { it.uri.host!! }) }
        view.onDiagramObjectClicked = { clicked.add(it) }
        activity.setContentView(view, ViewGroup.LayoutParams(200, 200))
        idle(1)
    }

    @Test
    fun mapIsFittedThenPannedAndZoomed() {
        // Fitting 400x200 into 200x200 scales by 0.5, giving a 200x100 image centred at top (200 -
        // 100) / 2 = 50.
        assertEquals(RectF(0f, 50f, 200f, 150f), shown)
        drag(40f)
        assertEquals(RectF(40f, 50f, 240f, 150f), shown)
        // Index 1 is shifted into the action's pointer-index bits, so this POINTER_DOWN is for the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, -20f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, -20f, 220f)
        touch(MotionEvent.ACTION_MOVE, -40f, 240f) // the pinch starts
        // The span doubles from 280 to 560 about (100, 90), so the rect (40, 50, 240, 150) maps to
        // left 100 + 2 * (40 - 100) = -20, top 90 + 2 * (50 - 90) = 10, right 380, bottom 210.
        touch(MotionEvent.ACTION_MOVE, -180f, 380f) // twice the span, about (100, 90)
        assertEquals(RectF(-20f, 10f, 380f, 210f), shown)
    }

    @Test
    fun whollyVisibleObjectsAreLoaded300msAfterTheLastChange() {
        // At 251 ms after the fit nothing is loaded; the next 100 ms pass the 300 ms mark.
        idle(250)
        assertTrue(loaded.isEmpty())
        idle(100)
        // After the 100 px pan, a sits at view x 110 to 150, c at 180 to 220 and b at 250 to 290.
        drag(100f) // b leaves the view, c is cut by its right edge
        idle(350)
        assertEquals(listOf("a, b, c", "a"), loaded)
    }

    @Test
    fun visibleObjectIsDrawnAtItsMappedBoundWithRedOutline() {
        idle(350)
        view.draw(Canvas(screen))
        assertEquals(Color.BLUE, screen.getPixel(30, 80))
        val outline = screen.getPixel(50, 80) // a hairline, blended with the map
        assertTrue(Color.red(outline) == 255 && Color.green(outline) <= 0x80)
        assertEquals(Color.WHITE, screen.getPixel(100, 80)) // c has no drawable
    }

    @Test
    fun tapOnDrawnObjectClicksItAndElsewhereNothing() {
        idle(350)
        drawAndTap(30f)
        drawAndTap(100f) // c is visible but has no drawable
        assertEquals(listOf(a), clicked)
    }

    @Test
    fun updateDiagramObjectTakesItsValuesAndReloads() {
        idle(350)
        view.updateDiagramObject(DiagramObject(Uri.parse("map://d"), a.bound))
        view.updateDiagramObject(mapObject("d", 500f)) // d moves off the map
        repeat(2) { drag(40f); idle(350) }
        // Each update adds one "d, b, c"; after each 40 px drag only c is wholly inside, as b is
        // no longer and d, at map x 500, lies off the map.
        assertEquals(listOf("a, b, c", "d, b, c", "d, b, c", "c", "c"), loaded)
    }

    @Test
    fun outsideListenersAreIgnored() {
        view.setOnMatrixChangeListener(OnMatrixChangedListener { fail() })
        view.setOnPhotoTapListener { _, _, _ -> fail() }
        drag(100f)
        idle(350)
        // x 130 hits a, which sits at view x 110 to 150 after the 100 px drag.
        drawAndTap(130f)
        assertEquals(listOf("a"), loaded)
        assertEquals(listOf(a), clicked)
    }

    @Test
    fun detachingDropsThePendingUpdate() {
        (view.parent as ViewGroup).removeView(view)
        idle(350)
        assertTrue(loaded.isEmpty())
    }
}
