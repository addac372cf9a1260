package welvara.kids.v4

import android.content.Context

/**
 * Counts ad showings per day in [Prefs]: [windowKey] holds the day the count in [countKey]
 * belongs to, so a new day starts again from 0.
 */
object AdBudget {

    /** [cap] less today's count, never below 0. */
    fun remaining(context: Context, windowKey: String, countKey: String, cap: Int): Int =
        (cap - today(context, windowKey, countKey)).coerceAtLeast(0)

    /** Adds one to today's count. */
    fun record(context: Context, windowKey: String, countKey: String) {
        val count = today(context, windowKey, countKey) + 1
        Prefs.of(context).raw().edit()
            .putInt(windowKey, StarBank.dayKey())
            .putInt(countKey, count)
            .apply()
    }

    private fun today(context: Context, windowKey: String, countKey: String): Int {
        val prefs = Prefs.of(context).raw()
        return if (prefs.getInt(windowKey, -1) == StarBank.dayKey()) prefs.getInt(countKey, 0) else 0
    }
}
