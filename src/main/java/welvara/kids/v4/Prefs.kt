/*
 * Wraps one private SharedPreferences file in a single shared object with one typed property per
 * setting. Each getter reads the stored value with its own default. Each setter writes through
 * apply, which saves to disk in the background without blocking the caller. Set-valued properties
 * are copied on read, and toggleFavorite builds on that pattern of copying, changing and
 * reassigning. Callers get the instance through of, because the constructor is private.
 */
package welvara.kids.v4

import android.content.Context
import android.content.SharedPreferences

/** Preferințele aplicației, într-un singur fișier SharedPreferences. */
class Prefs private constructor(private val sp: SharedPreferences) {

    /** Id-ul prietenului ales. */
    var friendId: String?
        get() = sp.getString("friend", null)
        set(v) { sp.edit().putString("friend", v).apply() }

    /** Id-urile personajelor deținute. */
    var ownedCharacters: Set<String>
        get() = sp.getStringSet("owned", emptySet())!!.toSet()
        set(v) { sp.edit().putStringSet("owned", v).apply() }

    /** Id-ul însoțitorului ales. */
    var companionId: String?
        get() = sp.getString("companion", null)
        set(v) { sp.edit().putString("companion", v).apply() }

    /** Tema. Implicit "CANDY" pentru "layla", altfel "NIGHT". */
    var themeId: String
        get() = sp.getString("theme", null)
            ?: if (companionId == "layla") "CANDY" else "NIGHT"
        set(v) { sp.edit().putString("theme", v).apply() }

    /** Limba aleasă; implicit "". */
    var language: String
        get() = sp.getString("language", "") ?: ""
        set(v) { sp.edit().putString("language", v).apply() }

    /** Sunet la atingere. */
    var tapSound: Boolean
        get() = sp.getBoolean("tap_sound", true)
        set(v) { sp.edit().putBoolean("tap_sound", v).apply() }

    /** Mementouri. */
    var reminders: Boolean
        get() = sp.getBoolean("reminders", true)
        set(v) { sp.edit().putBoolean("reminders", v).apply() }

    /** Redare automată. */
    var autoplay: Boolean
        get() = sp.getBoolean("autoplay", true)
        set(v) { sp.edit().putBoolean("autoplay", v).apply() }

    /** Repetă același video. */
    var repeatOne: Boolean
        get() = sp.getBoolean("repeat_one", false)
        set(v) { sp.edit().putBoolean("repeat_one", v).apply() }

    /** Preferă calitate înaltă. */
    var preferHq: Boolean
        get() = sp.getBoolean("prefer_hq", true)
        set(v) { sp.edit().putBoolean("prefer_hq", v).apply() }

    /** Id-urile videourilor favorite. */
    var favorites: Set<String>
        get() = sp.getStringSet("favorites", emptySet())!!.toSet()
        set(v) { sp.edit().putStringSet("favorites", v).apply() }

    /**
     * Returns true when id was added and false when it was removed, and in both cases the whole
     * set is written back. Example: with favorites {a}, toggleFavorite("b") stores {a, b} and
     * returns true, and toggleFavorite("a") then stores {b} and returns false.
     */
    fun toggleFavorite(id: String): Boolean {
        val set = favorites.toMutableSet()
        val added = if (set.add(id)) true else { set.remove(id); false }
        favorites = set
        return added
    }

    /** Stele la atingere. */
    var tapStars: Boolean
        get() = sp.getBoolean("tap_stars", true)
        set(v) { sp.edit().putBoolean("tap_stars", v).apply() }

    /**
     * Gives code in the same module direct access to the file, bypassing the typed properties and
     * their defaults.
     */
    internal fun raw(): SharedPreferences = sp

    companion object {
        private const val FILE = "v4_world"
        @Volatile private var instance: Prefs? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each creating one. The
         * application context is used so that the shared instance keeps no activity alive.
         */
        fun of(context: Context): Prefs = instance ?: synchronized(this) {
            instance ?: Prefs(context.applicationContext
                .getSharedPreferences(FILE, Context.MODE_PRIVATE)).also { instance = it }
        }
    }
}
