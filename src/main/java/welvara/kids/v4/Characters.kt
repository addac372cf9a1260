/*
 * Lists the two free companions and looks one up by id; current reads the stored companion id from
 * the preferences, and byId returns null for a null or unmatched id.
 */
package welvara.kids.v4

import android.content.Context

import welvara.kids.R

/** The companions the app knows. */
object Characters {

    const val LAYLA = "layla"
    const val SALIM = "salim"

    val all: List<Character> = listOf(
        Character(LAYLA, R.string.v4_companion_layla, R.drawable.v4_layla_idle, 0, Buddy.LAYLA, Buddy.LAYLA),
        Character(SALIM, R.string.v4_companion_salim, R.drawable.v4_salim_idle, 0, Buddy.SALIM, Buddy.SALIM)
    )

    fun byId(id: String?): Character? = all.firstOrNull { it.id == id }

    /** The companion picked in the preferences, or null if the stored id is unknown. */
    fun current(context: Context): Character? = byId(Prefs.of(context).companionId)
}
