/*
 * Shows the learning hub over a themed star background. A header holds a back button and a title.
 * Below it, the companion character takes about a quarter of the width and a 2x2 grid of
 * lesson-group cards fills the rest. Tapping a card plays a click and a short press animation,
 * then opens LessonsActivity with the group's enum name as the "group" extra. onResume refreshes
 * the companion's character and friend, and greets through SectionVoice on the first resume only;
 * later resumes just wave. Talk is created in onCreate, stopped in onPause and released in
 * onDestroy.
 */
package welvara.kids.v4

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

class LearnHubActivity : ScaledActivity() {

    // Hub cards: lesson group, artwork and edge tint
    private data class Card(val group: Group, val art: Int, val edge: Int)

    /**
     * List order sets grid position: chunked(2) puts the first two cards in the top row. The hex
     * colours are Long literals in Kotlin, and toInt keeps their ARGB bits.
     */
    private val cards = listOf(
        Card(Group.AR_LETTERS, R.drawable.v4_learn_ar_letters, 0xFFB0247A.toInt()),
        Card(Group.AR_NUMBERS, R.drawable.v4_learn_ar_numbers, 0xFF2E1B7A.toInt()),
        Card(Group.EN_LETTERS, R.drawable.v4_learn_en_letters, 0xFF1F6FB8.toInt()),
        Card(Group.EN_NUMBERS, R.drawable.v4_learn_en_numbers, 0xFF1F8A4C.toInt()),
    )

    private lateinit var companion: CompanionView
    private lateinit var talk: Talk
    /**
     * Tracks the first greeting for this activity instance only; it is not kept in the saved
     * state.
     */
    private var greeted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        talk = Talk(this)
        val root = FrameLayout(this)
        // Added first, so it draws beneath the content layer.
        val stars = StarsView(this).also { root.addView(it) }
        WorldTheme.apply(this, root, stars)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(content)

        // ── header: BACK + title ──
        val head = screenHeader(R.string.v4_sec_learn)
        content.addView(head)

        // ── companion (left) + 2x2 toy cards (right) ──
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), dp(16), dp(10))
        }
        companion = CompanionView(this)
        // Zero width with weights 0.26 and 0.74 splits the row width between the companion and the
        // grid.
        body.addView(companion, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 0.26f))

        // 2x2 grid
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each chunk becomes one row; an odd card count would leave a single card filling the last
        // row.
        for (rowCards in cards.chunked(2)) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            rowCards.forEachIndexed { i, card ->
                val tile = card(card)
                row.addView(tile, LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    // The gap goes only between cards in a row, never before the first card.
                    if (i > 0) marginStart = dp(14)
                })
            }
            // Zero height with weight 1 makes the rows share the grid height equally.
            grid.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        body.addView(grid, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 0.74f))
        content.addView(body, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root); enterImmersive(this)
        // Pads left, right and bottom for cutouts and system bars but leaves the top at 0.
        // Returning CONSUMED stops child views from receiving these insets.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, 0, bars.right, bars.bottom); WindowInsetsCompat.CONSUMED
        }

        // Does nothing unless a current character exists.
        companion.setOnClickListener { _ ->
            Characters.current(this)?.let {
                this.companion.wave(); talk.say(this.companion, it, Talk.Line.CHEER)
            }
        }
    }

    private fun card(c: Card): View {
        val view = LayoutInflater.from(this)
            .inflate(R.layout.item_v4_toy, null, false).apply {
                findViewById<ImageView>(R.id.v4ToyArt).setImageResource(c.art)
                findViewById<TextView>(R.id.v4ToyLabel).setText(c.group.tab)
                findViewById<View>(R.id.v4ToyEdge)
                    .backgroundTintList = ColorStateList.valueOf(c.edge)

                // Subtitle line with the lesson count
                findViewById<TextView>(R.id.v4ToySub)
                    .apply {
                        // The count both selects the plural form and is formatted into the text.
                        text = resources.getQuantityString(
                            R.plurals.v4_n_lessons, c.group.count, c.group.count)
                        visibility = View.VISIBLE
                    }

                contentDescription = getString(c.group.tab)
                setOnClickListener { v ->
                    ClickSoundPlayer.play(this@LearnHubActivity)
                    // Shrinks to 95% over 90 ms, and starts the lesson list only in the end
                    // action, so navigation waits for the press.
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90)
                        .withEndAction {
                            v.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                            startActivity(Intent(this@LearnHubActivity,
                                LessonsActivity::class.java)
                                .putExtra(LessonsActivity.EXTRA_GROUP, c.group.name))
                        }.start()
                }
                // Vertical margins when the inflated card already carries linear params
                (layoutParams as? LinearLayout.LayoutParams)?.setMargins(0, dp(6), 0, dp(8))
            }

        // Wrap the card so it keeps vertical spacing inside its grid cell
        return FrameLayout(this).apply {
            setPadding(0, dp(6), 0, dp(8))
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onResume() {
        super.onResume()
        Characters.current(this)?.let { companion.setCharacter(it) }
        companion.setFriend(Friends.current(this))
        // Posting defers the greeting or wave to a later UI-thread message, after this resume
        // returns.
        companion.post {
            if (!greeted) {
                greeted = true
                SectionVoice.greet(this, companion, "learn")
            } else {
                companion.wave(1800)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        talk.stop()
    }

    override fun onDestroy() {
        talk.release()
        super.onDestroy()
    }

    /**
     * Example: 16 at density 2.75 gives 44, with the fraction dropped by toInt.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Immersive mode is applied again every time the window regains focus.
        super.onWindowFocusChanged(hasFocus); if (hasFocus) enterImmersive(this)
    }
}
