/*
 * Drives screens that are reached only through intents, under Robolectric. Each test starts a
 * screen with the intent its caller would build, then checks what the screen shows and plays. The
 * lazy app runs Host.app() to reset preferences and WorkManager before each test. start() records
 * every controller in screens so that closeScreens can tear them down after the test. Where one
 * screen starts another, the test takes the started intent from the caller's shadow and builds the
 * next activity from it. It idles the main looper first so that posted work and layouts run before
 * any click.
 */
package welvara.kids

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The screens that no menu reaches, started by the intents the code sends. */
@RunWith(RobolectricTestRunner::class)
class IntentScreensTest {
    /**
     * JUnit makes a new instance for each test, so this lazy value resets the host once per test.
     */
    private val app by lazy { Host.app() }

    /** Every screen a test starts; closing them releases their players before the host resets. */
    private val screens = ArrayList<ActivityController<*>>()

    /**
     * Reading app here forces the reset before the test body runs, even in tests that build their
     * first activity without using app.
     */
    @Before fun setUp() { app }
    /**
     * The latest-started screen closes first, and each controller runs the rest of its lifecycle.
     */
    @After fun closeScreens() = screens.asReversed().forEach { it.close() }

    /**
     * setClass gives an intent that carries only extras its target. The controller joins screens
     * before setup, so it is still closed if setup or a later assertion throws.
     */
    private inline fun <reified A : Activity> start(intent: Intent = Intent()): A =
        Robolectric.buildActivity(A::class.java, intent.setClass(app, A::class.java)).also { screens += it }.setup().get()

    /**
     * single() fails when no view, or more than one view, has this description, so a test cannot
     * click the wrong control without noticing.
     */
    private fun Activity.byDescription(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    @Test fun clipRowOpensMainActivity2WhichStepsWrapsAndLoops() {
        // A plain activity hosts the list, so the intent checked later is exactly the one the
        // adapter's row sends.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(host).apply {
            layoutManager = LinearLayoutManager(host)
            adapter = CustomAdapterr(arrayListOf(data(0, "m001", R.drawable.m001), data(1, "m002", R.drawable.m002)))
        }
        host.setContentView(list)
        // Two idle seconds let the RecyclerView lay out its rows, so getChildAt(1), the second
        // row, exists.
        Host.idle(2)
        list.getChildAt(1).performClick()
        val a = Robolectric.buildActivity(MainActivity2::class.java, shadowOf(host).nextStartedActivity).setup().get()
        Host.idle()
        val video = shadowOf(a.findViewById<VideoView>(R.id.VideoView))
        // This is the URI string the VideoView should receive for clip n. The comparison is on the
        // whole string, so scheme, package and path must match what the activity builds.
        val clip = { n: Int -> "android.resource://welvara.kids/raw/${a.clips[n]}" }
        assertEquals(clip(1), video.videoURIString)
        a.btnPrevious.performClick(); assertEquals(clip(0), video.videoURIString)
        // From index 0, Previous wraps to 14, and Next from 14 wraps back to 0. The check that
        // index 14 is m015 ties that last slot to the list's end.
        a.btnPrevious.performClick(); assertEquals(clip(14), video.videoURIString)
        a.btnNext.performClick(); assertEquals(clip(0), video.videoURIString)
        a.btnNext.performClick(); assertEquals(clip(1), video.videoURIString)
        assertEquals(R.raw.m015, a.clips[14])

        // With looping on, the loop icon shows and a completion listener is installed. Calling the
        // listener as the end of clip 1 would do moves on to clip 2. Turning looping off swaps the
        // icon and removes the listener.
        a.loopButton.performClick()
        assertEquals(R.drawable.ic_baseline_loop_24, shadowOf(a.loopButton.background).createdFromResId)
        video.onCompletionListener.onCompletion(null)
        assertEquals(clip(2), video.videoURIString)
        a.loopButton.performClick()
        assertEquals(R.drawable.ic_baseline_sync_disabled_24, shadowOf(a.loopButton.background).createdFromResId)
        assertNull(video.onCompletionListener)
    }

    @Test fun audioListShowsItsCategoryAndATapPlaysThatSound() {
        // Every sound reports 60 000 ms of length and no preparation delay, so the player can
        // prepare any raw resource.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        fun grid(category: String?): Pair<AudioListActivity, RecyclerView> {
            // For null the extra is left out entirely, which covers a missing category as well as
            // an unknown one.
            val a = start<AudioListActivity>(Intent().apply { category?.let { putExtra(AudioListActivity.EXTRA_CATEGORY, it) } })
            return a to a.findViewById(R.id.recyclerAudio)
        }
        // Each triple holds the category, the expected item count and the grid's column count.
        // Music gives 14 items in 2 columns and noise gives 22 in 3. An unknown or missing
        // category gives an empty 3-column grid, and the screen stays open.
        for ((category, count, columns) in listOf(Triple("music", 14, 2), Triple("noise", 22, 3), Triple("other", 0, 3), Triple(null, 0, 3))) {
            val (a, list) = grid(category)
            assertEquals(count, list.adapter!!.itemCount)
            assertEquals(columns, (list.layoutManager as GridLayoutManager).spanCount)
            assertFalse(a.isFinishing)
        }
        val (screen, grid) = grid("music")
        assertEquals("Music", screen.title)
        Host.idle()
        // Tapping the third tile starts the player with index 2, along with the title and image
        // lists that it reads.
        grid.getChildAt(2).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(2, intent.getIntExtra("audio_index", -1))
        val p = Robolectric.buildActivity(AudioPlayerActivity::class.java, intent).setup().get()
        val titles = intent.getStringArrayListExtra("audio_titles")!!
        // showing(i) finds the one TextView with title i and checks that the first child of its
        // parent was inflated from image i. That way the title and the art must change together.
        fun showing(i: Int) {
            val name = ArrayList<View>().also { p.window.decorView.findViewsWithText(it, titles[i], View.FIND_VIEWS_WITH_TEXT) }
            assertEquals(titles[i], (name.single() as TextView).text)
            val art = (name.single().parent as android.view.ViewGroup).getChildAt(0) as ImageView
            assertEquals(intent.getIntArrayExtra("image_res_ids")!![i], shadowOf(art.drawable).createdFromResId)
        }
        showing(2)
        val pause = p.byDescription("Pause")
        // The play/pause control reports its state through its content description, which flips on
        // each tap.
        pause.performClick(); assertEquals("Play", pause.contentDescription)
        pause.performClick(); assertEquals("Pause", pause.contentDescription)
        p.byDescription("Next").performClick(); showing(3)
        // From index 3, four taps on Previous go 2, 1, 0, then wrap to 13, the last of the 14
        // music items. Next from 13 wraps to 0.
        repeat(4) { p.byDescription("Previous").performClick() }
        showing(13)
        p.byDescription("Next").performClick(); showing(0)
        val (noise, sounds) = grid("noise")
        Host.idle(); sounds.getChildAt(0).performClick()
        val noiseTitles = shadowOf(noise).nextStartedActivity.getStringArrayListExtra("audio_titles")!!
        // The first noise title is Rain, and no noise title appears among the music titles. So the
        // player receives only the list of the tapped category.
        assertEquals("Rain", noiseTitles[0]); assertTrue(noiseTitles.none { it in titles })
    }

    @Test fun videoPlayerPlaysThePlaylistFromItsStartIndex() {
        // One AVC and one AAC decoder are registered with the codec shadows so that the media3
        // player can find decoders for the clip's video and audio.
        for ((mime, name) in listOf(MediaFormat.MIMETYPE_VIDEO_AVC to "avc", MediaFormat.MIMETYPE_AUDIO_AAC to "aac")) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setIsEncoder(false)
                .apply { if (name == "avc") setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    // Only the AVC decoder advertises High profile at level 5.1 and the flexible
                    // YUV 420 colour format.
                    profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.$name")
                .setIsEncoder(false).setCapabilities(caps).build())
            // Each fake codec has 100 000-byte input and output buffers and copies each input
            // buffer straight into its output.
            ShadowMediaCodec.addDecoder("test.$name", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        }
        // Start index 3 is the fourth item, whose media id is the resource id of s004 written as a
        // string.
        val a = start<VideoPlayerActivity>(Intent().putExtra(VideoPlayerActivity.EXTRA_START_INDEX, 3))
        val player = a.findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals(15, player.mediaItemCount)
        assertEquals(3, player.currentMediaItemIndex)
        assertEquals(R.raw.s004.toString(), player.currentMediaItem!!.mediaId)
        var tries = 0
        // Decoding runs on the player's own thread. Each round sleeps 10 ms of real time and
        // advances the main looper 20 ms, for at most 200 rounds. The assertions that follow fail
        // if playback never starts.
        while (!player.isPlaying && tries++ < 200) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertEquals(Player.STATE_READY, player.playbackState)
        assertTrue(player.isPlaying)
        assertEquals("Pause", a.findViewById<View>(R.id.btnPlayPause).contentDescription)
        a.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(4, player.currentMediaItemIndex)
        // Once playing, the play/pause button offers Pause, Next moves to index 4, and the ad
        // container holds one child.
        assertEquals(1, a.findViewById<FrameLayout>(R.id.nativeAdContainer).childCount)
    }

    @Test fun arithmeticModesAskAnswerableQuestionsAndScoreOrShake() {
        // Every Mode is played through the same checks on a new screen.
        for (mode in Mode.values()) {
            val a = start<ArithmeticGameActivity>(Intent().putExtra(ArithmeticGameActivity.EXTRA_MODE, mode.name))
            val buttons = listOf(R.id.btnA, R.id.btnB, R.id.btnC).map { a.findViewById<TextView>(it) }
            val score = a.findViewById<TextView>(R.id.tvScore)
            fun right(): TextView {
                // Java's \d matches only ASCII digits by default, so the question is read in
                // Western digits. Destructuring throws if it holds fewer than two numbers.
                val (x, y) = Regex("\\d+").findAll(a.findViewById<TextView>(R.id.tvQuestion).text).map { it.value.toInt() }.toList()
                val answer = when (mode) { Mode.ADD -> x + y; Mode.SUB -> x - y; Mode.MUL -> x * y }
                // Each ASCII digit maps to the Arabic-Indic digit at the same offset, so 12
                // becomes ١٢, the form the buttons use.
                val shown = answer.toString().map { '٠' + (it - '0') }.joinToString("")
                buttons.forEach { b -> assertTrue(b.text.all { it in '٠'..'٩' }) }
                // single() also requires that exactly one button shows the right answer.
                return buttons.single { it.text == shown }
            }
            val wrong = buttons.first { it != right() }
            // A wrong answer shakes its button with a TranslateAnimation and leaves the score at
            // 0.
            wrong.performClick()
            assertTrue(wrong.animation is TranslateAnimation)
            assertEquals("النقاط: 0", score.text)
            // Each right answer scales its button and adds 5 points, so the score reads 5, 10 …
            // 25.
            repeat(5) { i ->
                val b = right(); b.performClick()
                assertTrue(b.animation is ScaleAnimation)
                assertEquals("النقاط: ${5 * (i + 1)}", score.text)
            }
            // Five right answers fill the stars and show the win panel. Next level raises the
            // level to 2, and after idling the native ad card shows.
            assertEquals("⭐⭐⭐⭐⭐", a.findViewById<TextView>(R.id.tvStars).text)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panelWin).visibility)
            a.findViewById<View>(R.id.btnNextLevel).performClick()
            assertEquals("المستوى: 2", a.findViewById<TextView>(R.id.tvLevel).text)
            Host.idle()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nativeCard).visibility)
        }
    }
}
