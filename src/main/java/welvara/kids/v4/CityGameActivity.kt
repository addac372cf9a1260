/*
 * Builds the shared screen frame for city mini-games on the linkline layout. A subclass calls
 * shell first to set up the chrome, the companion and an empty vertical body, then levels to add
 * difficulty buttons and selectLevel to highlight one. It fills body with its board and calls win
 * when a round ends, which shows one result dialog carrying earnedStars. The lifecycle overrides
 * silence the companion and close that dialog.
 */
package welvara.kids.v4

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle

import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

abstract class CityGameActivity : ScaledActivity() {
    protected lateinit var companion: CompanionView
    protected lateinit var body: LinearLayout
    /**
     * Stars gathered in the current round. They are cleared on a level tap, on play-again, and
     * right after the result dialog takes them as its bonus.
     */
    protected var earnedStars: Int = 0

    /**
     * Filled by levels in label order, so a list index equals the level number given to changed
     * and selectLevel.
     */
    private val levelButtons = mutableListOf<TextView>()

    private var resultDialog: Dialog? = null

    /**
     * Truncates toward zero: at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    protected fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Must run before win or onPause, because companion and body are lateinit and are set only
     * here.
     */
    protected fun shell(title: Int) {
        setContentView(R.layout.activity_linkline)
        GameChrome.setup(this, findViewById<View>(R.id.root), title)
        companion = findViewById(R.id.v4GameKid)
        GameChrome.companion(this, companion)
        // Deferred with post. PuzzleActivity gets the puzzle greeting and every other subclass
        // gets the memory one.
        companion.post { SectionVoice.greet(this, companion, if (this is PuzzleActivity) "puzzle" else "memory") }
        findViewById<View>(R.id.btnPause).visibility = View.GONE
        findViewById<View>(R.id.tvLives).visibility = View.GONE
        findViewById<View>(R.id.tvScore).visibility = View.GONE
        findViewById<View>(R.id.tvLevel).visibility = View.GONE

        val field = findViewById<FrameLayout>(R.id.board)
        field.removeAllViews()
        field.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER).apply {
            setMargins(dp(6), dp(6), dp(6), dp(6))
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        field.addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
    }

    protected fun levels(labels: IntArray = intArrayOf(R.string.city_easy, R.string.city_medium, R.string.city_hard), changed: (Int) -> Unit) {
        // The hint button's container is not used by city games
        val keypad = findViewById<View>(R.id.btnHint).parent as View
        keypad.visibility = View.GONE

        val bar = findViewById<LinearLayout>(R.id.v4GameBar)
        labels.forEachIndexed { i, label ->
            bar.addView(TextView(this).apply {
                setText(label)
                gravity = Gravity.CENTER
                textSize = 15f
                setTextColor(0xFF4B2E69.toInt())
                typeface = ResourcesCompat.getFont(context, R.font.baloo)
                setBackgroundResource(R.drawable.bg_v4_key)
                // Reports only the tapped index. It does not call selectLevel, so highlighting is
                // left to the changed callback.
                setOnClickListener {
                    ClickSoundPlayer.play(this@CityGameActivity)
                    earnedStars = 0
                    changed(i)
                }
                levelButtons += this
            }, LinearLayout.LayoutParams(dp(78), dp(46)).apply {
                marginStart = dp(6)
            })
        }
    }

    protected fun selectLevel(level: Int) {
        levelButtons.forEachIndexed { i, button ->
            button.isSelected = i == level
            button.setBackgroundResource(if (i == level) R.drawable.bg_v4_star_pill else R.drawable.bg_v4_key)
        }
    }

    protected fun win(moves: Int, scoreText: String? = null, again: () -> Unit) {
        body.post {
            // A win reached while closing or not resumed shows nothing.
            if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@post
            // Keeps a second win call from stacking another dialog.
            if (resultDialog?.isShowing == true) return@post
            resultDialog = GameEnd.show(this, R.string.v4_great, scoreText ?: getString(R.string.city_moves, moves),
                won = true, onAgain = { earnedStars = 0; again() }, onBack = { finish() },
                earnedStars = earnedStars)
            earnedStars = 0
        }
    }

    override fun onPause() {
        super.onPause()
        companion.stopSpeaking()
        // Clearing the reference lets a later win open a fresh dialog.
        resultDialog?.dismiss(); resultDialog = null
    }

    override fun onDestroy() {
        resultDialog?.dismiss()
        super.onDestroy()
    }
}
