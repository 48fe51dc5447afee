/* README's example: an app's part, run under Robolectric by `mvn -B test -Dtest=MapExample`. */
package me.prilarel.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import app.diagram.DiagramObject
import me.prilarel.view.InhouseMapView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Builds a bitmap filled with one colour; it serves for the map image, for the objects' icons and,
 * with colour 0, for a transparent canvas to draw into.
 */
fun solid(width: Int, height: Int, color: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/** A 600x400 map with three rooms; the garden lies east of the map, off the shown part. */
class MapExampleActivity : Activity() {
    lateinit var mapView: InhouseMapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapView = InhouseMapView(this)
        mapView.setImageBitmap(solid(600, 400, Color.LTGRAY))
        // Each room box is 200 wide from its left x and spans y 50 to 250, so the garden covers x
        // 650 to 850, beyond the 600 px map.
        mapView.mapObjects += listOf("hall" to 50f, "kitchen" to 350f, "garden" to 650f).map { (room, left) ->
            DiagramObject(Uri.parse("map://$room"), RectF(left, 50f, left + 200, 250f))
        }
        // Gives every reported object a 16x16 blue icon, then invalidate asks for a redraw so the
        // icons appear.
        mapView.onLoadBitmap = { objects ->
            println("onLoadBitmap: " + objects.joinToString { it.uri.toString() })
            objects.forEach { it.drawable = BitmapDrawable(resources, solid(16, 16, Color.BLUE)) }
            mapView.invalidate()
        }
        mapView.onDiagramObjectClicked = { println("clicked: ${it.uri}") }
        setContentView(mapView)
    }
}

@RunWith(RobolectricTestRunner::class)
class MapExample {
    @Test
    fun run() {
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already built mapView.
        val mapView = Robolectric.buildActivity(MapExampleActivity::class.java).setup().get().mapView
        // Runs queued main-thread work for 350 ms, enough for the view's delayed load to reach
        // onLoadBitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        mapView.draw(Canvas(solid(mapView.width, mapView.height, 0))) // Robolectric draws no frames
        val hall = mapView.mapObjects[0].intBounds // where it was drawn
        // A down then an up at the hall's centre, in view coordinates, form one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, hall.exactCenterX(), hall.exactCenterY(), 0))
        }
    }
}
