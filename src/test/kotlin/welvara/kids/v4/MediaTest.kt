/*
 * Drives the media screens end to end under Robolectric: each test opens Home or the player
 * directly, taps views by label or id, and checks headings, player items, prefs and the star
 * balance. Every tap and new screen is followed by idling the main looper in 50 ms steps with
 * short real sleeps, so ExoPlayer's own thread keeps up with app time. Each built controller is
 * kept in screens and closed newest first after the test, and the decoder lookup cache is cleared
 * on both sides of each test, so no player or codec lookup carries into the next one.
 */
package welvara.kids.v4

import android.app.Activity
import android.content.Intent
import android.content.res.AssetManager
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import welvara.kids.ColoringCategoriesActivity
import welvara.kids.Host
import welvara.kids.R
import java.io.FileNotFoundException
import java.io.InputStream
import java.time.Duration

/** Songs, stories with the sleep timer, and lessons, from Home to the player. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Created on first read; setUp reads it first, and later reads reuse the same instance.
     */
    private val app by lazy { Host.app() }

    /**
     * The host: animations take their time on the app's clock rather than jumping it, and an
     * H.264 decoder (the placeholder files' video) lets the player follow its position closely.
     */
    @Before fun setUp() {
        // Reading the property here makes Host.app() run before any shadow is configured.
        app
        ShadowChoreographer.setPaused(true)
        // The advertised format is 160×90 H.264, High profile at level 5.2, with flexible YUV
        // 4:2:0 output; MediaCodecUtil reads these capabilities when choosing a decoder.
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        // The name "avc" ties this list entry to the decoder registered on the next line, so the
        // two names must match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setCapabilities(caps).build())
        // Input and output buffers hold 64,000 bytes each, and the codec copies every input buffer
        // straight into the output, so frames pass through undecoded.
        ShadowMediaCodec.addDecoder("avc", ShadowMediaCodec.CodecConfig(64_000, 64_000) { i, o -> o.put(i) })
        // MediaCodecUtil keeps decoder lookups in a static cache; clearing it makes the player
        // query the list that now holds "avc" instead of a result kept from an earlier test.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Every screen a test opens; closing them releases their players before the host resets. */
    private val screens = ArrayList<ActivityController<*>>()

    /** The screens and the decoder go with the test; ExoPlayer must not keep them for the next one. */
    @After fun tearDown() {
        // Newest first, so a player closes before the screen that started it; close() takes each
        // controller through to destroyed.
        screens.asReversed().forEach { it.close() }
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * Advances app time in whole 50 ms steps with a 10 ms real sleep after each, giving the
     * player's thread time to act; ms is rounded down, so idle(120) runs two steps (100 ms) and
     * anything under 50 runs none.
     */
    private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
    }
    /** Idles until [done], for at most 10 s of app time; the player's thread gets time to follow. */
    private fun until(done: () -> Boolean): Boolean {
        // done() is checked before each step and once more after the 200th, so a condition that
        // turns true on the very last step still counts.
        repeat(200) { if (done()) return true; idle(50) }
        return done()
    }
    /**
     * Half a second of app time after each click lets animations and player work settle before the
     * next assertion.
     */
    private fun tap(v: View) { v.performClick(); idle(500) }
    /**
     * Depth-first, parent before children, children in index order; texts() and card() depend on
     * this order.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun shown(v: View) = all(v).filter { it.isShown }
    /**
     * Buttons and switches are TextViews too, so their labels appear in layout order; a view
     * inside a hidden parent is left out because isShown checks every ancestor.
     */
    private fun texts(a: Activity) = shown(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    /** The card described as [name], or else the view showing it. */
    private fun card(v: View, name: String) = shown(v).let { views ->
        views.singleOrNull { it.contentDescription == name } ?: views.single { (it as? TextView)?.text.toString() == name }
    }
    private fun tap(a: Activity, name: String) = tap(card(a.window.decorView, name))
    private fun tap(a: Activity, id: Int) = tap(a.findViewById<View>(id))
    /**
     * Takes the next intent that from started, checks its target class, then builds the target
     * from that same intent so its extras arrive as sent; setup() runs create, start and resume.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get().also { idle(300) }
    }
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).also { screens += it }.setup().get().also { idle(500) }
    /**
     * Opens the player without a list: "index" picks the item, and kind, when given, becomes a
     * boolean extra of that name, as "story" and "lesson" below. Returns the controller so a test
     * can drive the lifecycle, as pause() does in the resume test.
     */
    private fun open(i: Int, kind: String? = null) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("index", i).apply { kind?.let { putExtra(it, true) } })
        .also { screens += it }.setup().also { idle(300) }
    /**
     * The cast fails if the view holds any other Player.
     */
    private fun player(a: Activity) = a.findViewById<PlayerView>(R.id.v4PlayerView).player as ExoPlayer
    /**
     * Defaults to the item playing now; !! fails if that item has no local configuration.
     */
    private fun uri(p: ExoPlayer, i: Int = p.currentMediaItemIndex) = p.getMediaItemAt(i).localConfiguration!!.uri.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Title and count as one string, for example "Wash Your Hands 2 / 11".
     */
    private fun heading(a: Activity) = text(a, R.id.v4Title) + " " + text(a, R.id.v4Count)
    /**
     * Mimics a finger by calling the bar's own listener in order: touch start, new progress, touch
     * end, so code acting at the end of a drag sees the final value.
     */
    private fun drag(seek: SeekBar, s: Int) = shadowOf(seek).onSeekBarChangeListener.run {
        onStartTrackingTouch(seek); seek.progress = s; onStopTrackingTouch(seek)
    }

    @Test fun songsFromHome() {
        // Written before Home opens, so every screen starts with "veg" as the only favourite and
        // autoplay off, keeping the player on one song.
        Prefs.of(app).favorites = setOf("veg")
        Prefs.of(app).autoplay = false
        val home = home()
        tap(home, "Songs")
        val videos = next(home, VideosActivity::class.java)
        val all = texts(videos)
        assertTrue(Catalog.songs.all { app.getString(it.title) in all } && "6:06" in all)
        assertEquals(4, all.count { it == "HD" })
        tap(videos, "Favourites")
        // The filter leaves the two chips and the single favourite row with its duration and
        // badge.
        assertEquals(listOf("Songs", "All", "Favourites", "Vegetables Song", "4:04", "HD"), texts(videos))
        tap(videos, "All")
        tap(videos, "Wash Your Hands")
        val pa = next(videos, PlayerActivity::class.java)
        val p = player(pa)
        assertEquals("Wash Your Hands 2 / 11", heading(pa))
        assertTrue(texts(pa).containsAll(listOf("Autoplay", "🔂", "HD", "♥")))
        assertTrue(until { p.isPlaying })
        tap(pa, R.id.v4PlayPause)
        assertFalse(p.playWhenReady)
        tap(pa, R.id.v4PlayPause)
        assertTrue(p.playWhenReady)
        // The heading stops at the ends instead of wrapping: two steps back from 2 land on 1 and
        // stay, and twelve steps forward from 1 stop at 11.
        repeat(2) { tap(pa, R.id.v4PrevLeft) }
        assertEquals("Fruit Song 1 / 11", heading(pa))
        repeat(12) { tap(pa, R.id.v4NextRight) }
        assertEquals("My Mother 11 / 11", heading(pa))
    }

    @Test fun songChipsAreKeptAndHdSwitchesOnlyWhereThereIsAnHdFile() {
        val pa = open(1).get()
        val p = player(pa)
        tap(pa, R.id.v4Autoplay)
        // With no HD preference written, index 1 starts on its songs_hd file.
        assertEquals("asset:///songs_hd/04_hands.mp4", uri(p))
        // Turning HD off writes preferHq false and reloads the same song from the plain songs
        // folder.
        tap(pa, R.id.v4Hd)
        assertEquals(false to "asset:///songs/04_hands.mp4", Prefs.of(app).preferHq to uri(p))
        // Three steps from 2 / 11 reach 5 / 11, a song with no HD file.
        repeat(3) { tap(pa, R.id.v4NextRight) }
        assertEquals("Alphabet Song 5 / 11", heading(pa))
        Prefs.of(app).preferHq = true
        // With HD preferred but no HD file, the tap only shows the hint: preferHq stays true and
        // the plain file keeps playing.
        tap(pa, R.id.v4Hd)
        assertEquals(app.getString(R.string.v4_quality_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(true to "asset:///songs/03_alpha_sung.mp4", Prefs.of(app).preferHq to uri(p))
        tap(pa, R.id.v4Repeat)
        tap(pa, R.id.v4Fav)
        Prefs.of(app).run { assertEquals(Triple(false, true, setOf("alpha_sung")), Triple(autoplay, repeatOne, favorites)) }
        // A new screen reads it all back from Prefs; HD shows unselected because this song has no
        // HD file, even though HD is preferred.
        val again = open(4).get()
        assertFalse(again.findViewById<SwitchCompat>(R.id.v4Autoplay).isChecked)
        assertEquals(listOf(true, true, false),
            listOf(R.id.v4Repeat, R.id.v4Fav, R.id.v4Hd).map { again.findViewById<View>(it).isSelected })
    }

    @Test fun aSongWatchedTo70PercentEarnsAndASkippedOrRepeatedOneNothing() {
        val pa = open(0).get()
        val p = player(pa)
        // Watched through: SONG_DONE's stars, then the ad break, then the next song (not the one after).
        assertTrue(until { text(pa, R.id.v4Count) == "2 / 11" })
        assertEquals("+2 ⭐", text(pa, R.id.v4StarPop))
        val earned = StarBank.balance(app)
        // At least the two shown; later checks compare against this exact value.
        assertTrue(earned >= 2)
        // Dragged to its end at once: nothing, and autoplay goes on.
        assertTrue(until { p.isPlaying })
        drag(pa.findViewById(R.id.v4Seek), 1)
        assertTrue(until { text(pa, R.id.v4Count) == "3 / 11" })
        assertEquals(earned, StarBank.balance(app))
        // Repeat-one: the song plays on, and its ends earn and move nothing.
        tap(pa, R.id.v4Repeat)
        idle(5000)
        assertEquals(Triple("3 / 11", true, earned), Triple(text(pa, R.id.v4Count), p.isPlaying, StarBank.balance(app)))
    }

    @Test fun aSongPlayedOnFromASeekBackAfterItsEndEndsAgain() {
        Prefs.of(app).autoplay = false
        val pa = open(0).get()
        val p = player(pa)
        assertTrue(until { p.isPlaying })
        assertTrue(until { !p.playWhenReady })   // held at its end
        // Autoplay is turned on only after the hold, so it is the second ending, reached by
        // playing on from the start, that moves to 2 / 11.
        tap(pa, R.id.v4Autoplay)
        drag(pa.findViewById(R.id.v4Seek), 0)
        tap(pa, R.id.v4PlayPause)
        assertTrue(until { text(pa, R.id.v4Count) == "2 / 11" })
    }

    @Test fun leavingSavesTheResumePointThatHomeReopens() {
        Prefs.of(app).autoplay = false
        // Index 2 is Vegetables Song, without autoplay, so it stays put while it passes 700 ms.
        val first = open(2)
        assertTrue(until { player(first.get()).currentPosition >= 700 })
        // Pausing the screen is what saves the point; the load right after must find the song
        // kind, the index and at least that position.
        first.pause()
        val saved = ResumePoint.load(app)!!
        assertEquals(ResumePoint.Kind.SONG to 2, saved.kind to saved.index)
        assertTrue(saved.positionMs >= 700)
        val home = home()
        tap(home, R.id.v4Resume)
        val again = next(home, PlayerActivity::class.java)
        assertEquals("Vegetables Song 3 / 11", heading(again))
        assertTrue(player(again).currentPosition >= 700)
        // A game opened from Home is the point in its turn.
        tap(home, "Coloring")
        next(home, ColoringCategoriesActivity::class.java)
        val back = home()
        // After Coloring is opened, a new Home labels its resume button with that game and reopens
        // it.
        assertEquals("Continue Coloring", back.findViewById<View>(R.id.v4Resume).contentDescription)
        tap(back, R.id.v4Resume)
        next(back, ColoringCategoriesActivity::class.java)
    }

    @Test @Config(shadows = [ShadowPackMissing::class])
    fun aSongWhosePackIsMissingSaysPreparingAndCloses() {
        // Under the shadow, opening index 5 must show the preparing toast and finish rather than
        // play.
        val pa = open(5).get()
        assertEquals(app.getString(R.string.v4_preparing), ShadowToast.getTextOfLatestToast())
        assertTrue(pa.isFinishing)
    }

    /** Home, the stories card, the list and the first story. */
    private fun storyFromHome(): List<Activity> {
        // Returns all three screens in order so the sleep-timer test can check that each one
        // finishes.
        val home = home()
        tap(home, "Bedtime Stories")
        val stories = next(home, StoriesActivity::class.java)
        assertEquals(listOf("Bedtime Stories", "The Sleepy Moon", "0:01", "Counting Stars", "0:01",
            "The Quiet Sea", "0:01"), texts(stories))
        tap(stories, "The Sleepy Moon")
        return listOf(home, stories, next(stories, PlayerActivity::class.java))
    }

    @Test fun storiesFromHome() {
        val pa = storyFromHome()[2]
        val p = player(pa)
        assertEquals("The Sleepy Moon 1 / 3", heading(pa))
        // A story is its main file followed by three copies of its tail file, four items in all.
        assertEquals(listOf("asset:///stories/moon.mp4") + List(3) { "asset:///stories/moon_tail.mp4" },
            (0 until p.mediaItemCount).map { uri(p, it) })
        assertEquals(listOf(true, false), listOf(R.id.v4SleepChip, R.id.v4Fav).map { pa.findViewById<View>(it).isShown })
        // Reaching the last tail copy has already paid STORY_DONE once, and moving on to the next
        // story adds nothing.
        assertTrue(until { p.currentMediaItemIndex == 3 })
        assertEquals(StarBank.Reason.STORY_DONE.stars, StarBank.balance(app))
        assertTrue(until { heading(pa) == "Counting Stars 2 / 3" })
        assertEquals(StarBank.Reason.STORY_DONE.stars, StarBank.balance(app))
    }

    @Test fun theStorySeekBarSpansTheMainFileAndEveryTailCopy() {
        val pa = open(0, "story").get()
        val p = player(pa)
        val seek = pa.findViewById<SeekBar>(R.id.v4Seek)
        assertTrue(until { p.duration > 0 && seek.max > 0 })
        // Pausing keeps the position still during the seek checks.
        tap(pa, R.id.v4PlayPause)
        assertEquals(0, p.currentMediaItemIndex)
        // The main file as it plays, then three tails counted as 300 s each.
        assertEquals((p.duration + 900_000) / 1000, seek.max.toLong())
        drag(seek, 302)
        // 302 s passes the main file and one 300 s tail slot, so it lands in item 2 at the
        // remainder.
        assertEquals(2 to 302_000 - p.duration - 300_000, p.currentMediaItemIndex to p.currentPosition)
        drag(seek, 0)
        assertEquals(0 to 0L, p.currentMediaItemIndex to p.currentPosition)
        // A jump into the tail earns nothing.
        drag(seek, 302)
        // Playing on from inside the tail reaches the second story with the balance still 0.
        tap(pa, R.id.v4PlayPause)
        assertTrue(until { text(pa, R.id.v4Count) == "2 / 3" })
        assertEquals(0, StarBank.balance(app))
    }

    @Test fun theSleepChipSetsCancelsAndAtTheEndPausesAndClosesEveryScreen() {
        val screens = storyFromHome()
        val pa = screens[2]
        val chip = pa.findViewById<TextView>(R.id.v4SleepChip)
        assertEquals("Sleep timer", chip.text.toString())
        // Opens the chip's dialog and taps the option by its label inside the dialog's own window.
        fun choose(label: String) { tap(chip); tap(card(ShadowDialog.getLatestDialog().window!!.decorView, label)) }
        choose("15 minutes")
        assertEquals("15 min left" to true, chip.text.toString() to chip.isSelected)
        choose("Turn off the timer")
        assertEquals("Sleep timer", chip.text.toString())
        choose("15 minutes")
        // Calls idleFor directly, since idle() would add 10 ms of real sleep for each of the
        // 16,800 steps in 14 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertEquals("1 min left", chip.text.toString())
        assertTrue(player(pa).playWhenReady && screens.none { it.isFinishing })
        // The last minute pauses the player and finishes all three screens, Home included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(player(pa).playWhenReady)
        assertTrue(screens.all { it.isFinishing })
    }

    @Test fun learnFromHome() {
        val home = home()
        tap(home, "Learn")
        val hub = next(home, LearnHubActivity::class.java)
        assertEquals(listOf("Learn", "Arabic Letters", "28 lessons", "Arabic Numbers", "10 lessons",
            "English Letters", "26 lessons", "English Numbers", "10 lessons"), texts(hub))
        tap(hub, "English Letters")
        val lessons = next(hub, LessonsActivity::class.java)
        // 26 rows, one per letter, in the form "Letter Aa".
        assertEquals(listOf("English Letters") + ('a'..'z').map { "Letter ${it.uppercaseChar()}$it" }, texts(lessons))
        tap(lessons, "Letter Cc")
        val pa = next(lessons, PlayerActivity::class.java)
        assertEquals("Letter Cc 3 / 26", heading(pa))
        assertEquals("asset:///lessons/en_letters/en_l03_c.mp4", uri(player(pa)))
        tap(pa, R.id.v4PrevLeft)
        assertEquals("Letter Bb 2 / 26", heading(pa))
    }

    @Test fun aLessonStepOrEndThatWouldLeaveItsGroupRewindsInstead() {
        // The last Arabic letter: its end stays there, and next rewinds it.
        val last = open(27, "lesson").get()
        assertTrue(until { player(last).currentPosition >= 1000 })
        // One more second after passing 1 s of play, so the end is reached and held.
        idle(1000)
        assertEquals("Arabic letter ي 28 / 28", heading(last))
        tap(last, R.id.v4NextRight)
        assertEquals("Arabic letter ي 28 / 28" to 0L, heading(last) to player(last).currentPosition)
        // The first English letter: previous rewinds it.
        val first = open(38, "lesson").get()
        assertTrue(until { player(first).currentPosition > 0 })
        // Clicked without idling, so the rewind must show at once.
        first.findViewById<View>(R.id.v4PrevLeft).performClick()
        assertEquals("Letter Aa 1 / 26" to 0L, heading(first) to player(first).currentPosition)
    }
}

/** A host on which the more-songs pack lacks one file, as before the pack is installed. */
@Implements(AssetManager::class)
class ShadowPackMissing : ShadowArscAssetManager14() {
    /**
     * The real AssetManager behind this shadow, which calls other than the refused name reach.
     */
    @RealObject lateinit var assets: AssetManager

    /**
     * Only this one name fails, with FileNotFoundException as a missing file would; every other
     * name goes to the real open.
     */
    @Implementation
    fun open(fileName: String, accessMode: Int): InputStream =
        if (fileName == "songs/02_alpha_music.mp4") throw FileNotFoundException(fileName)
        else reflector(Open::class.java, assets).open(fileName, accessMode)

    @ForType(AssetManager::class)
    interface Open { @Direct fun open(fileName: String, accessMode: Int): InputStream }
}
