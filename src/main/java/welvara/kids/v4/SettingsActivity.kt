/*
 * The parents' settings, opened from Home after the ParentGate. A header holds a back button and
 * the title; below it a scrolling column holds a row of world themes, each drawn in its swatch, a
 * row of languages, the tap sound, tap stars and reminders switches, and a privacy-options button
 * when the consent platform asks for one. A chosen theme repaints this screen at once.
 */
package welvara.kids.v4

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import welvara.kids.R
import welvara.kids.ads.AdsConsent
import welvara.kids.view.ClickSoundPlayer

class SettingsActivity : ScaledActivity() {

    private lateinit var root: FrameLayout
    private lateinit var stars: StarsView
    private var font: Typeface? = null
    private val themeChips = mutableListOf<Pair<TextView, WorldTheme>>()
    /** Language codes as Prefs stores them: "" follows the device. */
    private val langChips = mutableListOf<Pair<TextView, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs.of(this)
        font = ResourcesCompat.getFont(this, R.font.baloo)
        root = FrameLayout(this)
        stars = StarsView(this).also { root.addView(it) }
        WorldTheme.apply(this, root, stars)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(content)

        // ── header: BACK + title ──
        val head = screenHeader(R.string.v4_settings_title)
        content.addView(head)

        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(6), dp(24), dp(16))
        }
        content.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // World themes: the choice is stored by enum name, as WorldTheme.current reads it.
        list.addView(row(WorldTheme.entries.map { theme ->
            chip(getString(theme.label)) {
                prefs.themeId = theme.name
                WorldTheme.apply(this, root, stars)
                refresh()
            }.also { themeChips += it to theme }
        }))
        list.addView(row(listOf("" to R.string.v4_lang_device, "ar" to R.string.v4_lang_arabic,
            "en" to R.string.v4_lang_english).map { (code, label) ->
            chip(getString(label)) { prefs.language = code; refresh() }.also { langChips += it to code }
        }))

        list.addView(switch(R.string.v4_tap_sound, prefs.tapSound) { prefs.tapSound = it })
        list.addView(switch(R.string.v4_tap_stars, prefs.tapStars) { prefs.tapStars = it })
        // Turning reminders off cancels the scheduled work; turning them on schedules it again.
        list.addView(switch(R.string.v4_reminders, prefs.reminders) {
            prefs.reminders = it; Reminders.schedule(this)
        })
        if (AdsConsent.isPrivacyOptionsRequired(this)) {
            list.addView(row(listOf(chip(getString(R.string.v4_privacy_options)) {
                AdsConsent.showPrivacyOptions(this)
            }.apply { background = pill(false) })))
        }
        refresh()

        setContentView(root); enterImmersive(this)
        // The same insets handling as LearnHubActivity: the top stays at 0 and the insets are
        // consumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, 0, bars.right, bars.bottom); WindowInsetsCompat.CONSUMED
        }
    }

    /** Marks the stored theme and language; theme chips keep their swatch and gain a white ring. */
    private fun refresh() {
        val prefs = Prefs.of(this)
        val theme = WorldTheme.current(this)
        for ((chip, t) in themeChips) {
            chip.isSelected = t == theme
            chip.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, t.swatch).apply {
                cornerRadius = dp(24).toFloat()
                setStroke(dp(3), if (chip.isSelected) Color.WHITE else Color.TRANSPARENT)
            }
        }
        for ((chip, code) in langChips) {
            chip.isSelected = code == prefs.language
            chip.background = pill(chip.isSelected)
            chip.setTextColor(if (chip.isSelected) 0xFF3B1F5E.toInt() else Color.WHITE)
        }
    }

    /** The SleepTimer.pick button look: yellow when active, purple otherwise. */
    private fun pill(active: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(24).toFloat()
        setColor(if (active) 0xFFFFD23F.toInt() else 0xFF7B4FE0.toInt())
        setStroke(dp(2), if (active) 0xFFE3A400.toInt() else 0xFF5B34C0.toInt())
    }

    private fun chip(label: String, onPick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 17f; gravity = Gravity.CENTER; maxLines = 1
        setTypeface(font, Typeface.BOLD); setTextColor(Color.WHITE)
        setPadding(dp(12), 0, dp(12), 0)
        setOnClickListener { ClickSoundPlayer.play(this@SettingsActivity); onPick() }
    }

    private fun row(chips: List<TextView>) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        chips.forEach {
            addView(it, LinearLayout.LayoutParams(0, dp(52), 1f).apply {
                setMargins(dp(6), dp(6), dp(6), dp(6))
            })
        }
    }

    private fun switch(label: Int, on: Boolean, changed: (Boolean) -> Unit) = Switch(this).apply {
        setText(label); textSize = 18f; setTextColor(Color.WHITE); typeface = font
        isChecked = on
        setPadding(dp(8), dp(8), dp(8), dp(8))
        // Set after isChecked, so the initial state triggers nothing.
        setOnCheckedChangeListener { _, checked ->
            ClickSoundPlayer.play(this@SettingsActivity); changed(checked)
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) enterImmersive(this)
    }
}
