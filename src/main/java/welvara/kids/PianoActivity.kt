/*
 * Runs a landscape, full-screen toy piano with eight keys, each paired by index with a sound
 * player, a bird image and a floating-note animation. A tap on a key card, a slide across the
 * keyboard row, or a tap or slide over one of three icons plays either a single note or a preset
 * tune. Every play path rewinds and starts the note's player, highlights the key, hops the bird
 * and floats a note. Note and tune timing share one main-thread handler, so a new key press or
 * tune cancels any tune still pending. When a tune ends, an interstitial ad loaded at startup may
 * be shown, at most once per two minutes, and a new one is requested after it closes.
 */
package welvara.kids

import android.animation.ObjectAnimator
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.card.MaterialCardView
import welvara.kids.v4.ScaledActivity

/**
 * Key, bird and player arrays are all indexed 0 to 7 in the same order, so one index selects a
 * note's sound, card and bird together.
 */
class PianoActivity : ScaledActivity() {

    private lateinit var rootContainer: ViewGroup
    /**
     * A slot stays null where MediaPlayer.create returns no player, which is why each use goes
     * through a safe call.
     */
    private var mediaPlayers: Array<MediaPlayer?> = arrayOfNulls(8)
    /**
     * Both playSong and playNote post to this main-looper handler, so clearing it with a null
     * token drops every pending song note and the end-of-song ad check together.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var keys: Array<MaterialCardView>
    private lateinit var birds: Array<ImageView>
    private lateinit var keyboardRow: LinearLayout
    private lateinit var topIconsRow: LinearLayout
    private lateinit var topIcons: Array<ImageView>

    /**
     * A value of -1 means no key has been touched yet in the current slide gesture; it is reset on
     * UP or CANCEL so that touching the same key again replays it.
     */
    private var lastTouchedKeyIndex: Int = -1
    private var lastTouchedTopIcon: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force landscape orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        setContentView(R.layout.activity_piano)
        goFullscreenLandscape()

        // The floating notes are added to this content frame so they can be placed over any bird,
        // wherever it sits in the layout.
        rootContainer = findViewById(android.R.id.content)

        loadSounds()

        // Find views
        keys = arrayOf(
            findViewById(R.id.keyC),
            findViewById(R.id.keyD),
            findViewById(R.id.keyE),
            findViewById(R.id.keyF),
            findViewById(R.id.keyG),
            findViewById(R.id.keyA),
            findViewById(R.id.keyB),
            findViewById(R.id.keyC5)
        )
        birds = arrayOf(
            findViewById(R.id.bird0),
            findViewById(R.id.bird1),
            findViewById(R.id.bird2),
            findViewById(R.id.bird3),
            findViewById(R.id.bird4),
            findViewById(R.id.bird5),
            findViewById(R.id.bird6),
            findViewById(R.id.bird7)
        )

        keyboardRow = findViewById(R.id.keyboardRow)
        topIconsRow = findViewById(R.id.iconsCluster)

        val btnStar = findViewById<ImageView>(R.id.iconStar)
        val btnHeart = findViewById<ImageView>(R.id.iconHeart)
        val btnTriangle = findViewById<ImageView>(R.id.iconTriangle)
        val btnClose = findViewById<ImageView>(R.id.btnClose)
        // This order is the index that iconIndexAt returns, and the drag handler maps it to
        // twinkleSong, happySong and marySong, matching the click listeners below.
        topIcons = arrayOf(btnStar, btnHeart, btnTriangle)

        // Click listeners for keys
        keys.forEachIndexed { index, card ->
            card.setOnClickListener { playNote(index) }
        }

        // Drag-to-slide for keys (glissando)
        keyboardRow.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    val x = event.x
                    val width = keyboardRow.width
                    // For example, on a row 800 px wide with 8 keys, x = 250 gives 250 / 800 × 8 =
                    // 2.5, which maps to key 2.
                    val newIndex = indexFromX(x, width, keys.size)
                    // Only a change of key plays a note, so holding still or moving within one key
                    // does not retrigger it.
                    if (newIndex != lastTouchedKeyIndex) {
                        playNote(newIndex)
                        lastTouchedKeyIndex = newIndex
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    lastTouchedKeyIndex = -1
                }
            }
            // Returning true consumes the event, which keeps the row receiving the MOVE events for
            // the gesture it started.
            true
        }

        // Top icon clicks (play songs)
        btnStar.setOnClickListener { playSong(twinkleSong); pressIconVisual(btnStar) }
        btnHeart.setOnClickListener { playSong(happySong); pressIconVisual(btnHeart) }
        btnTriangle.setOnClickListener { playSong(marySong); pressIconVisual(btnTriangle) }

        btnClose.setOnClickListener { showExitDialog() }

        setupTopIconsDrag()

        // The ad loads asynchronously; until it arrives, interstitialAd stays null and the
        // end-of-song check shows nothing.
        preloadInterstitial()
    }

    private fun goFullscreenLandscape() {
        // Fullscreen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Handle display cutout on Android 9+ (API 28): allow content in cutout area in landscape
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        // Make bars transparent
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    private fun setupTopIconsDrag() {
        topIconsRow.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    val x = event.x
                    val y = event.y
                    // Touch x and y are relative to the row, which matches the parent-relative
                    // bounds that getHitRect reports for the icons.
                    val index = iconIndexAt(x, y)
                    // A result of -1 means the finger is between icons; it leaves
                    // lastTouchedTopIcon unchanged, so sliding back onto the same icon without
                    // lifting does not replay its song.
                    if (index != -1 && index != lastTouchedTopIcon) {
                        when (index) {
                            0 -> playSong(twinkleSong)
                            1 -> playSong(happySong)
                            2 -> playSong(marySong)
                        }
                        // At this point index is always a valid topIcons position, since -1 was
                        // excluded above.
                        pressIconVisual(topIcons[index])
                        lastTouchedTopIcon = index
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    lastTouchedTopIcon = -1
                }
            }
            true
        }
    }

    private fun iconIndexAt(xInRow: Float, yInRow: Float): Int {
        for (i in topIcons.indices) {
            val child = topIcons[i]
            val outRect = Rect()
            // Hit rects are in the parent's coordinates, so they line up with the touch point only
            // while the icons are direct children of topIconsRow.
            child.getHitRect(outRect)
            if (outRect.contains(xInRow.toInt(), yInRow.toInt())) return i
        }
        return -1
    }

    private fun playSong(song: Array<Pair<Int, Int>>) {
        // Cancel previous timers if any
        handler.removeCallbacksAndMessages(null)
        var delayMs = 0L
        for ((note, duration) in song) {
            handler.postDelayed({
                // The song value selects the player, card and bird directly, so every note index
                // in a song must lie within 0 to 7.
                mediaPlayers[note]?.seekTo(0)
                mediaPlayers[note]?.start()
                pressKeyVisual(keys[note])
                animateBird(note)
                animateNote(note)
            }, delayMs)
            // Each note is posted at the sum of the durations before it. For twinkleSong the notes
            // start at 0, 500, 1000 ms and so on, with the last at 7000 ms. After the loop,
            // delayMs holds the whole tune length of 8000 ms, so the ad check runs at 8050 ms.
            delayMs += duration.toLong()
        }
        // Show interstitial at the end of the song if eligible
        handler.postDelayed({ maybeShowInterstitialAtBreak() }, delayMs + 50)
    }

    // region Interstitial Ads
    private var interstitialAd: InterstitialAd? = null
    /**
     * The gap is two minutes, or 120000 ms. Because lastInterstitialShownAt starts at 0, the first
     * loaded ad is already eligible at the end of the first tune.
     */
    private val minGapMs = 2 * 60 * 1000L
    private var lastInterstitialShownAt = 0L

    private fun preloadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        val adUnitId = getString(R.string.admob_interstitial_unit)
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                interstitialAd = null
            }
        })
    }

    private fun maybeShowInterstitialAtBreak() {
        val now = System.currentTimeMillis()
        // The timestamp is set in onAdShowedFullScreenContent rather than here, so a failed show
        // does not start the two-minute wait.
        if (interstitialAd != null && now - lastInterstitialShownAt >= minGapMs) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    lastInterstitialShownAt = System.currentTimeMillis()
                }
                override fun onAdDismissedFullScreenContent() {
                    // A shown interstitial is single-use, so the reference is dropped and a fresh
                    // ad is requested for the next break.
                    interstitialAd = null
                    preloadInterstitial()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    preloadInterstitial()
                }
            }
            interstitialAd?.show(this)
        }
    }
    // endregion

    private fun loadSounds() {
        val resIds = intArrayOf(
            R.raw.c4, R.raw.d4, R.raw.e4, R.raw.f4,
            R.raw.g4, R.raw.a4, R.raw.b4, R.raw.c5
        )
        for (i in resIds.indices) {
            mediaPlayers[i] = MediaPlayer.create(this, resIds[i])
        }
    }

    private fun indexFromX(x: Float, totalWidth: Int, count: Int): Int {
        // A row that has not been laid out yet has width 0; raising it to 1 avoids dividing by
        // zero.
        val safeWidth = totalWidth.coerceAtLeast(1).toFloat()
        val clamped = x.coerceIn(0f, safeWidth)
        val idx = ((clamped / safeWidth) * count).toInt()
        // An x equal to the full width gives idx == count, for example 800 / 800 × 8 = 8, and this
        // clamp turns that into the last key, 7.
        return idx.coerceIn(0, count - 1)
    }

    private fun playNote(index: Int) {
        // interrupt anything in progress
        handler.removeCallbacksAndMessages(null)
        mediaPlayers[index]?.apply {
            // Rewinding first lets a repeated tap restart a note that is still sounding.
            seekTo(0)
            start()
        }
        pressKeyVisual(keys[index])
        animateBird(index)
        animateNote(index)
    }

    private fun pressKeyVisual(card: MaterialCardView) {
        // temporary highlight
        // An earlier press of this key still lit is ended first, so its look at rest is restored.
        (card.tag as? Runnable)?.let { card.removeCallbacks(it); it.run() }
        // These values are read after any earlier restore has run, so they capture the key's
        // resting look rather than its highlighted one.
        val originalStroke = card.strokeColor
        val originalStrokeWidth = card.strokeWidth
        val originalElevation = card.cardElevation
        card.strokeColor = Color.WHITE
        card.strokeWidth = dpToPx(3f).toInt()
        card.cardElevation = originalElevation + dpToPx(6f)

        // The card shrinks to 96.5% over 70 ms, and the end action then chains the 90 ms return to
        // full size.
        card.animate().scaleX(0.965f).scaleY(0.965f).setDuration(70).withEndAction {
            card.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
        }.start()

        // The 160 ms restore delay equals the 70 ms press plus the 90 ms release of the scale
        // animation.
        // It runs on the card, not on the handler that a key press or a song clears.
        val restore = Runnable {
            card.strokeColor = originalStroke
            card.strokeWidth = originalStrokeWidth
            card.cardElevation = originalElevation
            card.tag = null
        }
        card.tag = restore
        card.postDelayed(restore, 160)
    }

    private fun pressIconVisual(icon: ImageView) {
        // Icons grow to 112% and shrink back, taking 90 ms each way; only the scale changes, so no
        // restore state is kept.
        icon.animate().scaleX(1.12f).scaleY(1.12f).setDuration(90).withEndAction {
            icon.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
        }.start()
    }

    private fun animateBird(index: Int) {
        val bird = birds[index]
        // The offsets are raw pixels rather than dp, so the hop looks smaller on denser screens.
        val jump = ObjectAnimator.ofFloat(bird, "translationY", 0f, -40f, 0f)
        jump.duration = 400
        jump.start()
    }

    private fun animateNote(index: Int) {
        val bird = birds[index]
        // A new view is created for each note and removed by the end action, so rapid taps can
        // stack several floating notes at once.
        val note = View(this).apply { setBackgroundResource(R.drawable.music_note) }
        val size = dpToPx(40f).toInt()
        rootContainer.addView(note, ViewGroup.LayoutParams(size, size))

        val rootLoc = IntArray(2)
        val birdLoc = IntArray(2)
        rootContainer.getLocationOnScreen(rootLoc)
        bird.getLocationOnScreen(birdLoc)

        // Both locations are screen coordinates, so subtracting the root's position makes them
        // relative to the content root. For example, a bird at screen x 300 that is 60 px wide,
        // with the root at 0, gives startX = 330.
        val startX = (birdLoc[0] - rootLoc[0] + bird.width / 2f)
        val startY = (birdLoc[1] - rootLoc[1]).toFloat()

        // This centers the note on startX and puts its bottom edge on the bird's top. With a 40 dp
        // note at density 2 (80 px) and startX = 330, note.x is 290.
        note.x = startX - size / 2f
        note.y = startY - size

        note.animate().translationYBy(-150f).alpha(0f).setDuration(800).withEndAction {
            rootContainer.removeView(note)
        }.start()
    }

    /**
     * The conversion uses the current display density; for example, 3 dp is 6 px at density 2.
     */
    private fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    // Songs: array of (index, durationMs)
    private val twinkleSong = arrayOf(
        0 to 500, 0 to 500, 4 to 500, 4 to 500, 5 to 500, 5 to 500, 4 to 1000,
        3 to 500, 3 to 500, 2 to 500, 2 to 500, 1 to 500, 1 to 500, 0 to 1000
    )
    private val happySong = arrayOf(
        0 to 500, 0 to 500, 2 to 500, 0 to 500, 5 to 500, 4 to 1000,
        0 to 500, 0 to 500, 2 to 500, 0 to 500, 6 to 500, 5 to 1000
    )
    private val marySong = arrayOf(
        2 to 500, 1 to 500, 0 to 500, 1 to 500, 2 to 500, 2 to 500, 2 to 1000,
        1 to 500, 1 to 500, 1 to 1000, 2 to 500, 3 to 500, 3 to 1000
    )

    /**
     * The positive button finishes the activity, while the negative button has no listener and
     * only closes the dialog.
     */
    private fun showExitDialog() {
        AlertDialog.Builder(this)
            .setMessage("هل تريد الخروج؟")
            .setPositiveButton("نعم") { _, _ -> finish() }
            .setNegativeButton("لا", null)
            .show()
    }

    /**
     * Back never finishes the activity directly; it goes through the same confirmation as the
     * close button.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null slots left by failed player creation are skipped; every other player is released.
        mediaPlayers.forEach { it?.release() }
        // Clearing the handler also drops pending song notes, which would otherwise run against
        // the released players.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-apply immersive mode in case system restored bars after focus changes
            goFullscreenLandscape()
        }
    }
}
