/*
 * The shared media-list screen of VideosActivity, LessonsActivity and StoriesActivity, built in
 * code like LearnHubActivity: a header with a back button, the title and, when showFavTab, an
 * All / Favourites switch; below it the companion beside a scrolling list with one card per entry.
 * The list is filled again on every resume, so favourites changed in the player show at once.
 */
package welvara.kids.v4

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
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

abstract class MediaListActivity : ScaledActivity() {

    /** One card of the list; [label], when given, is shown in place of [title]. */
    class Entry(
        val id: String,
        val title: Int,
        val cover: Int,
        val seconds: Int,
        val pack: String,
        val asset: String,
        val hd: Boolean,
        val label: String? = null,
    )

    protected abstract val titleRes: Int
    /** SectionVoice key said on the first resume; without one the companion only waves. */
    protected open val greeting: String? = null
    protected open val showFavTab: Boolean = true
    protected open val showDuration: Boolean = true

    protected abstract fun entries(): List<Entry>
    /** [index] is the entry's position in [entries], whatever the tab shows. */
    protected abstract fun open(entry: Entry, index: Int)

    private lateinit var companion: CompanionView
    private lateinit var talk: Talk
    private lateinit var list: LinearLayout
    private val tabs = ArrayList<TextView>()
    private var favOnly = false
    private var greeted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        talk = Talk(this)
        val root = FrameLayout(this)
        val stars = StarsView(this).also { root.addView(it) }
        WorldTheme.apply(this, root, stars)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(content)

        // ── header: BACK + title (+ All / Favourites) ──
        val head = screenHeader(titleRes)
        if (showFavTab) {
            listOf(R.string.v4_tab_all, R.string.v4_tab_favorites).forEachIndexed { i, label ->
                head.addView(TextView(this).apply {
                    setText(label)
                    gravity = Gravity.CENTER
                    textSize = 15f
                    setTextColor(0xFF4B2E69.toInt())
                    typeface = ResourcesCompat.getFont(context, R.font.baloo)
                    setPadding(dp(14), 0, dp(14), 0)
                    setOnClickListener {
                        ClickSoundPlayer.play(this@MediaListActivity)
                        favOnly = i == 1
                        fill()
                    }
                    tabs += this
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42)).apply {
                    marginStart = dp(6)
                })
            }
        }
        content.addView(head)

        // ── companion (left) + scrolling list (right) ──
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), dp(16), 0)
        }
        companion = CompanionView(this)
        body.addView(companion, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 0.26f))
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(6), 0, dp(10))
        }
        body.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 0.74f))
        content.addView(body, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root); enterImmersive(this)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, 0, bars.right, bars.bottom); WindowInsetsCompat.CONSUMED
        }

        companion.setOnClickListener { _ ->
            Characters.current(this)?.let {
                this.companion.wave(); talk.say(this.companion, it, Talk.Line.CHEER)
            }
        }
    }

    /** Rebuilds the cards for the current tab and marks the selected tab. */
    private fun fill() {
        list.removeAllViews()
        val favorites = Prefs.of(this).favorites
        entries().forEachIndexed { i, e ->
            if (!favOnly || e.id in favorites) list.addView(card(e, i),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
        }
        tabs.forEachIndexed { i, tab ->
            tab.isSelected = (i == 1) == favOnly
            tab.setBackgroundResource(
                if (tab.isSelected) R.drawable.bg_v4_star_pill else R.drawable.bg_v4_key)
        }
    }

    /** Cover, text, m:ss when showDuration, and an HD mark when the entry has one. */
    private fun card(e: Entry, index: Int): View {
        val ink = 0xFF3B1F5E.toInt()
        val baloo = ResourcesCompat.getFont(this, R.font.baloo)
        val shown = e.label ?: getString(e.title)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(dp(6), dp(6), dp(14), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(0xF2FFFFFF.toInt())
            }
            elevation = dp(3).toFloat()
            addView(ImageView(context).apply {
                setImageResource(e.cover); scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(dp(112), dp(64)))
            addView(TextView(context).apply {
                this.text = shown
                textSize = 17f; setTextColor(ink); setTypeface(baloo, Typeface.BOLD)
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setPaddingRelative(dp(14), 0, dp(8), 0)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (showDuration) addView(TextView(context).apply {
                this.text = Catalog.duration(e.seconds)
                textSize = 14f; setTextColor(0xFF7B4FE0.toInt()); typeface = baloo
            })
            if (e.hd) addView(TextView(context).apply {
                this.text = "HD"
                textSize = 12f; setTextColor(ink); setTypeface(baloo, Typeface.BOLD)
                setPadding(dp(8), dp(1), dp(8), dp(1))
                background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(0xFFFFD23F.toInt())
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
            contentDescription = shown
            setOnClickListener { v ->
                ClickSoundPlayer.play(this@MediaListActivity)
                // The entry opens once the press has shrunk the card.
                v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).withEndAction {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                    open(e, index)
                }.start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        fill()
        Characters.current(this)?.let { companion.setCharacter(it) }
        companion.setFriend(Friends.current(this))
        companion.post {
            val key = greeting
            if (!greeted && key != null) SectionVoice.greet(this, companion, key)
            else companion.wave(1800)
            greeted = true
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

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) enterImmersive(this)
    }
}
