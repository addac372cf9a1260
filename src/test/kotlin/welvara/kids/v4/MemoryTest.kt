package welvara.kids.v4

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import welvara.kids.Host
import welvara.kids.R

/** The memory game, from Home's card to the win and a new deal. */
@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val app by lazy { Host.app() }

    @Before fun setUp() { app }

    private fun body(g: MemoryActivity) = g.findViewById<FrameLayout>(R.id.board).getChildAt(0) as LinearLayout
    private fun status(g: MemoryActivity) = (body(g).getChildAt(0) as TextView).text.toString()
    private fun cards(g: MemoryActivity): List<ImageView> = (body(g).getChildAt(1) as LinearLayout).let { grid ->
        (0 until grid.childCount).flatMap { r -> (grid.getChildAt(r) as LinearLayout).let { row -> (0 until row.childCount).map { row.getChildAt(it) as ImageView } } }
    }
    /** The level buttons follow the title in the game bar. */
    private fun level(g: MemoryActivity, i: Int) = g.findViewById<LinearLayout>(R.id.v4GameBar).getChildAt(5 + i)
    /** A face-up card names its friend; a face-down one has no description. */
    private fun face(c: View) = c.contentDescription?.toString()

    @Test fun memoryFromHomeDealsEachLevelAndPlaysToTheWin() {
        val game = Robolectric.buildActivity(MemoryActivity::class.java, Host.homeCard(R.string.city_memory)).setup().get()
        Host.idle(1)
        for ((i, n) in listOf(1 to 12, 2 to 20, 0 to 6)) {
            level(game, i).performClick()
            assertEquals(n, cards(game).size)
            assertTrue(cards(game).all { face(it) == null })
        }
        val before = StarBank.balance(game)
        // Plays as a child with a good memory: a card whose partner was seen goes with it.
        val seen = HashMap<Int, String>()
        var moves = 0
        while (ShadowDialog.getLatestDialog()?.isShowing != true) {
            val cs = cards(game)
            val a = cs.indices.first { face(cs[it]) == null }
            cs[a].performClick(); seen[a] = face(cs[a])!!
            val b = seen.entries.firstOrNull { it.key != a && it.value == seen[a] && face(cs[it.key]) == null }?.key
                ?: cs.indices.first { it != a && it !in seen && face(cs[it]) == null }
            cs[b].performClick(); seen[b] = face(cs[b])!!
            moves++
            Host.idle(1)
        }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("$moves moves", dialog.findViewById<TextView>(R.id.v4EndScore).text.toString())
        assertEquals("You won 2 stars!", dialog.findViewById<TextView>(R.id.v4EndStars).text.toString())
        assertEquals(before + 2, StarBank.balance(game))
        assertTrue(cards(game).all { face(it) != null })

        dialog.findViewById<View>(R.id.v4EndAgain).performClick()
        Host.idle(1)
        assertEquals(6, cards(game).size)
        assertTrue(cards(game).all { face(it) == null })
        assertEquals("0 moves", status(game))
    }

    @Test fun aMismatchTurnsBackAndAMatchStaysOpen() {
        val game = Robolectric.buildActivity(MemoryActivity::class.java).setup().get()
        level(game, 2).performClick()
        val cs = cards(game)
        // Pairs of neighbours until one differs; one that matches stays open.
        var a = 0
        while (true) {
            cs[a].performClick(); cs[a + 1].performClick()
            if (face(cs[a]) != face(cs[a + 1])) break
            Host.idle(1)
            assertNotNull(face(cs[a])); assertNotNull(face(cs[a + 1]))
            a += 2
        }
        var moves = a / 2 + 1
        assertEquals("$moves moves", status(game))
        // While a wrong pair waits to turn back, a third card stays down.
        cs[a + 2].performClick()
        assertNull(face(cs[a + 2]))
        Host.idle(1)
        assertNull(face(cs[a])); assertNull(face(cs[a + 1]))

        // Card a again, with each unknown card after it, until its partner turns up.
        var c = a + 1
        do {
            c++
            cs[a].performClick(); cs[c].performClick(); moves++
            val match = face(cs[a]) == face(cs[c])
            Host.idle(1)
        } while (!match)
        assertNotNull(face(cs[a])); assertNotNull(face(cs[c]))
        assertEquals("$moves moves", status(game))
        // A found pair ignores taps.
        cs[a].performClick(); cs[c].performClick()
        assertEquals("$moves moves", status(game))
    }
}
