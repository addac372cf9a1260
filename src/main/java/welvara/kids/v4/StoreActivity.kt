/*
 * The friends shop. A header holds a back button, the title and the star balance, which a StarBank
 * listener keeps live while the screen is resumed. Below it the companion stands beside a grid of
 * every friend with its picture, name and price. A friend not yet owned opens FriendUnlockDialog;
 * an owned one, or one just unlocked, becomes the companion's friend through Prefs.friendId.
 */
package welvara.kids.v4

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

class StoreActivity : ScaledActivity() {

    /** One friend's card and the parts that change with ownership and choice. */
    private class Tile(val friend: Character, val card: View, val image: ImageView, val price: TextView)

    private val tiles = mutableListOf<Tile>()
    private lateinit var companion: CompanionView
    private lateinit var balance: TextView

    /** The same instance is added in onResume and removed in onPause. */
    private val starListener: (Int) -> Unit = { total ->
        runOnUiThread { balance.text = total.toString() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val font = ResourcesCompat.getFont(this, R.font.baloo)
        val root = FrameLayout(this)
        val stars = StarsView(this).also { root.addView(it) }
        WorldTheme.apply(this, root, stars)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(content)

        // ── header: BACK + title + balance ──
        val head = screenHeader(R.string.v4_sec_store)
        balance = TextView(this).apply {
            textSize = 18f; setTextColor(Color.rgb(106, 65, 0)); setTypeface(font, Typeface.BOLD)
            gravity = Gravity.CENTER; compoundDrawablePadding = dp(6)
            setPadding(dp(14), dp(4), dp(16), dp(4))
            background = rounded(Color.rgb(255, 228, 139), 0)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_v4_star_small, 0, 0, 0)
        }
        head.addView(balance)
        content.addView(head)

        // ── companion (left) + friends grid (right) ──
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), dp(16), dp(10))
        }
        companion = CompanionView(this)
        body.addView(companion, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 0.26f))
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (rowFriends in Friends.all.chunked(4)) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            rowFriends.forEach { friend ->
                row.addView(tile(friend, font), LinearLayout.LayoutParams(0, dp(132), 1f).apply {
                    setMargins(dp(6), dp(6), dp(6), dp(6))
                })
            }
            // A short last row keeps its cards the same width as the others.
            repeat(4 - rowFriends.size) { row.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f)) }
            grid.addView(row)
        }
        body.addView(ScrollView(this).apply { addView(grid) }, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 0.74f))
        content.addView(body, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root); enterImmersive(this)
        // The same insets handling as LearnHubActivity: the top stays at 0 and the insets are
        // consumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, 0, bars.right, bars.bottom); WindowInsetsCompat.CONSUMED
        }
    }

    private fun tile(friend: Character, font: Typeface?): View {
        val ink = Color.rgb(45, 33, 87)
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(6), dp(6), dp(6), dp(4))
            contentDescription = getString(friend.name)
        }
        val image = ImageView(this).apply {
            setImageResource(friend.image); scaleType = ImageView.ScaleType.FIT_CENTER
        }
        card.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        card.addView(TextView(this).apply {
            setText(friend.name); textSize = 15f; setTextColor(ink); typeface = font
            gravity = Gravity.CENTER; maxLines = 1
        })
        val price = TextView(this).apply {
            text = friend.price.toString(); textSize = 14f; setTextColor(Color.rgb(106, 65, 0))
            setTypeface(font, Typeface.BOLD); gravity = Gravity.CENTER; compoundDrawablePadding = dp(4)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_v4_star_small, 0, 0, 0)
        }
        card.addView(price, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        card.setOnClickListener {
            ClickSoundPlayer.play(this)
            if (Friends.owns(this, friend)) choose(friend)
            else FriendUnlockDialog.show(this, friend) { choose(friend) }
        }
        tiles += Tile(friend, card, image, price)
        return card
    }

    /** Makes [friend] the companion's friend and shows it beside the companion. */
    private fun choose(friend: Character) {
        Prefs.of(this).friendId = friend.id
        companion.setFriend(friend)
        companion.friendJump(); companion.wave(1400)
        refresh()
    }

    /**
     * Owned friends show without a price, friends not yet owned are dimmed, and the chosen one
     * gets a yellow card.
     */
    private fun refresh() {
        val chosen = Prefs.of(this).friendId
        for (t in tiles) {
            val owned = Friends.owns(this, t.friend)
            t.card.isSelected = t.friend.id == chosen
            t.card.background = if (t.card.isSelected) rounded(Color.rgb(255, 228, 139), Color.rgb(227, 164, 0))
                else rounded(Color.rgb(252, 248, 255), Color.rgb(180, 140, 255))
            t.image.alpha = if (owned) 1f else 0.55f
            t.price.visibility = if (owned) View.GONE else View.VISIBLE
        }
    }

    /** A stroke colour of 0 gives no border. */
    private fun rounded(color: Int, stroke: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(20).toFloat()
        if (stroke != 0) setStroke(dp(3), stroke)
    }

    override fun onResume() {
        super.onResume()
        // Read fresh before the listener is added, because changes made while paused were not
        // delivered.
        balance.text = StarBank.balance(this).toString()
        StarBank.addListener(starListener)
        Characters.current(this)?.let { companion.setCharacter(it) }
        companion.setFriend(Friends.current(this))
        refresh()
        companion.post { companion.wave(1800) }
    }

    override fun onPause() {
        super.onPause()
        StarBank.removeListener(starListener)
        companion.stopSpeaking()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) enterImmersive(this)
    }
}
