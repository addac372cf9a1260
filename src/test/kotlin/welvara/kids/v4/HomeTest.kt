/*
 * Starts the app from its launcher intent and checks that the intro forwards to Home with the
 * welcome flag. It also checks that picking a companion stores it, applies its night theme and
 * awards the daily stars. Last, it checks that every clickable card and the star counter start
 * their expected activity, which must stay open. Each test resets the host through the lazy app
 * before building Home.
 */
package welvara.kids.v4

import android.app.Activity
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import welvara.kids.BALOON
import welvara.kids.ColoringCategoriesActivity
import welvara.kids.Host
import welvara.kids.LINKLINE
import welvara.kids.PianoActivity
import welvara.kids.R

/** The start from the launcher, and Home's cards. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app by lazy { Host.app() }

    @Before fun setUp() { app }

    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Two idle seconds let Home finish its posted work before the test reads its views.
        Host.idle(2)
        return home
    }

    /** A finger down and up at the middle of [v]'s visible part, through the activity. */
    private fun touch(activity: Activity, v: View) {
        // getGlobalVisibleRect returns false when no part of the view is on screen, so the test
        // fails before it sends a tap that would hit nothing.
        val r = Rect().also { assertTrue(v.getGlobalVisibleRect(it)) }
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share one down time and the visible centre. They are dispatched through
            // the activity, so the hierarchy routes them as it routes a finger.
            val ev = MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0)
            activity.dispatchTouchEvent(ev)
            ev.recycle()
        }
    }

    @Test fun launcherOpensHomeWhosePickerStoresSalimAndShowsHisWorld() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val intro = Robolectric.buildActivity(IntroActivity::class.java, launch).setup().get()
        // The intro finishes itself at once and forwards to Home with EXTRA_WELCOME set.
        assertTrue(intro.isFinishing)
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(HomeActivity.EXTRA_WELCOME, false))

        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        Host.idle(2)
        val picker = home.findViewById<View>(R.id.v4Picker)
        assertEquals(View.VISIBLE, picker.visibility)
        assertEquals("Layla", home.findViewById<View>(R.id.v4PickLaylaView).contentDescription)
        val salim = home.findViewById<View>(R.id.v4PickSalimView)
        assertEquals("Salim", salim.contentDescription)

        // A real touch, not performClick, goes through the picker's touch handling. Five idle
        // seconds let the choice be saved and the screen updated.
        touch(home, salim)
        Host.idle(5)
        assertEquals(Characters.SALIM, Prefs.of(app).companionId)
        assertEquals(Characters.SALIM, Characters.current(app)!!.id)
        assertEquals(View.GONE, picker.visibility)
        assertEquals("Salim", home.findViewById<View>(R.id.v4Companion).contentDescription)
        // Salim's world is the night: its background on the root and the window, its stars decor.
        assertEquals(WorldTheme.NIGHT, WorldTheme.current(home))
        val night = R.drawable.bg_v4_night
        assertEquals(night, shadowOf(home.findViewById<View>(R.id.v4HomeRoot).background).createdFromResId)
        assertEquals(night, shadowOf(home.window.decorView.background).createdFromResId)
        // The daily visit's three stars, shown on the counter.
        assertEquals(3, StarBank.balance(app))
        assertEquals("3", home.findViewById<android.widget.TextView>(R.id.v4Stars).text.toString())
    }

    @Test fun eachCardAndTheStarCounterOpenTheirScreen() {
        // A companion is stored before Home starts, so the cards are tested from a state in which
        // one is already chosen.
        Prefs.of(app).companionId = Characters.LAYLA
        val home = home()
        // Only clickable children are kept, taken column by column in layout order. That order
        // must match expected, one activity per card, ten in all.
        val cards = home.findViewById<ViewGroup>(R.id.v4Columns).let { strip ->
            (0 until strip.childCount).flatMap { c ->
                val col = strip.getChildAt(c) as ViewGroup
                (0 until col.childCount).map { col.getChildAt(it) }.filter { it.isClickable }
            }
        }
        val expected = listOf(VideosActivity::class.java, StoriesActivity::class.java,
            LearnHubActivity::class.java, StoreActivity::class.java, BALOON::class.java,
            LINKLINE::class.java, ColoringCategoriesActivity::class.java, PianoActivity::class.java,
            MemoryActivity::class.java, PuzzleActivity::class.java)
        assertEquals(expected.size, cards.size)
        // The star counter is tapped last and must open the store, like its card.
        val taps = cards.zip(expected) + (home.findViewById<View>(R.id.v4Stars) to StoreActivity::class.java)
        for ((card, cls) in taps) {
            card.performClick()
            Host.idle(1)
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(cls.name, intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(cls.name) as Class<Activity>, intent).setup()
            Host.idle(3)
            assertFalse(cls.simpleName, screen.get().isFinishing)
            screen.pause().stop().destroy()
        }
    }
}
