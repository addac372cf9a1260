package welvara.kids.v4

import android.content.Intent
import android.content.res.AssetManager
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowToast
import welvara.kids.Host
import welvara.kids.R
import welvara.kids.v4.Screens.card
import welvara.kids.v4.Screens.idle
import welvara.kids.v4.Screens.next
import welvara.kids.v4.Screens.player
import welvara.kids.v4.Screens.shownTexts
import welvara.kids.v4.Screens.tap
import welvara.kids.v4.Screens.text
import welvara.kids.v4.Screens.until
import java.io.FileNotFoundException
import java.io.InputStream
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Job 4: the videos list and the player, for songs, and the rules the player rests on. */
@RunWith(RobolectricTestRunner::class)
class SongsTest {
    private val app by lazy { Host.app() }

    @Before fun setUp() { app; Screens.smoothTime(); Screens.decoders() }

    private fun open(song: Int) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("index", song)).setup().also { idle(300) }

    @Test fun homeOpensTheSongsListAndTheSongsPlayer() {
        Prefs.of(app).favorites = setOf("veg")
        Prefs.of(app).autoplay = false
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(500)
        tap(card(home, "Songs"))
        val videos = next(home, VideosActivity::class.java).get()
        val texts = shownTexts(videos)
        for (s in Catalog.songs) assertTrue(app.getString(s.title) in texts)
        assertTrue("4:09" in texts && "1:58" in texts && "6:06" in texts)
        assertEquals(4, texts.count { it == "HD" })
        tap(card(videos, "Favourites"))
        assertEquals(listOf("Songs", "All", "Favourites", "Vegetables Song", "4:04", "HD"), shownTexts(videos))
        tap(card(videos, "All"))
        tap(card(videos, "Wash Your Hands"))

        val pa = next(videos, PlayerActivity::class.java).get()
        val p = player(pa)
        assertEquals(listOf("Wash Your Hands", "2 / 11"), listOf(text(pa, R.id.v4Title), text(pa, R.id.v4Count)))
        for (chip in intArrayOf(R.id.v4Autoplay, R.id.v4Repeat, R.id.v4Hd, R.id.v4Fav))
            assertTrue(pa.findViewById<android.view.View>(chip).isShown)
        assertTrue(until { p.isPlaying })
        tap(pa.findViewById(R.id.v4PlayPause))
        assertFalse(p.playWhenReady)
        tap(pa.findViewById(R.id.v4PlayPause))
        assertTrue(p.playWhenReady)
        // Previous and next, at the start of the list too, where the song starts again.
        tap(pa.findViewById(R.id.v4PrevLeft))
        assertEquals(listOf("Fruit Song", "1 / 11"), listOf(text(pa, R.id.v4Title), text(pa, R.id.v4Count)))
        tap(pa.findViewById(R.id.v4PrevLeft))
        assertEquals("1 / 11", text(pa, R.id.v4Count))
        repeat(12) { tap(pa.findViewById(R.id.v4NextRight)) }
        assertEquals(listOf("My Mother", "11 / 11"), listOf(text(pa, R.id.v4Title), text(pa, R.id.v4Count)))
        // The seek bar, in seconds.
        assertTrue(until { pa.findViewById<SeekBar>(R.id.v4Seek).max == 1 })
    }

    private fun uri(p: androidx.media3.common.Player) = p.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test fun chipsAreKeptAndHdSwitchesOnlyWhereThereIsAnHdFile() {
        val pa = open(1).get()
        val p = player(pa)
        tap(pa.findViewById(R.id.v4Autoplay))
        assertEquals("asset:///songs_hd/04_hands.mp4", uri(p))
        tap(pa.findViewById(R.id.v4Hd))
        assertFalse(Prefs.of(app).preferHq)
        assertEquals("asset:///songs/04_hands.mp4", uri(p))
        repeat(3) { tap(pa.findViewById(R.id.v4NextRight)) }
        assertEquals("Alphabet Song", text(pa, R.id.v4Title))
        Prefs.of(app).preferHq = true
        tap(pa.findViewById(R.id.v4Hd))
        assertEquals(app.getString(R.string.v4_quality_hint), ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.of(app).preferHq)
        assertEquals("asset:///songs/03_alpha_sung.mp4", uri(p))
        tap(pa.findViewById(R.id.v4Repeat))
        tap(pa.findViewById(R.id.v4Fav))
        assertFalse(Prefs.of(app).autoplay)
        assertTrue(Prefs.of(app).repeatOne)
        assertEquals(setOf("alpha_sung"), Prefs.of(app).favorites)
        // A new player shows them as kept.
        val again = open(4).get()
        assertFalse(again.findViewById<SwitchCompat>(R.id.v4Autoplay).isChecked)
        assertTrue(again.findViewById<android.view.View>(R.id.v4Repeat).isSelected)
        assertTrue(again.findViewById<android.view.View>(R.id.v4Fav).isSelected)
        assertFalse(again.findViewById<android.view.View>(R.id.v4Hd).isSelected)
    }

    @Test fun aSongWatchedTo70PercentEarnsAndASkippedOrRepeatedOneNothing() {
        val pa = open(0).get()
        val p = player(pa)
        // Watched through: SONG_DONE's two stars, then the ad break, then the next song.
        assertTrue(until { text(pa, R.id.v4Count) == "2 / 11" })
        assertEquals("+2 ⭐", text(pa, R.id.v4StarPop))
        val earned = StarBank.balance(app)
        assertTrue(earned >= 2)
        // Dragged to its end at once: nothing, and autoplay goes on.
        val seek = pa.findViewById<SeekBar>(R.id.v4Seek)
        assertTrue(until { p.isPlaying && seek.max == 1 })
        val drag = shadowOf(seek).onSeekBarChangeListener
        drag.onStartTrackingTouch(seek); seek.progress = 1; drag.onStopTrackingTouch(seek)
        assertTrue(until { text(pa, R.id.v4Count) == "3 / 11" })
        assertEquals(earned, StarBank.balance(app))
        // Repeat-one: the song plays on and on, and its ends earn and move nothing.
        tap(pa.findViewById(R.id.v4Repeat))
        idle(5000)
        assertEquals("3 / 11", text(pa, R.id.v4Count))
        assertTrue(p.isPlaying)
        assertEquals(earned, StarBank.balance(app))
    }

    @Test fun leavingSavesTheResumePointThatHomeReopens() {
        Prefs.of(app).autoplay = false
        val player = open(2)
        assertTrue(until { player(player.get()).currentPosition >= 700 })
        player.pause()
        val saved = ResumePoint.load(app)!!
        assertEquals(ResumePoint.Kind.SONG to 2, saved.kind to saved.index)
        assertTrue(saved.positionMs >= 700)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(500)
        tap(home.findViewById(R.id.v4Resume))
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(saved.positionMs, intent.getLongExtra("pos", 0))
        val again = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        idle(350)
        assertEquals("Vegetables Song", text(again, R.id.v4Title))
        assertTrue(player(again).currentPosition >= 700)
    }

    @Test @Config(shadows = [ShadowPackMissing::class])
    fun aSongWhosePackIsMissingSaysPreparingAndCloses() {
        val pa = open(5).get()
        assertEquals(app.getString(R.string.v4_preparing), ShadowToast.getTextOfLatestToast())
        assertTrue(pa.isFinishing)
    }
}

/** A host on which the more-songs pack lacks one file, as before the pack is installed. */
@Implements(AssetManager::class)
class ShadowPackMissing : ShadowArscAssetManager14() {
    @RealObject lateinit var assets: AssetManager

    @Implementation
    fun open(fileName: String, accessMode: Int): InputStream =
        if (fileName == "songs/02_alpha_music.mp4") throw FileNotFoundException(fileName)
        else reflector(Open::class.java, assets).open(fileName, accessMode)

    @ForType(AssetManager::class)
    interface Open { @Direct fun open(fileName: String, accessMode: Int): InputStream }
}
