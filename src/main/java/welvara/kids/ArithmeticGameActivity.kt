/*
 * Runs a children's arithmetic quiz in one of three modes (addition, subtraction or grouped
 * multiplication), chosen by an intent extra, with emoji pictures, three answer buttons in Eastern
 * Arabic digits, sound effects and a native ad card. onCreate binds the views, loads the sounds
 * and wires the listeners, then calls refreshHud and askNewQuestion. Each question comes from
 * generateQuestion, whose number range grows with level through maxNumber. Answer taps compare the
 * parsed button text with currentQ and adjust the score and stars; five stars show the win panel,
 * whose button raises the level. The ad and the SoundPool are released in onDestroy.
 */
package welvara.kids

import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class ArithmeticGameActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of the intent extra holding a Mode constant name; a missing extra falls back to ADD,
         * and a name that matches no constant makes Mode.valueOf throw.
         */
        const val EXTRA_MODE = "mode"
    }

    /**
     * One generated problem. In MUL mode, a and b are the group count and the per-group count, and
     * the second visual is empty.
     */
    private data class Question(
        val a: Int, val b: Int, val text: String, val correct: Int,
        val visuals: Pair<String, String>
    )

    private lateinit var mode: Mode
    private lateinit var tvTitle: TextView
    private lateinit var tvLevel: TextView
    private lateinit var tvStars: TextView
    private lateinit var tvScore: TextView

    private lateinit var tvQuestion: TextView
    private lateinit var tvVis1: TextView
    private lateinit var tvVis2: TextView
    private lateinit var panelVisRow2: LinearLayout

    private lateinit var btnA: TextView
    private lateinit var btnB: TextView
    private lateinit var btnC: TextView

    private lateinit var panelWin: LinearLayout
    private lateinit var tvWinMsg: TextView
    private lateinit var btnNextLevel: TextView

    // Native Ad
    private var nativeAd: NativeAd? = null
    private lateinit var nativeCard: MaterialCardView
    private lateinit var nativeContainer: FrameLayout

    /**
     * Seeded with the current time, so question order differs between launches; it is used for
     * operands, distractors and shuffling.
     */
    private val rnd = Random(System.currentTimeMillis())

    private var level = 1
    /**
     * Stars toward the five needed to finish a level; onAnswerClicked keeps the value within 0..5.
     */
    private var stars = 0
    /**
     * Never reset, so the score keeps growing across levels for the life of this activity.
     */
    private var totalScore = 0
    /**
     * Set before any button can be tapped, because onCreate asks the first question right after
     * wiring the listeners.
     */
    private lateinit var currentQ: Question

    private lateinit var soundPool: SoundPool
    /**
     * Sound ids returned by SoundPool.load; play skips an id of 0.
     */
    private var sOk = 0
    private var sBad = 0
    private var sWin = 0

    /**
     * Plays once (loop 0) at normal rate with priority 1, at the same volume on both channels.
     */
    private fun play(id: Int, vol: Float = 1f) { if (id != 0) soundPool.play(id, vol, vol, 1, 0, 1f) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_arithmetic_game)

        // bind views
        tvTitle = findViewById(R.id.tvTitle)
        tvLevel = findViewById(R.id.tvLevel)
        tvStars = findViewById(R.id.tvStars)
        tvScore = findViewById(R.id.tvScore)

        tvQuestion = findViewById(R.id.tvQuestion)
        tvVis1 = findViewById(R.id.tvVis1)
        tvVis2 = findViewById(R.id.tvVis2)
        panelVisRow2 = findViewById(R.id.panelVisualRow2)

        btnA = findViewById(R.id.btnA)
        btnB = findViewById(R.id.btnB)
        btnC = findViewById(R.id.btnC)

        panelWin = findViewById(R.id.panelWin)
        tvWinMsg = findViewById(R.id.tvWinMsg)
        btnNextLevel = findViewById(R.id.btnNextLevel)

        nativeCard = findViewById(R.id.nativeCard)
        nativeContainer = findViewById(R.id.native_container)
        nativeCard.isVisible = false

        // mode
        mode = (intent.getStringExtra(EXTRA_MODE)?.let { Mode.valueOf(it) } ?: Mode.ADD)
        tvTitle.text = when (mode) {
            Mode.ADD -> "حديقة الجمع 🌳"
            Mode.SUB -> "مخبز الطرح 🧁"
            Mode.MUL -> "مزرعة المجموعات 🐣"
        }

        // sound
        soundPool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        ).build()
        // The pool allows at most three streams at once, one for each loaded effect.
        sOk = soundPool.load(this, R.raw.blop, 1)
        sBad = soundPool.load(this, R.raw.sfx_bad, 1)
        sWin = soundPool.load(this, R.raw.sfx_win, 1)

        // actions
        val answerClick = View.OnClickListener { v ->
            onAnswerClicked(v as TextView)
        }

        // All three buttons share one listener, and the tapped view's current text decides the
        // answer.
        btnA.setOnClickListener(answerClick)
        btnB.setOnClickListener(answerClick)
        btnC.setOnClickListener(answerClick)

        // Shown only after a level is won. Raising the level widens maxNumber's range, and stars
        // start again from zero.
        btnNextLevel.setOnClickListener {
            level += 1
            stars = 0
            panelWin.isVisible = false
            refreshHud()
            askNewQuestion()
        }

        // first question
        refreshHud()
        askNewQuestion()

        // Native Ad
        loadNativeAd()
    }

    override fun onDestroy() {
        nativeAd?.destroy()
        nativeAd = null
        // Frees the loaded sounds; play must not run after this.
        soundPool.release()
        super.onDestroy()
    }

    // ====== منطق الأسئلة ======
    private fun maxNumber(): Int = when (mode) {
        // Used as the exclusive end of nextInt in generateQuestion. Level 1 gives 6, so operands
        // run 1..5; from level 5 on it stays 10, giving 1..9.
        Mode.ADD -> min(5 + level, 10)      // يكبر تدريجيًا
        Mode.SUB -> min(5 + level, 10)
        // Level 1 gives 4 (factors 1..3); from level 2 on it stays 5 (factors 1..4).
        Mode.MUL -> min(3 + level, 5)
    }

    private fun generateQuestion(): Question {
        val maxN = maxNumber()
        return when (mode) {
            Mode.ADD -> {
                // max(3, ...) keeps the range non-empty. At level 1, a and b lie in 1..5, so sums
                // run 2..10.
                val a = rnd.nextInt(1, max(3, maxN))
                val b = rnd.nextInt(1, max(3, maxN))
                val vis1 = "🍎".repeat(a)
                val vis2 = "🍎".repeat(b)
                Question(a, b, "كم $a + $b ؟", a + b, Pair(vis1, vis2))
            }
            Mode.SUB -> {
                // a lies in 2..maxN-1, so b always has at least 1 to pick from. At level 1, a is
                // 2..5 and answers are 1..4.
                val a = rnd.nextInt(2, max(4, maxN))
                val b = rnd.nextInt(1, a)              // b < a لتفادي السالب
                val vis1 = "🧁".repeat(a)
                val vis2 = "🧁".repeat(b)
                Question(a, b, "إذا كان عندنا $a وأخذنا $b فكم تبقى؟", a - b, Pair(vis1, vis2))
            }
            Mode.MUL -> {
                val groups = rnd.nextInt(1, max(3, maxN)) // عدد المجموعات
                val perGroup = rnd.nextInt(1, max(3, maxN))
                // رسمة بصرية خفيفة
                val vis1 = ("🐣".repeat(perGroup) + "\n").repeat(groups).trim()
                val vis2 = "" // سنستخدم عرض واحد أكبر لهذا النمط
                Question(groups, perGroup, "كم $groups مجموعة × في كل مجموعة $perGroup ؟", groups * perGroup, Pair(vis1, vis2))
            }
        }
    }

    private fun askNewQuestion() {
        currentQ = generateQuestion()
        tvQuestion.text = currentQ.text

        // visuals
        if (mode == Mode.MUL) {
            panelVisRow2.isVisible = false
            tvVis1.text = currentQ.visuals.first
            tvVis2.text = ""
        } else {
            panelVisRow2.isVisible = true
            tvVis1.text = currentQ.visuals.first
            // Puts the operator sign on its own line above the second pile.
            tvVis2.text = (if (mode == Mode.ADD) "+\n" else "−\n") + currentQ.visuals.second
        }

        // answers: 1 صحيح + 2 مشتتات قريبة
        val options = mutableSetOf(currentQ.correct)
        // The loop ends because deltas 1, 2 and 3 always give values above correct. The set drops
        // duplicates, and clamping can make 0 a distractor: correct 1 draws from 0, 2, 3 and 4.
        while (options.size < 3) {
            val delta = listOf(-2,-1,1,2,3).random(rnd)
            val candidate = max(0, currentQ.correct + delta)
            if (candidate != currentQ.correct) options.add(candidate)
        }
        // Shuffling puts the correct answer on a random button.
        val arr = options.toList().shuffled(rnd)
        btnA.text = toArabicDigits(arr[0])
        btnB.text = toArabicDigits(arr[1])
        btnC.text = toArabicDigits(arr[2])

        // small animation
        tvQuestion.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse))
    }

    private fun onAnswerClicked(button: TextView) {
        // Reverses toArabicDigits; text that fails to parse counts as 0.
        val chosen = parseArabicDigits(button.text.toString())
        if (chosen == currentQ.correct) {
            totalScore += 5
            // Each correct answer adds 5 points and one star, capped at five.
            stars = min(5, stars + 1)
            play(sOk)
            button.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop))
            // On the fifth star the question is not replaced; play waits for btnNextLevel.
            if (stars >= 5) {
                play(sWin)
                refreshHud()
                // رسالة فوز
                tvWinMsg.text = "أحسنت! أنهيت المستوى $level"
                panelWin.isVisible = true
            } else {
                refreshHud()
                askNewQuestion()
            }
        } else {
            play(sBad)
            button.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
            // A wrong answer keeps the same question so it can be tried again, and costs one star,
            // with a floor of 0.
            stars = max(0, stars - 1)
            refreshHud()
        }
    }

    private fun refreshHud() {
        tvLevel.text = "المستوى: $level"
        // coerceIn keeps the repeat count within 0..5.
        tvStars.text = "⭐".repeat(stars.coerceIn(0,5))
        tvScore.text = "النقاط: $totalScore"
    }

    // ====== أدوات تحويل أرقام عربية ======
    private fun toArabicDigits(n: Int): String {
        // Maps ASCII digits to Eastern Arabic-Indic digits; any other character passes through
        // unchanged.
        val map = mapOf('0' to '٠','1' to '١','2' to '٢','3' to '٣','4' to '٤','5' to '٥','6' to '٦','7' to '٧','8' to '٨','9' to '٩')
        return n.toString().map { map[it] ?: it }.joinToString("")
    }
    private fun parseArabicDigits(s: String): Int {
        val map = mapOf('٠' to '0','١' to '1','٢' to '2','٣' to '3','٤' to '4','٥' to '5','٦' to '6','٧' to '7','٨' to '8','٩' to '9')
        // Characters other than digits are kept, so only plain numbers parse.
        return s.map { map[it] ?: it }.joinToString("").toIntOrNull() ?: 0
    }

    // ====== Native Ad (kids card) ======
    private fun loadNativeAd() {
        // The card stays hidden until an ad is delivered.
        nativeCard.isVisible = false
        val adLoader = AdLoader.Builder(this, getString(R.string.admob_native_unit3))
            .forNativeAd { ad ->
                // An ad that arrives after the screen is gone is never shown.
                if (isDestroyed) { ad.destroy(); return@forNativeAd }
                // Destroys any earlier ad before keeping the new one, so only one is held for
                // onDestroy to free.
                nativeAd?.destroy()
                nativeAd = ad
                // Inflated without a parent and attached to nativeContainer only after it is
                // filled.
                val adView = layoutInflater.inflate(R.layout.ad_native_kids, null) as NativeAdView
                populateNative(ad, adView)
                // Removes any earlier ad view so the container holds just one.
                nativeContainer.removeAllViews()
                nativeContainer.addView(adView)
                nativeCard.isVisible = true
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // On failure, any earlier ad is dropped and the card is hidden.
                    nativeAd?.destroy(); nativeAd = null
                    nativeCard.isVisible = false
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()
        // Loading is asynchronous, and results arrive through the callbacks above.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun populateNative(ad: NativeAd, v: NativeAdView) {
        val head = v.findViewById<TextView>(R.id.ad_headline)
        val body = v.findViewById<TextView>(R.id.ad_body)
        val icon = v.findViewById<ImageView>(R.id.ad_icon)
        val media = v.findViewById<MediaView>(R.id.ad_media)
        val cta = v.findViewById<TextView>(R.id.ad_call_to_action)

        // Each asset view is registered with the NativeAdView before setNativeAd, so clicks and
        // impressions on it are tracked.
        v.headlineView = head
        v.bodyView = body
        v.iconView = icon
        v.mediaView = media
        v.callToActionView = cta

        head.text = ad.headline
        // An optional asset the ad lacks hides its view. The media view is only filled, never
        // hidden.
        ad.body?.let { body.text = it; body.isVisible = true } ?: run { body.isVisible = false }
        ad.icon?.let { icon.setImageDrawable(it.drawable); icon.isVisible = true } ?: run { icon.isVisible = false }
        ad.mediaContent?.let { media.mediaContent = it }
        ad.callToAction?.let { cta.text = it; cta.isVisible = true } ?: run { cta.isVisible = false }

        // Called last, after every asset view has been registered and filled.
        v.setNativeAd(ad)
    }
}
