/*
 * Keeps a single resume slot under prefixed preference keys and turns it back into a tappable
 * card. saveMedia and saveScreen both write the same kind key, so whichever ran last wins. load
 * rebuilds a Point from those keys. title and thumb resolve it against Catalog, Stories, Lessons
 * or fixed screen names. bindCard shows the card only when a title resolves, and open dispatches
 * the tap.
 */
package welvara.kids.v4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/**
 * «Continue where you left off» — remembers the LAST thing opened (a song, story or
 * lesson and its playback position, or one of the resumable games) and offers it back
 * as a card — one tap to the same spot. Only ONE slot is kept.
 */
object ResumePoint {

    /**
     * Prefix for every stored key, giving resume_kind, resume_index, resume_pos and resume_screen.
     */
    private const val PREFIX = "resume_"

    /** Screens that may be saved as the resume point. */
    private val SCREENS = setOf(
        "welvara.kids.BALOON",
        "welvara.kids.LINKLINE",
        "welvara.kids.PianoActivity",
        "welvara.kids.ColoringCategoriesActivity",
        "welvara.kids.v4.MemoryActivity",
        "welvara.kids.v4.PuzzleActivity",
        "welvara.kids.v4.LearnHubActivity",
        "welvara.kids.v4.StoreActivity"
    )

    /**
     * screen holds a fully qualified Activity class name; saveScreen sets it and saveMedia removes
     * it.
     */
    data class Point(val kind: Kind, val index: Int, val positionMs: Long, val screen: String?)

    /**
     * Stored with Kind.name and read back with valueOf, so renaming a constant makes older saved
     * points load as null.
     */
    enum class Kind { SONG, STORY, LESSON, SCREEN }

    /** Saves a media resume point; any saved screen is cleared. */
    fun saveMedia(context: Context, kind: Kind, index: Int, positionMs: Long) {
        Prefs.of(context).raw().edit()
            .putString(PREFIX + "kind", kind.name)
            .putInt(PREFIX + "index", index)
            .putLong(PREFIX + "pos", positionMs)
            .remove(PREFIX + "screen")
            .apply()
    }

    /**
     * Record that THIS screen was just opened. Overwrites a media point too: the last
     * thing opened is the last thing meant.
     */
    fun saveScreen(activity: Activity) {
        // index and pos keep their earlier values; for a SCREEN point they are still loaded, but
        // title, thumb and open ignore them.
        Prefs.of(activity).raw().edit()
            .putString(PREFIX + "kind", Kind.SCREEN.name)
            .putString(PREFIX + "screen", activity.javaClass.name)
            .apply()
    }

    fun load(context: Context): Point? {
        val sp = Prefs.of(context).raw()
        // A missing or unrecognised kind string yields null, which bindCard treats as nothing to
        // resume.
        val kind = sp.getString(PREFIX + "kind", null)?.let {
            runCatching { Kind.valueOf(it) }.getOrNull()
        } ?: return null
        // Missing values default to 0, so a SCREEN point saved on a fresh install loads as index
        // 0, pos 0.
        return Point(kind, sp.getInt(PREFIX + "index", 0), sp.getLong(PREFIX + "pos", 0L),
            sp.getString(PREFIX + "screen", null))
    }

    private fun res(ctx: Context, name: String, type: String): Int? {
        // getIdentifier returns 0 when this package has no resource of that name and type; mapping
        // 0 to null lets callers chain ?.let or an ?: fallback.
        val id = ctx.resources.getIdentifier(name, type, ctx.packageName)
        return if (id != 0) id else null
    }

    /** True for screens that may be saved as the resume point. */
    fun isResumable(activity: Activity): Boolean =
        activity.javaClass.name in SCREENS

    /** Human title for the saved point (null if it no longer resolves). */
    private fun title(ctx: Context, p: Point): String? = when (p.kind) {
        // getOrNull guards against an index past the current list: index 12 with only 10 songs
        // gives null, and the card is hidden.
        Kind.SONG -> Catalog.songs.getOrNull(p.index)?.let { ctx.getString(it.title) }
        Kind.STORY -> Stories.all.getOrNull(p.index)?.let { ctx.getString(it.title) }
        Kind.LESSON -> Lessons.all.getOrNull(p.index)?.let { Lessons.title(ctx, it) }
        Kind.SCREEN -> when (p.screen) {
            "welvara.kids.BALOON" -> ctx.getString(R.string.v4_sec_balloons)
            "welvara.kids.LINKLINE" -> ctx.getString(R.string.v4_sec_link)
            "welvara.kids.PianoActivity" -> ctx.getString(R.string.v4_sec_piano)
            "welvara.kids.ColoringCategoriesActivity" -> ctx.getString(R.string.v4_sec_coloring)
            "welvara.kids.v4.MemoryActivity" ->
                res(ctx, "city_memory", "string")?.let { ctx.getString(it) }
            // Looked up by name; null when the string resource is missing.
            "welvara.kids.v4.PuzzleActivity" ->
                res(ctx, "city_puzzle", "string")?.let { ctx.getString(it) }
            "welvara.kids.v4.LearnHubActivity" -> ctx.getString(R.string.v4_sec_learn)
            "welvara.kids.v4.StoreActivity" -> ctx.getString(R.string.v4_sec_store)
            else -> null
        }
    }

    /**
     * Returns 0 when nothing resolves; bindCard then leaves out the thumbnail but still shows the
     * text.
     */
    private fun thumb(ctx: Context, p: Point): Int = when (p.kind) {
        Kind.SONG -> Catalog.songs.getOrNull(p.index)?.cover ?: 0
        Kind.STORY -> Stories.all.getOrNull(p.index)?.cover ?: 0
        Kind.LESSON -> Lessons.all.getOrNull(p.index)?.let { Lessons.cover(ctx, it) } ?: 0
        Kind.SCREEN -> when (p.screen) {
            "welvara.kids.BALOON" -> R.drawable.v4_card_balloons
            "welvara.kids.LINKLINE" -> R.drawable.v4_card_link
            "welvara.kids.PianoActivity" -> R.drawable.v4_card_piano
            "welvara.kids.ColoringCategoriesActivity" -> R.drawable.v4_card_coloring
            "welvara.kids.v4.MemoryActivity" -> R.drawable.v4_card_link
            "welvara.kids.v4.PuzzleActivity" ->
                res(ctx, "v4_card_puzzle", "drawable") ?: R.drawable.v4_card_link
            "welvara.kids.v4.LearnHubActivity" -> R.drawable.v4_card_learn
            "welvara.kids.v4.StoreActivity" -> R.drawable.v4_card_store
            else -> 0
        }
    }

    /** Open the point the right way for its type. */
    fun open(activity: Activity, p: Point) {
        when (p.kind) {
            Kind.SONG -> PlayerActivity.open(activity, p.index, p.positionMs)
            Kind.STORY -> PlayerActivity.openStory(activity, p.index, p.positionMs)
            Kind.LESSON -> PlayerActivity.openLesson(activity, p.index, p.positionMs)
            // runCatching swallows a class name that no longer loads or a start that throws, so
            // the tap then does nothing.
            Kind.SCREEN -> p.screen?.let { cls ->
                runCatching { activity.startActivity(Intent(activity, Class.forName(cls))) }
            }
        }
    }

    /**
     * Fill [card] with the resume point, or hide it when there's nothing to resume.
     */
    fun bindCard(activity: Activity, card: LinearLayout) {
        val point = load(activity)
        val title = point?.let { title(activity, it) }
        // Children are cleared before visibility is decided, so rebinding never stacks duplicates
        // and a hidden card keeps no stale content.
        card.removeAllViews()
        if (point == null || title == null) { card.visibility = View.GONE; return }

        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates: at density 1.5, dp(3) is 4.5 and becomes 4.
        fun dp(v: Int) = (v * density).toInt()
        card.visibility = View.VISIBLE
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        card.setPaddingRelative(dp(4), dp(3), dp(14), dp(3))
        card.background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(0xFFFFFFFF.toInt())
            setStroke(dp(2), 0xFFB48CFF.toInt())
        }
        card.elevation = dp(3).toFloat()

        // مصغّر
        val thumbnail = thumb(activity, point)
        if (thumbnail != 0) {
            card.addView(ImageView(activity).apply {
                setImageResource(thumbnail); scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) {
                        // For the 32dp-high thumbnail, a 16dp radius turns both short ends into
                        // full semicircles; width and height are read when the outline is built,
                        // so the shape follows the measured size.
                        o.setRoundRect(0, 0, v.width, v.height, dp(16).toFloat())
                    }
                }
            }, LinearLayout.LayoutParams(dp(54), dp(32)))
        }
        // نص
        val baloo = ResourcesCompat.getFont(activity, R.font.baloo)
        val text = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(dp(8), 0, 0, 0)
        }
        text.addView(TextView(activity).apply {
            this.text = "▶ " + activity.getString(R.string.v4_resume_last)
            textSize = 11f; setTextColor(0xFF7B4FE0.toInt())
            setTypeface(baloo, Typeface.BOLD); includeFontPadding = false
        })
        text.addView(TextView(activity).apply {
            this.text = title
            textSize = 13f; setTextColor(0xFF3B1F5E.toInt())
            setTypeface(baloo)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Keeps the title to one line of at most 150dp, so a long name ends in an ellipsis
            // instead of widening the card.
            maxWidth = dp(150)
            includeFontPadding = false
        })
        card.addView(text)
        card.contentDescription = activity.getString(R.string.v4_resume_last) + " " + title

        card.setOnClickListener {
            ClickSoundPlayer.play(activity)
            // The press shrinks the card to 94% over 80 ms, and both the rebound and the launch
            // wait until that ends; open uses the point loaded at bind time, not a fresh load.
            it.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80).withEndAction {
                it.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                open(activity, point)
            }.start()
        }
    }
}
