/*
 * Checks the rules behind several screens with fixed inputs: jigsaw grid sizes, snapping and
 * clamping; a paint fill stopped by a broken outline; a per-window ad cap; pack and HD file
 * choice; and which language counts as Arabic. Only the paint test needs a laid-out view, and it
 * reads private fields by reflection.
 */
package welvara.kids.v4

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import welvara.kids.Host
import welvara.kids.R

/** The rules of the new classes that the screens rest on: the jigsaw cut, the paint fill, the ad budget, packs, language. */
@RunWith(RobolectricTestRunner::class)
class NewLogicTest {
    private val app by lazy { Host.app() }

    @Before fun setUp() { app }

    @Test fun jigsawCutsItsGridSnapsNearAndClampsPieces() {
        for ((pieces, grid) in listOf(4 to (2 to 2), 6 to (3 to 2), 9 to (3 to 3))) {
            // The fixed seed 7 makes each cut repeatable; a count with no grid here, such as 5,
            // must fail.
            val cut = JigsawCut.create(pieces, 7L)
            assertEquals(pieces, cut.count)
            assertEquals(grid, cut.cols to cut.rows)
        }
        assertTrue(runCatching { JigsawCut.create(5, 7L) }.isFailure)

        // These bound the snap distance on each axis, either sign: 29 snaps and 31 does not for a
        // 100-wide piece, 59 snaps and 61 does not for a 200-tall one.
        assertTrue(JigsawCut.snaps(29f, -29f, 100f, 100f))
        assertFalse(JigsawCut.snaps(31f, 0f, 100f, 100f))
        assertTrue(JigsawCut.snaps(0f, 59f, 100f, 200f))
        assertFalse(JigsawCut.snaps(0f, 61f, 100f, 200f))

        // A 40-wide piece on a 100 board keeps its centre in 20..80, so 5 rises to 20 and 99 falls
        // to 80; a piece wider than the board sits at the middle, 50.
        assertEquals(50f, JigsawCut.clampCentre(50f, 40f, 100f))
        assertEquals(20f, JigsawCut.clampCentre(5f, 40f, 100f))
        assertEquals(80f, JigsawCut.clampCentre(99f, 40f, 100f))
        assertEquals(50f, JigsawCut.clampCentre(10f, 120f, 100f))
    }

    @Test fun paintFillStaysInsideAnOutlineWithAOnePixelBreak() {
        val v = PaintStudioView(app).apply { load(R.drawable.char_1575); layout(0, 0, 1024, 1024) }
        fun <T> field(name: String) = PaintStudioView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(v) as T
        val lines = field<ByteArray>("linesAlpha")
        // Index of the first pixel of row 512, the row through the centre of the 1024-wide arrays.
        val mid = 512 * 1024
        var x = mid
        // Walks right to the first pixel counted as line, alpha 110 or more, reading each byte as
        // unsigned.
        while (lines[x].toInt() and 0xFF < 110) x++
        while (lines[x].toInt() and 0xFF >= 110) lines[x++] = 0   // a one-pixel break through the ring's left side
        val t = SystemClock.uptimeMillis()
        // One down touch at the centre fills there; the centre pixel must take the brush colour
        // while the corner stays white.
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 512f, 512f, 0).also { v.dispatchTouchEvent(it) }.recycle()
        assertEquals(listOf(v.color, Color.WHITE), listOf(field<IntArray>("px")[mid + 512], field<IntArray>("px")[0]))
    }

    @Test fun adBudgetStopsAtTheCapAndStartsAgainOnANewDay() {
        val left = { AdBudget.remaining(app, "reward_window", "rw_count", 3) }
        assertEquals(3, left())
        // Four records against a cap of 3 leave 0, not a negative count.
        repeat(4) { AdBudget.record(app, "reward_window", "rw_count") }
        assertEquals(0, left())
        // Storing a different window value makes the count start over at the full cap.
        Prefs.of(app).raw().edit().putInt("reward_window", 1).commit()
        assertEquals(3, left())
    }

    @Test fun packsGiveNullForAMissingFileAndHdOnlyWhenThereAndPreferred() {
        assertNull(Packs.uri(app, "songs_core", "songs/none.mp4"))
        val withHd = Catalog.songs.first { it.id == "fruit" }
        val withoutHd = Catalog.songs.first { it.id == "abc" }
        // HD is chosen only while preferHq holds and the song has an HD file.
        assertEquals("asset:///songs_hd/01_fruit.mp4", Packs.songUri(app, withHd).toString())
        assertEquals("asset:///songs/07_abc_song.mp4", Packs.songUri(app, withoutHd).toString())
        Prefs.of(app).preferHq = false
        assertEquals("asset:///songs/01_fruit.mp4", Packs.songUri(app, withHd).toString())
    }

    @Test fun arabicIsTheChosenLanguageOrTheDevicesWhenNoneIsChosen() {
        val prefs = Prefs.of(app)
        assertFalse(Lang.isArabic(app))
        RuntimeEnvironment.setQualifiers("ar")
        assertTrue(Lang.isArabic(app))
        // A chosen language wins over the device's locale in both directions; the locale counts
        // only when none is chosen.
        prefs.language = "en"
        assertFalse(Lang.isArabic(app))
        prefs.language = "ar"
        RuntimeEnvironment.setQualifiers("en")
        assertTrue(Lang.isArabic(app))
    }
}
