/*
 * Keeps one countdown as a deadline on the elapsedRealtime clock, lets a parent set or cancel it
 * from a chip and a picker dialog, and closes every task of the app when it runs out. start and
 * cancel set the deadline, reschedule the main-thread check fire and notify listeners, while fire
 * polls at most every 30 seconds and also runs on every activity resume. The lifecycle callbacks
 * keep the set of live activities that fire finishes, so install must run before any activity is
 * created. Chips bound with bindChip refresh through the listener set and through their own
 * 20-second tick.
 */
package welvara.kids.v4

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/**
 * A parent timer. When it fires it ends the session by finishing every live
 * activity's task. The deadline is elapsedRealtime, and firing is re-checked
 * whenever an activity is resumed, so a timer that expired while the screen was
 * off is still honoured.
 */
object SleepTimer : Application.ActivityLifecycleCallbacks {

    /** How long past the deadline we are willing to honour. Past that the session
     *  is treated as stale and the timer is simply cancelled. */
    private const val LATE_GRACE_MS = 120_000L

    /**
     * True only while listeners run inside fire's expiry branch, so a listener can tell an expiry
     * apart from start or cancel.
     */
    var isFiring = false
        private set

    /**
     * Durations in minutes offered by pick, laid out two per row, and also used to choose which
     * option to highlight.
     */
    val OPTIONS = intArrayOf(15, 30, 45, 60)

    /**
     * Every post and removal goes through this one main-looper handler, so fire and the listeners
     * it calls run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Deadline in elapsedRealtime milliseconds, with 0 meaning no timer; elapsedRealtime keeps
     * counting through deep sleep and ignores wall-clock changes.
     */
    private var endsAt = 0L
    // every created activity until it is destroyed; finishAffinity is called on each
    // of them when the timer fires
    private val alive = LinkedHashSet<Activity>()

    /**
     * Called after start, cancel and an expiry, always through a copy so a callback may add or
     * remove listeners while they run.
     */
    private val listeners = LinkedHashSet<() -> Unit>()

    private val fire = object : Runnable {
        override fun run() {
            // cancel sets endsAt to 0, so a run that slips through after it does nothing.
            if (endsAt == 0L) return
            val late = SystemClock.elapsedRealtime() - endsAt
            when {
                // Not due yet, so it checks again at the deadline or in 30 s, whichever is sooner:
                // 90,000 ms early reposts in 30,000 ms, 10,000 ms early reposts in 10,000 ms.
                late < 0 -> main.postDelayed(this, minOf(-late, 30_000L))
                late > LATE_GRACE_MS -> cancel()   // stale: too long past the deadline
                else -> {
                    // Cleared before the listeners run so that isActive and minutesLeft already
                    // report no timer to them.
                    endsAt = 0L
                    isFiring = true
                    try {
                        listeners.toList().forEach { it() }
                    } finally {
                        isFiring = false
                    }
                    // Finished through a copy because finishing leads to destroy callbacks that
                    // shrink alive; runCatching keeps one failure from sparing the other
                    // activities.
                    alive.toList().forEach { runCatching { it.finishAffinity() } }
                }
            }
        }
    }

    /** Register ONCE from the Application: every activity then remembers itself. */
    fun install(app: Application) {
        // The callbacks only see activities created after this call.
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * False once the deadline has passed, even while endsAt is still set and fire has not run yet.
     */
    fun isActive() = endsAt > SystemClock.elapsedRealtime()

    fun minutesLeft(): Int {
        val ms = endsAt - SystemClock.elapsedRealtime()
        // Rounds up to whole minutes: 61,000 ms left gives 2, and 1 ms left gives 1.
        return if (ms <= 0) 0 else ((ms + 59_999) / 60_000).toInt()
    }

    fun start(minutes: Int) {
        // Dropping the earlier post keeps a single pending fire chain when a timer is restarted.
        main.removeCallbacks(fire)
        endsAt = SystemClock.elapsedRealtime() + minutes * 60_000L
        // The first check comes after 30 s rather than at the deadline; fire then shortens its own
        // delay as the deadline nears.
        main.postDelayed(fire, 30_000L)
        listeners.toList().forEach { it() }
    }

    fun cancel() {
        main.removeCallbacks(fire)
        endsAt = 0
        listeners.toList().forEach { it() }
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** Chip label + active state. */
    fun bindChip(activity: Activity, chip: TextView) {
        // Shows the minutes left and marks the chip selected while a timer runs, otherwise shows
        // the prompt to set one.
        fun refresh() {
            val m = minutesLeft()
            chip.text = if (m > 0) activity.getString(R.string.v4_sleep_left, m)
            else activity.getString(R.string.v4_sleep_set)
            chip.isSelected = m > 0
        }
        refresh()
        // recompute the "left" label every 20s so it counts down on its own
        val tick = object : Runnable {
            override fun run() {
                refresh()
                chip.postDelayed(this, 20_000L)
            }
        }
        // The tick reposts itself on the chip every 20 s until it is removed on detach.
        chip.post(tick)
        val listener: () -> Unit = { refresh() }
        addListener(listener)
        chip.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // without these they stack up on every bind
                removeListener(listener)
                chip.removeCallbacks(tick)
            }
        })
        // A tap plays the click sound and opens the picker over this activity.
        chip.setOnClickListener { ClickSoundPlayer.play(activity); pick(activity) }
    }

    fun pick(activity: Activity) {
        val density = activity.resources.displayMetrics.density
        fun dp(n: Int) = (n * density).toInt()
        val font = ResourcesCompat.getFont(activity, R.font.baloo)
        val dlg = Dialog(activity, R.style.Theme_V4_Dialog)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.bg_v4_dialog)
            setPadding(dp(24), dp(16), dp(24), dp(20))
        }
        root.addView(TextView(activity).apply {
            text = "\uD83C\uDF19"; textSize = 36f; gravity = Gravity.CENTER
        })
        root.addView(TextView(activity).apply {
            setText(R.string.v4_sleep_pick_title); textSize = 22f; setTextColor(0xFF3B1F5E.toInt())
            setTypeface(font, Typeface.BOLD); gravity = Gravity.CENTER
        })
        root.addView(TextView(activity).apply {
            setText(R.string.v4_sleep_pick_body); textSize = 15f; setTextColor(0xFF6B5B90.toInt())
            typeface = font; gravity = Gravity.CENTER; setPadding(0, dp(2), 0, dp(10))
        })

        // highlight the option that matches the running timer
        val active = if (isActive()) OPTIONS.firstOrNull { minutesLeft() <= it } else null
        // With 20 minutes left the first option at or above 20 is 30, so the 30 button is
        // highlighted; above 60 minutes none is.
        OPTIONS.toList().chunked(2).forEach { row ->
            root.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEach { m ->
                    addView(button(activity, font, density, dlg,
                        activity.getString(R.string.v4_sleep_minutes, m), m == active) { start(m) },
                        LinearLayout.LayoutParams(0, dp(52), 1f).apply {
                            setMargins(dp(6), dp(6), dp(6), dp(6))
                        })
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // The cancel row appears only while a timer runs; it clears the deadline, notifies
        // listeners and closes the dialog.
        if (isActive()) {
            root.addView(TextView(activity).apply {
                setText(R.string.v4_sleep_cancel); textSize = 16f; gravity = Gravity.CENTER
                setTypeface(font, Typeface.BOLD); setTextColor(0xFFC4121F.toInt())
                setPadding(dp(16), dp(10), dp(16), dp(4))
                setOnClickListener {
                    ClickSoundPlayer.play(activity)
                    cancel(); dlg.dismiss()
                }
            })
        }
        dlg.setContentView(root)
        DialogSize.fit(dlg, 380)
        dlg.show()
    }

    private fun button(activity: Activity, font: Typeface?,
                       density: Float, dlg: Dialog, label: String,
                       active: Boolean = false,
                       onPick: () -> Unit) = TextView(activity).apply {
        fun dp(n: Int) = (n * density).toInt()
        text = label; textSize = 18f; gravity = Gravity.CENTER
        setTypeface(font, Typeface.BOLD)
        // The highlighted option gets dark text on a yellow fill with an amber border, the others
        // white text on purple.
        setTextColor(if (active) 0xFF3B1F5E.toInt() else 0xFFFFFFFF.toInt())
        background = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(if (active) 0xFFFFD23F.toInt() else 0xFF7B4FE0.toInt())
            setStroke(dp(2), if (active) 0xFFE3A400.toInt() else 0xFF5B34C0.toInt())
        }
        // onPick runs before dismiss, so the timer starts while the dialog is still showing.
        setOnClickListener { ClickSoundPlayer.play(activity); onPick(); dlg.dismiss() }
    }

    override fun onActivityResumed(activity: Activity) {
        // Runs the check at once on every resume, so a deadline that passed while the app was in
        // the background or the screen was off is acted on now, or cancelled if more than
        // LATE_GRACE_MS late; removing the pending post first keeps one chain.
        if (endsAt != 0L) { main.removeCallbacks(fire); fire.run() }
    }
    /**
     * Paired with onActivityDestroyed so that alive holds exactly the activities that still exist.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { alive += activity }
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) { alive -= activity }
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
