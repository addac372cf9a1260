/*
 * Looks up the current character's voice clips by raw resource name and plays them through the
 * companion view or, without one, through a single shared MediaPlayer. Greetings always play,
 * while reactions are limited per key by uptime timestamps in lastSaid. That map and the player
 * live in the singleton for the whole process.
 */
package welvara.kids.v4

import android.app.Activity
import android.media.MediaPlayer
import android.os.SystemClock

/**
 * Plays the current character's voice clips for sections, through the companion when one is
 * present and on its own otherwise.
 */
object SectionVoice {

    /**
     * Raw resource id of the current character's `v4_<charId>_<key>` clip, or 0 when there is no
     * character, the language isn't Arabic, or no such resource exists.
     */
    fun clip(activity: Activity, key: String): Int {
        val character = Characters.current(activity) ?: return 0
        if (!Lang.isArabic(activity)) return 0
        // getIdentifier yields 0 for a missing name, so callers treat 0 as "no clip".
        return activity.resources.getIdentifier(
            "v4_${character.id}_${key}", "raw", activity.packageName
        )
    }

    /**
     * Say a section's greeting: wave the companion and speak the `sec_`[key] clip.
     *
     * Without a companion the clip is played on its own.
     */
    fun greet(activity: Activity, kid: CompanionView?, key: String) {
        val res = clip(activity, "sec_$key")
        if (kid == null) {
            if (res != 0) playAlone(activity, res)
            return
        }
        kid.wave(1800)
        if (res != 0) kid.speak(res, null)
    }

    private val lastSaid = HashMap<String, Long>()
    private var player: MediaPlayer? = null

    /**
     * Wave and speak the clip for [key], through the companion if there is one.
     *
     * Throttled per [key]: nothing is said if the same key was spoken less than [gapMs] ago.
     * Returns whether a clip was played.
     */
    fun react(activity: Activity, kid: CompanionView?, key: String, gapMs: Long = 9_000): Boolean {
        val now = SystemClock.uptimeMillis()
        // Example: key said at 10000, called again at 15000: 5000 < 9000, so nothing is said.
        if (now - (lastSaid[key] ?: 0L) < gapMs) return false
        val res = clip(activity, key)
        if (res == 0) return false
        // Stored only after a clip is found, so a missing clip starts no gap.
        lastSaid[key] = now
        if (kid != null) {
            kid.wave(1400)
            kid.speak(res, null)
        } else {
            playAlone(activity, res)
        }
        return true
    }

    /** Plays a clip without a companion, replacing any clip still playing. */
    private fun playAlone(activity: Activity, res: Int) {
        // Releasing first keeps at most one standalone player alive.
        player?.release()
        // A failed or null create leaves player null and plays nothing.
        player = runCatching {
            MediaPlayer.create(activity, res)
        }.getOrNull()?.apply {
            setOnCompletionListener { mp ->
                mp.release()
                // The identity check keeps an older clip's completion from clearing a newer
                // player.
                if (player === mp) player = null
            }
            start()
        }
    }
}
