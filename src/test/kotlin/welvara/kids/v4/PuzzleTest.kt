package welvara.kids.v4

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import welvara.kids.Host
import welvara.kids.R

/** The jigsaw puzzle, dragged by touch and placed by the accessibility action. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PuzzleTest {
    private val app by lazy { Host.app() }

    @Before fun setUp() { app }

    private fun body(g: PuzzleActivity) = g.findViewById<FrameLayout>(R.id.board).getChildAt(0) as LinearLayout
    private fun status(g: PuzzleActivity) = (body(g).getChildAt(0) as TextView).text.toString()

    /** Waits for the background build, then draws past the intro preview, and returns the board. */
    private fun board(g: PuzzleActivity): JigsawView {
        val end = System.currentTimeMillis() + 20_000
        while (body(g).childCount < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        Host.idle(1)
        return (body(g).getChildAt(1) as JigsawView).also { frames(it, 2500) }
    }

    /** Drags the first loose piece by ([dx], [dy]) from its slot and lets go. */
    private fun drag(v: JigsawView, dx: Float, dy: Float) {
        val at = FloatArray(4)
        assertTrue(v.demoDrag(at))
        val t = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, at[0], at[1]),
                Triple(MotionEvent.ACTION_MOVE, at[2] + dx, at[3] + dy), Triple(MotionEvent.ACTION_UP, at[2] + dx, at[3] + dy))) {
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            v.dispatchTouchEvent(e); e.recycle()
        }
        Host.idle(1)
    }

    /** The accessibility "place" action; false once it is gone or has nothing left to place. */
    private fun place(v: JigsawView): Boolean {
        val label = v.context.getString(R.string.city_puzzle_place)
        val action = v.createAccessibilityNodeInfo().actionList.firstOrNull { it.label == label } ?: return false
        return v.performAccessibilityAction(action.id, null)
    }

    /** Robolectric shows no frames, so the test draws them, one each 16 ms, as the display would. */
    private fun frames(v: JigsawView, ms: Int) {
        val canvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))
        repeat(ms / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); v.draw(canvas) }
    }

    @Test fun puzzleFromHomeSnapsWinsStarsOnceAndMovesOn() {
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java, Host.homeCard(R.string.city_puzzle)).setup()
        val game = controller.get()
        val v = board(game)
        assertEquals("0 of 4 pieces placed", status(game))
        drag(v, 0f, 0f)
        assertEquals("1 of 4 pieces placed", status(game))
        while (place(v)) Unit
        assertEquals("4 of 4 pieces placed", status(game))
        val before = StarBank.balance(game)
        frames(v, 2000)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("4 of 4 pieces placed", dialog.findViewById<TextView>(R.id.v4EndScore).text.toString())
        assertEquals("You won 2 stars!", dialog.findViewById<TextView>(R.id.v4EndStars).text.toString())
        assertEquals(before + 2, StarBank.balance(game))
        // Coming back to the solved puzzle shows the win again, without new stars.
        controller.pause().resume()
        Host.idle(1)
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again !== dialog && again.isShowing)
        assertEquals(before + 2, StarBank.balance(game))

        again.findViewById<View>(R.id.v4EndAgain).performClick()
        board(game)
        assertEquals("0 of 4 pieces placed", status(game))
        assertEquals(1, Bundle().also { controller.saveInstanceState(it) }.getInt("picture"))
    }

    @Test fun aNearDropSnapsAFarOneStaysAndRotationKeepsBoth() {
        var controller: ActivityController<PuzzleActivity> = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        controller.get().findViewById<LinearLayout>(R.id.v4GameBar).getChildAt(7).performClick()
        var v = board(controller.get())
        assertEquals("0 of 9 pieces placed", status(controller.get()))
        // Dropped a little off its slot, a piece snaps.
        drag(v, 2f, -2f)
        assertEquals("1 of 9 pieces placed", status(controller.get()))
        assertEquals("1 of 9 pieces placed", v.contentDescription)
        // Dropped beside where it lay, far from its slot, the next stays loose where it was dropped.
        val at = FloatArray(4).also { v.demoDrag(it) }
        drag(v, at[0] - at[2] + 4f, at[1] - at[3] + 4f)
        val dropped = FloatArray(4).also { assertTrue(v.demoDrag(it)) }
        assertEquals(at[0] + 4f, dropped[0], 0.5f)
        assertEquals("1 of 9 pieces placed", status(controller.get()))

        controller = controller.recreate()
        v = board(controller.get())
        assertEquals("1 of 9 pieces placed", status(controller.get()))
        assertArrayEquals(dropped, FloatArray(4).also { assertTrue(v.demoDrag(it)) }, 0.01f)

        val (w, h) = v.width to v.height
        RuntimeEnvironment.setQualifiers("+land")
        // Robolectric's configurationChange recreates the screen but leaves its window unshown.
        controller = controller.configurationChange().visible()
        v = board(controller.get())
        assertEquals("1 of 9 pieces placed", status(controller.get()))
        val turned = FloatArray(4).also { assertTrue(v.demoDrag(it)) }
        // Loose pieces keep their place as a share of the board view.
        assertTrue(v.width > v.height)
        assertEquals(dropped[0] / w, turned[0] / v.width, 0.01f)
        assertEquals(dropped[1] / h, turned[1] / v.height, 0.01f)
    }

    @Test fun cutEdgesFitTheirNeighbours() {
        for (n in listOf(4, 6, 9)) {
            val cut = JigsawCut.create(n, 7L)
            // The left piece's right edge, walked down, is the right piece's left edge walked up.
            val left = cut.outline(0, 0, 100f, 80f).toList().chunked(2)
            val right = cut.outline(1, 0, 100f, 80f).toList().chunked(2)
            val a = left.subList(3, 16)
            val b = (listOf(right[right.size - 13]) + right.takeLast(12)).reversed().map { listOf(it[0] + 100f, it[1]) }
            a.zip(b).forEach { (p, q) -> assertEquals(p[0], q[0], 0.01f); assertEquals(p[1], q[1], 0.01f) }
        }
    }
}
