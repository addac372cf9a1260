/*
 * Runs the kids' home screen. onCreate builds five two-card section columns and the
 * song-of-the-day hero, then sizes both once the screen is measured. It either shows the first-run
 * companion picker or the stored companion. onResume and onPause keep the star counter, theme,
 * friend and speech in step with what changed on other screens. Delayed work goes through one
 * main-thread handler, which onDestroy clears. Back needs two presses within two seconds, while
 * the close button asks through a talking exit dialog.
 */
package welvara.kids.v4

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.card.MaterialCardView

import welvara.kids.BALOON
import welvara.kids.ColoringCategoriesActivity
import welvara.kids.LINKLINE
import welvara.kids.PianoActivity
import welvara.kids.R
import welvara.kids.ads.AdsConsent
import welvara.kids.ads.KidsAds
import welvara.kids.view.ClickSoundPlayer

/**
 * The home screen: companion, song of the day with minis, paged
 * section columns, parents gate, store, theme, stars, daily reward,
 * resume card and double-back exit.
 */
class HomeActivity : ScaledActivity() {

    /**
     * One home card: a label string, card art, an edge colour, the activity a tap starts, and an
     * optional subtitle builder. The subtitle builder is called once, when buildColumns inflates
     * the card, not on later resumes.
     */
    private data class Section(
        @StringRes val label: Int,
        @DrawableRes val art: Int,
        @ColorInt val edge: Int,
        val target: Class<*>,
        val sub: (() -> String)? = null,
    )

    /**
     * All delayed work on this screen is posted here, so onDestroy can drop everything still
     * pending in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Uptime of the last back press that showed the "press again" toast. Zero until the first
     * press.
     */
    private var lastBackAt = 0L
    /**
     * Set by the first hintScroll that actually runs, so the peek animation plays at most once per
     * activity instance.
     */
    private var hinted = false

    /**
     * Each inner list is one column of cards. It must be assigned before buildColumns and
     * layoutForScreen read it.
     */
    private lateinit var columns: List<List<Section>>
    private lateinit var companionView: CompanionView
    private lateinit var starsView: TextView
    /**
     * Theme id last passed to WorldTheme.apply. onResume compares it with the stored preference to
     * see whether to re-apply.
     */
    private var appliedTheme: String? = null
    private lateinit var talk: Talk
    /** Kept while the exit dialog is up, so a second tap can't stack another. */
    private var exitDialog: Dialog? = null

    /**
     * The same instance is added in onResume and removed in onPause, so removal matches. It hops
     * to the UI thread, so it may be invoked from any thread.
     */
    private val starListener: (Int) -> Unit = { total ->
        runOnUiThread { starsView.text = total.toString() }
    }

    /**
     * Order matters here: the view fields and columns must exist before the bind, build and layout
     * steps, and layoutForScreen sizes the mini covers and columns those steps add.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v4_home)
        enterImmersive(this)

        val root = findViewById<View>(R.id.v4HomeRoot)
        WorldTheme.apply(this, root, findViewById(R.id.v4Decor))
        appliedTheme = Prefs.of(this).themeId

        talk = Talk(this)
        // Five columns of two cards each, ten cards in all, laid out later at a third of the
        // screen width per column.
        columns = listOf(
            listOf(
                Section(R.string.v4_sec_videos, R.drawable.v4_card_videos, 0xFF2A33A8.toInt(),
                    VideosActivity::class.java) {
                    // Subtitle with the song count, pluralised by the count itself; the other live
                    // subtitles below follow the same pattern.
                    resources.getQuantityString(
                        R.plurals.v4_n_songs, Catalog.songs.size, Catalog.songs.size)
                },
                Section(R.string.v4_sec_sleep, R.drawable.v4_card_stories, 0xFF2E1B7A.toInt(),
                    StoriesActivity::class.java) {
                    resources.getQuantityString(
                        R.plurals.v4_n_stories, Stories.all.size, Stories.all.size)
                }),
            listOf(
                Section(R.string.v4_sec_learn, R.drawable.v4_card_learn, 0xFF0E8A7A.toInt(),
                    LearnHubActivity::class.java) {
                    resources.getQuantityString(
                        R.plurals.v4_n_lessons, Lessons.all.size, Lessons.all.size)
                },
                Section(R.string.v4_sec_store, R.drawable.v4_card_store, 0xFFB0247A.toInt(),
                    StoreActivity::class.java)),
            listOf(
                Section(R.string.v4_sec_balloons, R.drawable.v4_card_balloons, 0xFF1F8A4C.toInt(),
                    BALOON::class.java),
                Section(R.string.v4_sec_link, R.drawable.v4_card_link, 0xFFB5651D.toInt(),
                    LINKLINE::class.java)),
            listOf(
                Section(R.string.v4_sec_coloring, R.drawable.v4_card_coloring, 0xFFC0392B.toInt(),
                    ColoringCategoriesActivity::class.java),
                Section(R.string.v4_sec_piano, R.drawable.v4_card_piano, 0xFF1F6FB8.toInt(),
                    PianoActivity::class.java)),
            listOf(
                Section(R.string.city_memory, R.drawable.v4_card_link, 0xFF6750A4.toInt(),
                    MemoryActivity::class.java),
                Section(R.string.city_puzzle, R.drawable.v4_card_puzzle, 0xFF208C87.toInt(),
                    PuzzleActivity::class.java)),
        )

        // Found before any listener or onResume step touches them, since both are lateinit.
        companionView = findViewById(R.id.v4Companion)
        starsView = findViewById(R.id.v4Stars)

        // Insets first, so paddings and margins are in place before the posted layout pass
        // measures the scroller.
        applyEdgeInsets()
        bindHero()
        buildColumns()
        layoutForScreen()
        registerDoubleBackExit()

        // Settings opens only from the ParentGate callback, never directly from the tap.
        findViewById<View>(R.id.v4Parents).setOnClickListener {
            ClickSoundPlayer.play(this)
            ParentGate.show(this) {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
        // The star counter doubles as a shortcut to the store, with the same press animation as
        // the cards.
        starsView.setOnClickListener { v -> tap(v) {
            startActivity(Intent(this, StoreActivity::class.java))
        }}
        // The exit control asks for confirmation before the app closes.
        findViewById<View>(R.id.v4Close).setOnClickListener {
            ClickSoundPlayer.play(this)
            confirmExit()
        }

        // Tapping the companion makes her cheer.
        companionView.setOnClickListener {
            // With no companion chosen yet, the tap does nothing.
            val c = Characters.current(this) ?: return@setOnClickListener
            companionView.wave()
            talk.say(companionView, c, Talk.Line.CHEER)
        }

        // No stored companion means first run: the picker takes over. Otherwise the companion is
        // shown and greeted only on a fresh start that asked for it.
        val current = Characters.current(this)
        if (current == null) showPicker() else {
            companionView.setCharacter(current)
            // A recreation (e.g. rotation) must not greet again.
            if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_WELCOME, false)) {
                welcome(current, greet = true)
            }
        }

        // Ads consent waits until the window has focus.
        // The callback can fire after the activity has begun finishing, so the consent step is
        // skipped in that case.
        KidsAds.afterWindowFocus(window.decorView) {
            if (!isFinishing && !isDestroyed) AdsConsent.whenReady(this) {}
        }

        // Warm the tap-sound clip now, so the first press has zero lag.
        ClickSoundPlayer.preload(this)
    }

    /** The companion asks first, then says goodbye before the app closes. */
    private fun confirmExit() {
        // A second tap while the dialog is still up returns here.
        if (exitDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_v4_exit, null)
        val dialog = Dialog(this, R.style.Theme_V4_Dialog)
        dialog.setContentView(view)
        DialogSize.fit(dialog, 420)
        exitDialog = dialog

        val kid = view.findViewById<CompanionView>(R.id.v4ExitKid)
        Characters.current(this)?.let { kid.setCharacter(it) }
        // A crying look while the question is asked.
        kid.setCrying(true)
        // Deferred to the view's message queue so speech starts after the dialog content is
        // attached. A clip id of zero means no clip, and nothing is spoken.
        kid.post {
            val ask = SectionVoice.clip(this, "exit_ask")
            if (ask != 0) kid.speak(ask, null)
        }

        view.findViewById<View>(R.id.v4ExitStay).setOnClickListener {
            ClickSoundPlayer.play(this)
            kid.setCrying(false)
            kid.wave(1200)
            dialog.dismiss()
        }
        // Local to this dialog instance, so each new exit dialog starts accepting taps again.
        var leaving = false
        view.findViewById<View>(R.id.v4ExitYes).setOnClickListener {
            // Ignore repeated taps.
            if (leaving) return@setOnClickListener
            leaving = true
            ClickSoundPlayer.play(this)
            val bye = SectionVoice.clip(this, "exit_bye")
            // Closes once: whichever of speech end or the safety timer
            // comes first, and not if the dialog is already gone.
            val closer = Runnable {
                if (!isFinishing && dialog.isShowing) {
                    dialog.dismiss()
                    finishAffinity()
                }
            }
            // Without a goodbye clip, the dialog closes and the app leaves right away.
            if (bye == 0) { closer.run(); return@setOnClickListener }
            kid.setCrying(false)
            kid.wave(2600)
            // Whichever of the speech callback or the timer runs first dismisses and finishes. The
            // later one finds the dialog no longer showing and does nothing.
            kid.speak(bye) { handler.post(closer) }
            // Safety timer in case the speech never reports its end.
            handler.postDelayed(closer, 4500)
        }
        // However the dialog ends, stop any speech.
        dialog.setOnDismissListener { kid.stopSpeaking() }
        dialog.show()
    }

    /**
     * Runs on first start and on every return from another screen, so all values that may have
     * changed elsewhere are refreshed here.
     */
    override fun onResume() {
        super.onResume()
        Reminders.onAppOpened(this)
        // The update check waits a moment, and only when no permission
        // request is showing and the window still has focus.
        if (Characters.current(this) != null) {
            // The name implies true while the notifications gate is on screen. In that case the
            // update prompt is skipped for this resume, and when it does run it waits 2.5 seconds.
            val notificationsGateIsUp = Reminders.askPermissionOnce(this)
            if (!notificationsGateIsUp) {
                handler.postDelayed({
                    if (!isFinishing && hasWindowFocus()) UpdatePrompt.check(this)
                }, 2500)
            }
        }
        // Read fresh before re-adding the listener, because changes made while paused were not
        // delivered.
        starsView.text = StarBank.balance(this).toString()
        StarBank.addListener(starListener)
        ResumePoint.bindCard(this, findViewById(R.id.v4Resume))
        Characters.current(this)?.let { companionView.setCharacter(it) }
        // Pick up theme changes made elsewhere.
        if (Prefs.of(this).themeId != appliedTheme) {
            WorldTheme.apply(this, findViewById(R.id.v4HomeRoot), findViewById(R.id.v4Decor))
            appliedTheme = Prefs.of(this).themeId
        }
        companionView.setFriend(Friends.current(this))
        // Daily reward, with stars flying from the companion to the counter.
        if (Characters.current(this) != null &&
            StarBank.earn(this, StarBank.Reason.DAILY_VISIT) > 0) {
            // earn is asked on every resume that has a companion. The three-star flight plays only
            // when it returns more than zero, 1.6 seconds later.
            handler.postDelayed({ StarFly.fly(this, companionView, starsView, 3) }, 1600)
        }
    }

    /**
     * The listener is removed so a hidden screen doesn't update its counter.
     */
    override fun onPause() {
        super.onPause()
        StarBank.removeListener(starListener)
        // Never let a sentence talk over another screen.
        companionView.stopSpeaking()
        talk.stop()
    }

    /**
     * Fills the hero cover from the song-of-the-day index and adds its mini covers. Their sizes
     * are left to layoutForScreen.
     */
    private fun bindHero() {
        val todays = Catalog.songOfTheDay()
        val song = Catalog.songs[todays]
        findViewById<ImageView>(R.id.v4HeroCover).setImageResource(song.cover)
        findViewById<View>(R.id.v4HeroCard).run {
            contentDescription = getString(song.title)
            setOnClickListener { v -> tap(v) { PlayerActivity.open(this@HomeActivity, todays) } }
        }
        val minis = findViewById<LinearLayout>(R.id.v4Minis)
        // Up to three other songs from the "songs_core" pack, in catalog order. Fewer match means
        // fewer minis, and layoutForScreen sizes whatever children exist.
        val others = Catalog.songs.indices
            .filter { it != todays && Catalog.songs[it].pack == Catalog.PACK_CORE }
            .take(3)
        for (i in others) {
            val mini = MaterialCardView(this).apply {
                radius = dp(14f)
                strokeWidth = dp(3f).toInt()
                strokeColor = 0xE6FFFFFF.toInt()
                cardElevation = 0f
                setCardBackgroundColor(0xFF2A1E6E.toInt())
                isClickable = true
                isFocusable = true
                contentDescription = getString(Catalog.songs[i].title)
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageResource(Catalog.songs[i].cover)
                })
                // i is the catalog index captured per card, so each mini opens its own song.
                setOnClickListener { v -> tap(v) { PlayerActivity.open(this@HomeActivity, i) } }
            }
            minis.addView(mini)
        }
    }

    /**
     * Inflates one vertical LinearLayout per column and one card per section, then adds each
     * column to the strip. Widths come later from layoutForScreen.
     */
    private fun buildColumns() {
        val container = findViewById<LinearLayout>(R.id.v4Columns)
        for (sections in columns) {
            val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            for (section in sections) {
                val card = LayoutInflater.from(this)
                    .inflate(R.layout.item_v4_home_section, column, false)
                card.findViewById<ImageView>(R.id.v4ToyArt).setImageResource(section.art)
                card.findViewById<TextView>(R.id.v4ToyLabel).setText(section.label)
                card.findViewById<View>(R.id.v4ToyEdge)
                    .backgroundTintList = ColorStateList.valueOf(section.edge)
                // A distinct footer tint and icon per section, so the
                // buttons are easy to tell apart at a glance.
                val (footerTint, iconRes) = when (section.label) {
                    // Matched on the label id, so sections sharing a label share a look. A label
                    // not listed gets the purple tint with the puzzle icon.
                    R.string.v4_sec_videos -> 0xFF7944CC.toInt() to R.drawable.ic_section_play
                    R.string.v4_sec_sleep -> 0xFF425DAE.toInt() to R.drawable.ic_section_book
                    R.string.v4_sec_learn -> 0xFF278C86.toInt() to R.drawable.ic_section_learn
                    R.string.v4_sec_coloring -> 0xFFD95587.toInt() to R.drawable.ic_section_palette
                    R.string.v4_sec_balloons -> 0xFFD59B24.toInt() to R.drawable.ic_section_balloon
                    R.string.v4_sec_piano -> 0xFF5F9E35.toInt() to R.drawable.ic_section_music
                    R.string.city_memory -> 0xFF5277D9.toInt() to R.drawable.ic_section_memory
                    R.string.city_puzzle -> 0xFF258F9B.toInt() to R.drawable.ic_section_puzzle
                    R.string.v4_sec_store -> 0xFFAD4C99.toInt() to R.drawable.ic_section_store
                    else -> 0xFF7944CC.toInt() to R.drawable.ic_section_puzzle
                }
                card.findViewById<View>(R.id.v4ToyEdge)
                    .backgroundTintList = ColorStateList.valueOf(footerTint)
                // A subtle gradient (lighter top → the tint)
                // so the band reads as a small shape, not flat.
                card.findViewById<View>(R.id.v4SectionFooter).background =
                    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(ColorUtils.blendARGB(footerTint, Color.WHITE, 0.24f), footerTint))
                // The section glyph on a translucent white circle.
                card.findViewById<ImageView>(R.id.v4SectionIcon).apply {
                    setImageResource(iconRes)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0x44FFFFFF)
                        setStroke(dp(1f).toInt(), 0x55FFFFFF)
                    }
                }
                // The live subtitle, when the section has one.
                val sub = section.sub
                if (sub != null) {
                    val line = sub()
                    card.findViewById<TextView>(R.id.v4ToySub).apply {
                        text = line
                        visibility = View.VISIBLE
                    }
                }
                card.contentDescription = getString(section.label)
                card.setOnClickListener { v -> tap(v) {
                    startActivity(Intent(this, section.target))
                }}
                // Inflating with the column as parent but not attached gives LinearLayout params,
                // which this cast relies on. The margins set here are kept when the card is added.
                val lp = card.layoutParams as LinearLayout.LayoutParams
                lp.setMargins(0, dp(6f).toInt(), 0, dp(10f).toInt())
                column.addView(card)
            }
            // Only columns with exactly one card get this filler, a zero-height view with weight
            // 1.
            if (sections.size == 1) {
                // A single button keeps to the top of its column.
                column.addView(View(this),
                    LinearLayout.LayoutParams(1, 0, 1f))
            }
            container.addView(column)
        }
    }

    /**
     * Sizes the hero and the section columns from the measured
     * screen: three columns per screen, full height, swiped page by
     * page with dot indicators.
     */
    private fun layoutForScreen() {
        // All sizes are derived from the measured window, so the work runs in root.post, after the
        // first layout.
        val root = findViewById<View>(R.id.v4HomeRoot)
        val scroll = findViewById<SnapScrollView>(R.id.v4Scroller)
        val columns = findViewById<LinearLayout>(R.id.v4Columns)
        // Snap anchors: the hero and each column.
        scroll.anchors = {
            listOf(findViewById<View>(R.id.v4Hero)) +
                List(columns.childCount) { columns.getChildAt(it) }
        }
        root.post {
            val windowWidth = root.width - scroll.paddingLeft - scroll.paddingRight
            val viewport = scroll.height - scroll.paddingBottom
            // Nothing has a size yet, so no layout is changed.
            if (windowWidth <= 0 || viewport <= 0) return@post

            val gap = dp(12f).toInt()
            val edge = dp(6f).toInt()
            // Height left for the hero stack after fixed dp gaps. Example at density 1 with
            // viewport 400: 400 - 6 - 10 - 4 - 7 = 373.
            val available = viewport - edge - dp(10f).toInt() - dp(4f).toInt() - dp(7f).toInt()
            val stack = dp(10f).toInt()
            val mini = dp(10f).toInt()

            // Below 520dp smallest width counts as compact, which changes the companion share and
            // the hero width.
            val compact = resources.configuration.smallestScreenWidthDp < 520
            // The companion's share of the hero width: wider with a
            // friend beside her, a little wider again on compact screens.
            val gutter = dp(16f).toInt()
            val fraction = (if (Friends.current(this) != null) 0.40f else 0.32f) +
                if (compact) 0.04f else 0.0f
            val stacked = available - stack
            // The cover width at which a 16:9 cover plus a row of three 16:9 minis, two mini gaps
            // apart, fills stacked: 0.75 × cover − mini × 0.375 = stacked. Example: stacked 363,
            // mini 10 gives (363 + 3.75) / 0.75 = 489.
            val cover = ((stacked + mini * 0.375f) / 0.75f).toInt()
            // Hero width needed to fit that cover plus 16dp beside the companion's share. Example:
            // (489 + 16) / 0.68 = 742 with fraction 0.32.
            val granted = ((cover + dp(16f)) / (1f - fraction)).toInt()
            // Compact screens give the hero five sixths; otherwise two
            // thirds, or the full width when it needs more than 80%.
            val heroWidth = when {
                compact -> windowWidth - windowWidth / 6
                granted > windowWidth * 0.8f -> windowWidth
                else -> windowWidth - windowWidth / 3
            }
            val hero = findViewById<LinearLayout>(R.id.v4Hero)
            hero.layoutParams = hero.layoutParams.apply { width = heroWidth }

            // Continuing the example: companion 256, right = min(489, 800 − 256 − 16) = 489, cell
            // (489 − 20) / 3 = 156, cellHeight 87, coverHeight max(275, 276) = 276.
            val companionWidth = (heroWidth * fraction).toInt()
            val right = minOf(cover, heroWidth - companionWidth - gutter)
            val cell = (right - mini * 2) / 3
            val cellHeight = cell * 9 / 16
            // The cover takes the height left after the mini row.
            val coverHeight = maxOf(right * 9 / 16, stacked - cellHeight)
            val companion = companionView.layoutParams as LinearLayout.LayoutParams
            companion.width = companionWidth
            companion.height = viewport - dp(10f).toInt()
            companionView.layoutParams = companion
            val block = findViewById<LinearLayout>(R.id.v4HeroBlock).layoutParams
                as LinearLayout.LayoutParams
            block.topMargin = edge
            findViewById<LinearLayout>(R.id.v4HeroBlock).layoutParams = block
            findViewById<View>(R.id.v4HeroCard).layoutParams =
                (findViewById<View>(R.id.v4HeroCard).layoutParams as LinearLayout.LayoutParams).apply {
                    width = right
                    height = coverHeight
                }
            findViewById<LinearLayout>(R.id.v4Minis).run {
                // The leftover above the mini row. In the example, 373 − 276 − 87 = 10, so
                // rounding slack goes into this margin.
                val endSpace = available - coverHeight - cellHeight
                layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                    width = right
                    topMargin = endSpace
                }
                for (i in 0 until childCount) {
                    getChildAt(i).layoutParams =
                        LinearLayout.LayoutParams(cell, cellHeight).apply { if (i > 0) marginStart = mini }
                }
            }

            // Columns: always a third of the screen each.
            val pageWidth = windowWidth / 3
            columns.setPaddingRelative(0, 0, 0, 0)
            for (i in 0 until columns.childCount) {
                columns.getChildAt(i).layoutParams =
                    LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                // The gap is split across both sides; an odd pixel goes to the end side. Example:
                // 12 becomes 6 and 6.
                columns.getChildAt(i).setPaddingRelative(gap / 2, 0, gap - gap / 2, dp(4f).toInt())
            }
            findViewById<View>(R.id.v4Strip).requestLayout()
            // After the new layout pass: reset the scroll, then set up
            // the dots and the scroll hint.
            scroll.post {
                // Posted again so the jump, the dot count and the hint all read the strip width
                // from the new layout, not the old one.
                scroll.jumpTo(0)
                setupPageDots(scroll)
                hintScroll(scroll)
            }
        }
    }

    /**
     * A one-time scroll hint: the gallery peeks a little towards the
     * next page and springs back. Skipped while the picker is shown.
     */
    private fun hintScroll(scroll: SnapScrollView) {
        // The picker check keeps the peek from running behind the first-run chooser. The flag is
        // set only when the hint actually proceeds.
        if (hinted || findViewById<View>(R.id.v4Picker).visibility
            == View.VISIBLE) return
        hinted = true
        val startX = scroll.scrollX
        // Mirrored for right-to-left layouts.
        val rtl = scroll.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Peeks 16% of the scroller's width. Example: 1200 px wide gives 192 px, negative in
        // right-to-left layouts.
        val delta = (scroll.width * 0.16f).toInt() * (if (rtl) -1 else 1)
        handler.postDelayed({
            if (isFinishing) return@postDelayed
            // The value goes 0 → 1 → 0, so the strip moves out by delta and returns to startX
            // within 1.1 seconds.
            ValueAnimator.ofFloat(0f, 1f, 0f).apply {
                duration = 1100L
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    scroll.scrollTo(startX + ((it.animatedValue as Float) * delta).toInt(), 0)
                }
                start()
            }
        }, 1400L)
    }

    /**
     * Page dots beneath the paged gallery: one dot per screenful, the
     * current one enlarged and opaque, updated from the scroll listener.
     */
    private fun setupPageDots(scroll: SnapScrollView) {
        // Rebuilds the dots from scratch each call. It needs the strip's measured width, so it
        // runs only after layout.
        val dots = findViewById<LinearLayout>(R.id.v4PageDots)
        val strip = scroll.getChildAt(0) ?: return
        val page = scroll.width - scroll.paddingLeft - scroll.paddingRight
        if (page <= 0) return
        // The 0.05 tolerance stops a strip that overshoots a whole page by under 5% from adding a
        // dot. Example: strip 2800, page 1200 gives ceil(2.283) = 3 dots.
        val pages = maxOf(1, Math.ceil(strip.width.toDouble() / page - 0.05).toInt())
        val rtl = scroll.layoutDirection == View.LAYOUT_DIRECTION_RTL
        dots.removeAllViews()
        // A single screenful needs no dots.
        if (pages < 2) {
            dots.visibility = View.GONE
            return
        }
        dots.visibility = View.VISIBLE
        val size = dp(7f).toInt()
        for (i in 0 until pages) {
            dots.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                }
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginStart = dp(5f).toInt(); marginEnd = dp(5f).toInt()
                }
            })
        }
        fun update() {
            // Scrollable distance, at least 1 so the division can't be by zero when the strip fits
            // one page.
            val span = (strip.width - page).coerceAtLeast(1)
            val progress = (scroll.scrollX.toFloat() / span).coerceIn(0f, 1f)
            val physical = if (rtl) 1f - progress else progress
            // Example: scrollX 800 over span 1600 gives progress 0.5, so index round(0.5 × 2) = 1,
            // the middle of three dots.
            val index = Math.round(physical * (pages - 1))
            for (i in 0 until dots.childCount) {
                dots.getChildAt(i).animate()
                    .scaleX(if (i == index) 1.35f else 1f)
                    .scaleY(if (i == index) 1.35f else 1f)
                    .alpha(if (i == index) 1f else 0.45f)
                    .setDuration(150).start()
            }
        }
        update()
        // Replaces any earlier scroll listener, so a rebuilt dot row doesn't stack listeners.
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> update() }
    }

    /**
     * The companion fades and slides in, waves, and says hello when
     * [greet] is true; after the picker it only waves, since the
     * picker already said hello.
     */
    private fun welcome(character: Character, greet: Boolean) {
        // Starts hidden and 40dp low. The wave and optional hello come 600 ms later, just after
        // the 500 ms entrance ends.
        companionView.alpha = 0f
        companionView.translationY = dp(40f)
        companionView.animate().alpha(1f).translationY(0f).setDuration(500).start()
        handler.postDelayed({
            companionView.wave(2600)
            if (greet) talk.say(companionView, character, Talk.Line.HELLO)
        }, 600)
    }

    /** First run: let the child pick a companion. */
    private fun showPicker() {
        // Both ids must resolve. The picker is forced opaque and visible, since choose fades it
        // out.
        val picker = findViewById<View>(R.id.v4Picker)
        val layla = Characters.byId("layla")!!
        val salim = Characters.byId("salim")!!
        val laylaView = findViewById<CompanionView>(R.id.v4PickLaylaView).apply { setCharacter(layla) }
        val salimView = findViewById<CompanionView>(R.id.v4PickSalimView).apply { setCharacter(salim) }
        picker.alpha = 1f; picker.visibility = View.VISIBLE

        // Size both holders from the picker's measured height,
        // with a minimum of 220dp.
        picker.post {
            val side = maxOf(
                dp(220f).toInt(),
                (picker.height * 0.42f).toInt(),
            )
            for (id in intArrayOf(R.id.v4PickLayla, R.id.v4PickSalim)) {
                val holder = findViewById<View>(id)
                holder.layoutParams = holder.layoutParams.apply { width = side }
            }
        }

        // Guards against a second tap, so only the first pick is stored and greeted.
        var chosen = false
        fun choose(picked: Character, cv: CompanionView) {
            if (chosen) return
            chosen = true
            ClickSoundPlayer.play(this)
            // Stored before WorldTheme.apply runs, since the re-apply below is meant to show the
            // chosen companion's home.
            Prefs.of(this).companionId = picked.id
            // Re-apply the world's theme under the picker, so
            // the fade reveals the chosen companion's home.
            WorldTheme.apply(this, findViewById(R.id.v4HomeRoot), findViewById(R.id.v4Decor))
            appliedTheme = Prefs.of(this).themeId
            companionView.setCharacter(picked)
            cv.wave(2400)
            // The fade, the wave-only welcome, the permission ask and the daily reward all wait
            // until the hello finishes. onResume skipped these steps while no companion existed.
            talk.say(cv, picked, Talk.Line.HELLO) {
                picker.animate().alpha(0f).setDuration(400).withEndAction {
                    picker.visibility = View.GONE
                    welcome(picked, greet = false)
                    Reminders.askPermissionOnce(this)
                    if (StarBank.earn(this, StarBank.Reason.DAILY_VISIT) > 0) {
                        handler.postDelayed({
                            StarFly.fly(this, companionView, starsView, 3)
                        }, 900)
                    }
                }.start()
            }
        }
        // Each holder passes its own character and view, so the wave and hello come from the
        // tapped figure.
        findViewById<View>(R.id.v4PickLayla).setOnClickListener { choose(layla, laylaView) }
        findViewById<View>(R.id.v4PickSalim).setOnClickListener { choose(salim, salimView) }

        // Both wave, staggered.
        handler.postDelayed({ laylaView.wave(1800) }, 500)
        handler.postDelayed({ salimView.wave(1800) }, 1300)
    }

    /**
     * Edge-to-edge: keeps content clear of the system bars and
     * display cutouts.
     */
    private fun applyEdgeInsets() {
        // Reads combined cutout and system-bar insets and turns them into paddings and margins,
        // then consumes them.
        val root = findViewById<View>(R.id.v4HomeRoot)
        val scroller = findViewById<View>(R.id.v4Scroller)
        val startBar = findViewById<View>(R.id.v4Brand)
        val endBar = findViewById<View>(R.id.v4TopEnd)
        val picker = findViewById<View>(R.id.v4Picker)
        val px = dp(16f).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
            val bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars())
            // Only the bottom inset pads the scroller. The picker overlay is padded on all four
            // sides.
            scroller.setPadding(0, 0, 0, bars.bottom)
            (startBar.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = px + bars.left
                rightMargin = px + bars.right
            }
            (endBar.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = px + bars.left
                rightMargin = px + bars.right
            }
            picker.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            scroller.requestLayout()
            startBar.requestLayout()
            // Consumed here, so child views don't apply the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * The action starts only after the 90 ms shrink, together with the spring back. Navigation
     * therefore lags each tap by about 90 ms.
     */
    private fun tap(v: View, action: () -> Unit) {
        ClickSoundPlayer.play(this)
        // A light "press" feedback: shrink, spring back, then go.
        v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
            action()
        }.start()
    }

    /**
     * Returns pixels as a Float; callers truncate with toInt where they need whole pixels.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    /**
     * Immersive mode is re-entered each time focus returns, for example after a dialog or the
     * system shade.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersive(this)
    }

    /**
     * Clears the star flights, exit timers, hint and waves still pending on the handler, closes
     * the exit dialog, then releases the talk player.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        exitDialog?.dismiss()
        talk.release()
        super.onDestroy()
    }

    /**
     * The first back press shows a toast and records the time. A second one within 2000 ms of it
     * finishes the activity.
     */
    private fun registerDoubleBackExit() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val now = SystemClock.uptimeMillis()
                if (now - lastBackAt < 2_000) finish()
                else {
                    lastBackAt = now
                    Toast.makeText(this@HomeActivity, R.string.v4_exit_again, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Read in onCreate only when there is no saved state and a companion already exists.
     */
    companion object {
        /** Intent extra: greet with the companion on this open. */
        const val EXTRA_WELCOME = "welcome"
    }
}
