/*
 * Checks four classes directly, with no screen. SongBook.parse filters and defaults songs from
 * JSON, and SongPlayer judges key presses. UndoHistory bounds and moves through its states, and
 * RenderLoop ends when its own frame and another thread both stop it.
 */
package welvara.kids

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import welvara.kids.piano.SongBook
import welvara.kids.piano.SongPlayer
import welvara.kids.piano.SongPlayer.Step
import welvara.kids.view.RenderLoop
import welvara.kids.view.UndoHistory

/** The rules of the classes nothing calls yet: the piano song book and player, the undo history and the render loop. */
@RunWith(RobolectricTestRunner::class)
class UncalledRulesTest {
    @Test fun songBookKeepsGoodSongsAndDefaultsBadBeatsAndPhrases() {
        // Of these ten entries only twinkle, with its id trimmed, and b survive. The entries
        // dropped have a blank id, note 8, note 2.5, the string "3", empty notes, beatMs 100 or no
        // notes, and one is a bare number.
        val songs = SongBook.parse("""{"songs": [
            {"id": " twinkle ", "ar": "نجمة", "en": "Star", "notes": [0, 0, 4, 4.0], "beats": [1, 0.5, 2, 8],
             "phrases": [2, 2], "beatMs": 300, "tts_ar": "نجمة صغيرة"},
            {"id": "b", "notes": [1, 2, 3], "beats": [1, 0], "phrases": [2, 2]},
            {"id": "", "notes": [1]}, {"id": "c", "notes": [8]}, {"id": "d", "notes": [2.5]},
            {"id": "e", "notes": ["3"]}, {"id": "f", "notes": []}, {"id": "g", "notes": [1], "beatMs": 100},
            {"id": "h"}, 7]}""")
        assertEquals(listOf("twinkle", "b"), songs.map { it.id })
        val (t, b) = songs
        assertArrayEquals(intArrayOf(0, 0, 4, 4), t.notes)
        assertArrayEquals(intArrayOf(2, 2), t.phrases)
        // Beat 1 is 0.5, so 0.5 × beatMs 300 gives 150 ms.
        assertEquals(150L, t.durationMs(1))
        // Phrases [2, 2] split the four notes into 0 until 2 and 2 until 4, so note 3 falls in the
        // second.
        assertEquals(2 until 4, t.phraseAt(3))
        assertEquals("نجمة صغيرة", t.ttsAr)
        // b has two beats for three notes, so every beat becomes 1. Its phrases total 4 for 3
        // notes, so they collapse to a single phrase of 3.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f), b.beats, 0f)
        assertArrayEquals(intArrayOf(3), b.phrases)
        assertEquals(SongBook.DEFAULT_BEAT_MS, b.beatMs)
        assertNull(b.ttsAr)
        // Null, blank, truncated JSON, a top-level array and a non-array songs field each give an
        // empty list instead of throwing.
        for (broken in listOf(null, " ", "{\"songs\": [", "[1]", "{\"songs\": 3}")) assertEquals(emptyList<Any>(), SongBook.parse(broken))
    }

    @Test fun songPlayerPressGivesRightWrongThenDone() {
        val player = SongPlayer(SongBook.parse("""{"songs": [{"id": "s", "notes": [2, 5, 1]}]}""").single())
        // Wrong presses raise wrongStreak and a right press resets it. Only notes 2 and 1 were
        // right on the first try, so firstTryRight is 2.
        assertEquals(Step.RIGHT, player.press(2))
        assertEquals(Step.WRONG, player.press(3))
        assertEquals(Step.WRONG, player.press(2))
        assertEquals(2, player.wrongStreak)
        assertEquals(Step.RIGHT, player.press(5))
        assertEquals(0, player.wrongStreak)
        assertEquals(Step.DONE, player.press(1))
        assertEquals(2, player.firstTryRight)
        assertTrue(player.isDone)
        assertNull(player.expected)
        assertEquals(Step.IGNORED, player.press(1))
        // restore(1) returns to position 1, expecting 5 again, and resets firstTryRight to 0.
        player.restore(1)
        assertEquals(5, player.expected)
        assertEquals(0, player.firstTryRight)
    }

    @Test fun undoHistoryKeepsItsCapacityAndDropsRedoOnPush() {
        // A capacity of 0 is raised to 1. At capacity 3, pushing a to d drops a. Undo then gives
        // c, then b, then null.
        val h = UndoHistory<String>(0)
        assertEquals(1, h.capacity)
        h.capacity = 3
        assertNull(h.undo())
        listOf("a", "b", "c", "d").forEach(h::push)
        assertEquals(3, h.size)
        assertEquals("c", h.undo())
        assertEquals("b", h.undo())
        assertNull(h.undo())
        assertEquals("c", h.redo())
        // Pushing after an undo discards the redo entry. The history is then b, c, e with e
        // current.
        h.push("e")
        assertFalse(h.canRedo)
        assertNull(h.redo())
        assertEquals("c", h.undo())
        // Shrinking to 1 keeps only the current entry, so nothing is left to undo.
        h.capacity = 1
        assertEquals(1, h.size)
        assertEquals("c", h.current)
        assertFalse(h.canUndo)
    }

    @Test fun aRenderLoopWhoseFrameStopsItWhileAnotherThreadStopsItEnds() {
        lateinit var loop: RenderLoop
        // The frame leaves its sleep only when interrupted and then calls stop from inside the
        // loop's own thread, while a second thread calls stop too.
        loop = RenderLoop("frames") { try { Thread.sleep(10_000) } catch (_: InterruptedException) { loop.stop() } }
        assertTrue(loop.start())
        Thread.sleep(100)
        // The outer thread is a daemon and is joined for at most 5 s, so a hang shows up as a
        // failed assertion rather than a stuck JVM.
        val outer = Thread { loop.stop() }.apply { isDaemon = true; start(); join(5_000) }
        assertFalse(outer.isAlive)
        assertFalse(loop.isAlive)
    }
}
