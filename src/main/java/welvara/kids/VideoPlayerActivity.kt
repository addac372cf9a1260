/*
 * Plays the bundled videos as one ExoPlayer playlist, starting at an index taken from the
 * launching intent, with custom previous, next, play/pause and repeat buttons, and shows an AdMob
 * native ad in a container on the same screen. onCreate requests the ad, binds the views and
 * builds the player. The player exists only between onStart and onStop: onStop releases it and
 * nulls the field, and onStart rebuilds it only when the field is null. The ad lives until
 * onDestroy. A player listener and the click handlers keep the button icons in step with the
 * player's state.
 */
package welvara.kids

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

@UnstableApi
class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnPrev: ImageButton
    private lateinit var btnNext: ImageButton
    private lateinit var btnRepeat: ImageButton

    /**
     * Null after onStop releases the player, so every handler uses player? and does nothing while
     * the screen is stopped.
     */
    private var player: ExoPlayer? = null
    /**
     * The ad currently shown, kept so it can be destroyed when a newer ad replaces it or when the
     * activity is destroyed.
     */
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // فرض به حالت عمودی
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_video_player)

        // Must run after setContentView, because loadNativeAd looks up its container in the
        // inflated layout.
        loadNativeAd()

        playerView = findViewById(R.id.playerView)
        btnPrev = findViewById(R.id.btnPrev)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnNext = findViewById(R.id.btnNext)
        btnRepeat = findViewById(R.id.btnRepeat)

        // Building the player here leaves player non-null, so the onStart that follows skips a
        // second build.
        initPlayer()

        btnPrev.setOnClickListener { player?.seekToPreviousMediaItem() }
        btnNext.setOnClickListener { player?.seekToNextMediaItem() }
        // The icon is set at click time, but play() may not make isPlaying true until buffering
        // ends; the listener added in initPlayer updates the icon again when the state actually
        // changes.
        btnPlayPause.setOnClickListener {
            player?.let {
                if (it.isPlaying) it.pause() else it.play()
                updatePlayPauseIcon()
            }
        }
        btnRepeat.setOnClickListener { toggleRepeatMode() }
    }

    private fun initPlayer() {
        // Defaults to 0, the first entry of VideoRepository.videos, when the extra is absent.
        val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0)

        val exo = ExoPlayer.Builder(this).build().also { player = it }
        playerView.player = exo

        // Each video becomes a raw-resource URI item. Its media id is the resource id rather than
        // the title, because titles repeat in the list.
        val mediaItems = VideoRepository.videos.map { video ->
            val rawUri = RawResourceDataSource.buildRawResourceUri(video.resId)
            MediaItem.Builder()
                .setUri(rawUri)
                .setMediaId(video.resId.toString())
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(video.title)
                        .build()
                )
                .build()
        }

        // The start index must be a valid position in this list. Playback starts at 0 ms of that
        // item.
        exo.setMediaItems(mediaItems, startIndex, 0L)
        exo.prepare()
        exo.playWhenReady = true

        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseIcon()
            }
        })

        // Every newly built player starts with repeat off, and the button icon is reset to match.
        exo.repeatMode = Player.REPEAT_MODE_OFF
        updateRepeatButtonIcon(exo.repeatMode)
    }

    /**
     * Cycles OFF → ONE → ALL → OFF. For example, ONE becomes ALL. Any other value falls back to
     * OFF.
     */
    private fun toggleRepeatMode() {
        val exo = player ?: return
        val newMode = when (exo.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_OFF
            else -> Player.REPEAT_MODE_OFF
        }
        exo.repeatMode = newMode
        updateRepeatButtonIcon(newMode)
    }

    /**
     * Only the three known modes change the icon; any other value leaves the button as it is.
     */
    private fun updateRepeatButtonIcon(mode: Int) {
        when (mode) {
            Player.REPEAT_MODE_OFF -> {
                btnRepeat.setImageResource(R.drawable.ic_repeat_off)
                btnRepeat.contentDescription = getString(R.string.repeat_off)
            }
            Player.REPEAT_MODE_ONE -> {
                btnRepeat.setImageResource(R.drawable.ic_repeat_one)
                btnRepeat.contentDescription = getString(R.string.repeat_one)
            }
            Player.REPEAT_MODE_ALL -> {
                btnRepeat.setImageResource(R.drawable.ic_repeat_all)
                btnRepeat.contentDescription = getString(R.string.repeat_all)
            }
        }
    }

    private fun updatePlayPauseIcon() {
        val exo = player ?: return
        if (exo.isPlaying) {
            btnPlayPause.setImageResource(R.drawable.ic_pause)
            btnPlayPause.contentDescription = getString(R.string.pause)
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play)
            btnPlayPause.contentDescription = getString(R.string.play)
        }
    }

    override fun onStart() {
        super.onStart()
        // A rebuilt player reads the intent's start index again, so after a stop and start
        // playback begins at that video from 0 ms, not where it left off.
        if (player == null) {
            initPlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        // The view is detached before release so it never holds a released player.
        playerView.player = null
        player?.release()
        player = null
    }

    private fun loadNativeAd() {
        val container = findViewById<FrameLayout>(R.id.nativeAdContainer) ?: return
        // Any earlier ad is destroyed before a new request, so at most one ad is held.
        nativeAd?.destroy()
        nativeAd = null
        val adLoader = AdLoader.Builder(this, getString(R.string.admob_native_unit))
            .forNativeAd { ad ->
                // An ad that arrives after the screen is gone is never shown.
                if (isDestroyed) { ad.destroy(); return@forNativeAd }
                // A second ad delivered to this loader replaces the one on screen, and the old one
                // is destroyed.
                nativeAd?.destroy()
                nativeAd = ad
                // The view is inflated without attaching to the container; it is added only after
                // the container is cleared.
                val adView = layoutInflater.inflate(R.layout.native_ad_layout, container, false) as NativeAdView
                populateNativeAdView(ad, adView)
                container.removeAllViews()
                container.addView(adView)
            }
            .withAdListener(object : AdListener() {
                // Clearing the container removes any earlier ad view, so the container stays empty
                // on failure.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    container.removeAllViews()
                    Log.w("NativeAd", "${loadAdError.code}: ${loadAdError.message}")
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(
                        VideoOptions.Builder()
                            .setStartMuted(true)
                            .build()
                    )
                    .build()
            )
            .build()
        // The request is asynchronous. The ad arrives later in forNativeAd, or the failure arrives
        // in onAdFailedToLoad.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        // The ad is released here, not in onStop, so it stays on screen across stop and start.
        nativeAd?.destroy()
        nativeAd = null
        super.onDestroy()
    }

    /**
     * Each asset view is registered with the NativeAdView before setNativeAd, which comes last so
     * the ad is bound to views that are already filled.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        val headline = adView.findViewById<TextView>(R.id.ad_headline)
        val body = adView.findViewById<TextView>(R.id.ad_body)
        val cta = adView.findViewById<Button>(R.id.ad_call_to_action)
        val icon = adView.findViewById<ImageView>(R.id.ad_icon)
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        val adChoicesContainer = adView.findViewById<FrameLayout>(R.id.ad_choices_container)

        adView.mediaView = mediaView
        adView.headlineView = headline
        adView.bodyView = body
        adView.callToActionView = cta
        adView.iconView = icon

        // Body and call-to-action are optional. When null they are hidden instead of showing empty
        // text.
        headline.text = nativeAd.headline
        body.text = nativeAd.body ?: ""
        body.visibility = if (nativeAd.body == null) View.GONE else View.VISIBLE
        cta.text = nativeAd.callToAction ?: ""
        cta.visibility = if (nativeAd.callToAction == null) View.GONE else View.VISIBLE

        val adIcon = nativeAd.icon
        if (adIcon != null) {
            icon.setImageDrawable(adIcon.drawable)
            icon.visibility = View.VISIBLE
        } else icon.visibility = View.GONE

        // A new AdChoicesView is made for each ad, and its container is cleared first so only one
        // is present.
        val adChoicesView = AdChoicesView(this)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adChoicesView)
        adView.adChoicesView = adChoicesView

        adView.setNativeAd(nativeAd)
    }

    companion object {
        /**
         * Intent extra key for the playlist start index into VideoRepository.videos.
         */
        const val EXTRA_START_INDEX = "start_index"
    }
}
