/*
 * Keeps the child's star balance in Prefs, grants stars per reward reason under a daily limit,
 * deducts purchases and passes each new balance to listeners. A day key built from the local
 * calendar ties the daily counters to the current day.
 */
package welvara.kids.v4

import android.content.Context
import java.util.Calendar

/**
 * בנק הכוכבים של הילד.
 * שומר ב-Prefs, מפיץ שינויים למאזינים ומגביל את ההכנסה היומית.
 */
object StarBank {

    /** פעולות משתלמות וכמות הכוכבים לכל אחת. */
    enum class Reason(val stars: Int) {
        SONG_DONE(2),
        STORY_DONE(3),
        GAME_WIN(2),
        COLORING_DONE(3),
        PIANO_PLAY(1),
        DAILY_VISIT(3),       // פעם ביום
        REWARDED(5),
    }

    /** תקרת הכנסה יומית; REWARDED אינו כפוף לה. */
    private const val DAILY_CAP = 60

    fun balance(context: Context): Int =
        Prefs.of(context).raw().getInt("stars", 0)

    /**
     * מוסיף כוכבים לפי סיבה, מכבד מכסה יומית ויומן ביקור.
     * @return כמה כוכבים באמת נוספו (0 אם נחסם).
     */
    fun earn(context: Context, reason: Reason): Int {
        val prefs = Prefs.of(context).raw()
        val today = dayKey()
        val day = prefs.getInt("stars_day", -1)
        // A stored day other than today means nothing counts as earned yet today.
        val todayEarned = if (day == today) prefs.getInt("stars_today", 0) else 0

        if (reason == Reason.DAILY_VISIT) {
            if (prefs.getInt("visit_day", -1) == today) return 0
        }
        // REWARDED עוקף את התקרה ואינו נספר בה
        val amount = if (reason == Reason.REWARDED) reason.stars
            else minOf(reason.stars, (DAILY_CAP - todayEarned).coerceAtLeast(0))
        // Example: with 59 earned today, SONG_DONE gives min(2, 1) = 1; with 60 it gives 0 and
        // nothing is written.
        if (amount == 0) return 0
        val newBalance = balance(context) + amount
        // Writing stars_day with the carried count restarts the counter on a new day; REWARDED
        // raises the balance but not stars_today.
        val edit = prefs.edit()
            .putInt("stars", newBalance)
            .putInt("stars_day", today)
            .putInt("stars_today", todayEarned + (if (reason != Reason.REWARDED) amount else 0))
        if (reason == Reason.DAILY_VISIT) edit.putInt("visit_day", today)
        edit.apply()
        listeners.forEach { it(newBalance) }
        return amount
    }

    /** מפחית יתרה עבור רכישה. @return האם הצליח (אין אשראי שלילי). */
    fun spend(context: Context, price: Int): Boolean {
        val current = balance(context)
        // Fails without writing when the price exceeds the balance.
        if (current < price) return false
        val newBalance = current - price
        Prefs.of(context).raw().edit().putInt("stars", newBalance).apply()
        listeners.forEach { it(newBalance) }
        return true
    }

    // --- מאזינים ---
    private val listeners = mutableSetOf<(Int) -> Unit>()
    /**
     * A set holds each lambda instance once; removal needs that same instance.
     */
    fun addListener(l: (Int) -> Unit) { listeners.add(l) }
    fun removeListener(l: (Int) -> Unit) { listeners.remove(l) }

    /**
     * Year times 1000 plus day of year, so day 45 gives Y*1000+45; DAY_OF_YEAR stays below 1000,
     * so each day's key is distinct.
     */
    internal fun dayKey(): Int {
        val c = Calendar.getInstance()
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }
}
