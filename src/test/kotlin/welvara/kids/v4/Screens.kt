package welvara.kids.v4

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import welvara.kids.R
import java.time.Duration

/** Walks the app as a child does: taps, the screens they start, and time for the player to play. */
object Screens {
    /**
     * Lets animations take their time on the app's clock, as on a device, rather than running each
     * to its end at once and moving the clock under the player.
     */
    fun smoothTime() = ShadowChoreographer.setPaused(true)

    /**
     * Gives the host an H.264 decoder (the placeholder files' video), so that the player renders
     * and follows its position closely rather than once a second.
     */
    fun decoders() {
        val name = "host.avc.decoder"
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Runs the main looper [ms] forward in small steps, giving the player's thread time to follow. */
    fun idle(ms: Long) = repeat((ms / 50).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(3)
    }

    /** Idles until [done] holds, for at most [ms] of app time. */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { idle(50); left -= 50 }
        return done()
    }

    fun tap(v: View) { v.performClick(); idle(500) }

    /** The screen that [from] started last, created and resumed. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().also { idle(300) }
    }

    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The shown view described as [name] (a card's title), or else showing it as its text. */
    fun card(a: Activity, name: String): View = all(a.window.decorView).filter { it.isShown }.let { shown ->
        shown.singleOrNull { it.contentDescription == name } ?: shown.single { (it as? TextView)?.text == name }
    }

    fun shownTexts(a: Activity): List<String> =
        all(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun player(a: Activity) = a.findViewById<PlayerView>(R.id.v4PlayerView).player as ExoPlayer
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
}
