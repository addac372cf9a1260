/*
 * Runs a portrait balloon game: builds the score, lives and level labels, a sound pool and a
 * GameView inside a container, then updates those labels from the GameEvents callbacks. When the
 * game ends it shows a non-cancelable dialog whose replay button may first show an interstitial
 * ad, limited to one per 90 seconds and only with internet. The pendingInterstitialFlow flag is
 * shared between the ad flow and onPause/onResume so the lifecycle does not touch the game thread
 * while an ad is pending. Each ad shown, failed or missing leads to another preload.
 */
package welvara.kids

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import welvara.kids.v4.ScaledActivity
import welvara.kids.view.GameEvents
import welvara.kids.view.GameView

class BALOON : ScaledActivity(), GameEvents {

    lateinit var gameView: GameView

    private lateinit var tvScore: TextView
    private lateinit var tvLives: TextView
    private lateinit var tvLevel: TextView
    internal lateinit var btnPause: TextView
    private lateinit var gameContainer: FrameLayout
    private lateinit var soundPool: SoundPool
    /**
     * SoundPool sample IDs; they start at 0 and playback is skipped while an ID stays 0.
     */
    private var sPop = 0
    private var sLose = 0
    private var gameOverDialog: AlertDialog? = null

    // حالة نهاية اللعبة
    private var lastFinalScore: Int = 0
    private var lastFinalLevel: Int = 1

    private var interstitialAd: InterstitialAd? = null
    /**
     * Starting at 0 makes the first ad eligible at once, since the current time minus 0 is far
     * above the 90-second gap.
     */
    private var lastInterstitialShownAt: Long = 0L
    private val minInterstitialGapMs = 90_000L
    /**
     * True from ad.show until the ad is dismissed or fails to show.
     */
    private var pendingInterstitialFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_baloon)

        tvScore = findViewById(R.id.tvScore)
        tvLives = findViewById(R.id.tvLives)
        tvLevel = findViewById(R.id.tvLevel)
        btnPause = findViewById(R.id.btnPause)
        gameContainer = findViewById(R.id.gameContainer)

        // At most three sounds play at the same time.
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            ).build()
        sPop = soundPool.load(this, R.raw.blop, 1)
        sLose = soundPool.load(this, R.raw.sfx_bad, 1)

        // The activity is passed both as the context and as the GameEvents listener; the lambda
        // plays the pop sound.
        gameView = GameView(this, this) {
            if (sPop != 0) soundPool.play(sPop, 1f, 1f, 1, 0, 1f)
        }

        gameView.setBackgroundFromDrawable(R.drawable.land_ic)
        gameContainer.addView(gameView)
        preloadInterstitial()

        btnPause.setOnClickListener {
            // togglePause returns the new paused state, and the label follows it.
            val isPaused = gameView.togglePause()
            btnPause.text = if (isPaused) "▶️ استئناف" else "⏸️ إيقاف"
        }
    }

    // لا تغيّر حالة الثريد أثناء عرض الإعلان
    override fun onResume() {
        super.onResume()
        if (!pendingInterstitialFlow) {
            gameView.resumeThread()
        }
    }

    /**
     * Pausing the thread before super.onPause keeps the game from running on while the activity
     * leaves the foreground.
     */
    override fun onPause() {
        if (!pendingInterstitialFlow) {
            gameView.pauseThread()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing a dialog that is still showing and dropping the ad reference keep neither alive
        // after the activity ends.
        soundPool.release()
        gameOverDialog?.dismiss()
        gameOverDialog = null
        interstitialAd = null
    }

    override fun onScoreChanged(score: Int) { tvScore.text = "⭐ $score" }
    override fun onLivesChanged(lives: Int) { tvLives.text = "❤️ $lives" }
    override fun onLevelChanged(level: Int) { tvLevel.text = "المستوى $level" }

    override fun onGameOver(finalScore: Int, finalLevel: Int) {
        // The dialog only appears when GameView reports game over and zero lives; any other call
        // returns without effect.
        if (!gameView.isReallyInGameOver()) return
        if (gameView.currentLives() > 0) return

        lastFinalScore = finalScore
        lastFinalLevel = finalLevel

        if (sLose != 0) soundPool.play(sLose, 1f, 1f, 1, 0, 1f)

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_game_over_kids, null, false)
        val tvFinalScore: TextView = view.findViewById(R.id.tvFinalScore)
        val tvFinalLevel: TextView = view.findViewById(R.id.tvFinalLevel)
        val btnReplay: ImageView = view.findViewById(R.id.btnReplay)
        val btnShare: ImageView = view.findViewById(R.id.btnShare)
        val btnExit: ImageView = view.findViewById(R.id.btnExit)
        // Nullable because the layout lookup may find no such view; when present it is hidden.
        val btnExtraLife: ImageView? = view.findViewById(R.id.btnExtraLife)
        btnExtraLife?.visibility = View.GONE

        tvFinalScore.text = "النقاط: $finalScore"
        tvFinalLevel.text = "المستوى: $finalLevel"

        // Not cancelable, so the back key cannot dismiss it and only the three buttons close it.
        val dlg = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()
        gameOverDialog = dlg

        btnReplay.setOnClickListener {
            // The dialog is closed before any ad, and restart runs either at once or after the ad
            // is dismissed.
            gameOverDialog?.dismiss()
            gameOverDialog = null
            maybeShowInterstitialThen {
                gameView.restart()
                btnPause.text = "⏸️ إيقاف"
            }
        }

        btnShare.setOnClickListener {
            // Uses the score and level captured from this onGameOver call.
            val shareText = "نتيجتي في لعبة البالونات 🎈 \nالنقاط: $finalScore\nالمستوى: $finalLevel \nجرب تكسر رقمي 😏"
            val msg = Intent(Intent.ACTION_SEND)
            msg.type = "text/plain"
            msg.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(msg, "مشاركة النتيجة"))
        }

        btnExit.setOnClickListener {
            gameOverDialog?.dismiss()
            gameOverDialog = null
            finish()
        }

        dlg.show()
    }

    private fun preloadInterstitial() {
        // Clears the old ad first, so nothing can be shown until onAdLoaded stores the new one; a
        // load failure leaves it null.
        interstitialAd = null
        val request = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.admob_interstitial_unit1),
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { interstitialAd = ad }
                override fun onAdFailedToLoad(error: LoadAdError) { interstitialAd = null }
            }
        )
    }

    private fun maybeShowInterstitialThen(actionAfterAd: () -> Unit) {
        val now = System.currentTimeMillis()
        // Example: last shown at 100000 ms and now at 150000 gives a gap of 50000, below 90000, so
        // no ad; at 200000 the gap of 100000 allows one.
        val ready = (now - lastInterstitialShownAt) >= minInterstitialGapMs
        val ad = interstitialAd

        if (ad != null && ready && hasInternet()) {
            pendingInterstitialFlow = true
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Each interstitial is shown only once, so the reference is dropped as soon as it
                // appears.
                override fun onAdShowedFullScreenContent() { interstitialAd = null }
                override fun onAdDismissedFullScreenContent() {
                    // The gap is measured from dismissal; a failed show leaves the time unchanged,
                    // so the next replay may try again at once.
                    lastInterstitialShownAt = System.currentTimeMillis()
                    pendingInterstitialFlow = false
                    actionAfterAd()
                    preloadInterstitial()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    pendingInterstitialFlow = false
                    actionAfterAd()
                    preloadInterstitial()
                }
            }
            ad.show(this)
        } else {
            actionAfterAd()
            // An ad skipped for the gap or for being offline stays cached; a reload happens only
            // when none is held.
            if (ad == null) preloadInterstitial()
        }
    }

    private fun hasInternet(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or no capability info; otherwise it
        // reports the INTERNET capability without checking that the connection is validated.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
