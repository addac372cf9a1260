/*
 * Shows the end-of-game dialog: title, score, the companion with its current friend, and on a win
 * the stars awarded. On a win, StarBank awards stars for reason unless earnedStars supplies the
 * number to display. After showing, the companion waves and plays the voice clip for voiceKey or
 * cheers. The again button may go through an ad break before onAgain, back calls onBack, and every
 * exit releases the Talk instance.
 */
package welvara.kids.v4

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import welvara.kids.R
import welvara.kids.ads.KidsInterstitial
import welvara.kids.view.ClickSoundPlayer

/** Celebration and encouragement after a finished game; retry may show the regular ad break. */
object GameEnd {
    fun show(
        activity: Activity, @StringRes title: Int, scoreText: String,
        won: Boolean, onAgain: () -> Unit, onBack: () -> Unit,
        beforeAd: () -> Unit = {},
        @StringRes again: Int = R.string.v4_play_again,
        @StringRes backText: Int = 0,
        allowAds: Boolean = true,
        /** Stars to show instead of earning them for [reason]. */
        earnedStars: Int? = null,
        reason: StarBank.Reason = StarBank.Reason.GAME_WIN,
        /** Key of the voice clip the companion speaks; without one it cheers. */
        voiceKey: String? = null
    ): Dialog? {
        // A closing activity gets no dialog, and the caller receives null.
        if (activity.isFinishing || activity.isDestroyed) return null
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_v4_game_end, null)
        val dialog = Dialog(activity, R.style.Theme_V4_Dialog)
        // Not cancelable, so the player must choose again or back.
        dialog.setContentView(view); dialog.setCancelable(false)
        DialogSize.fit(dialog, 460)
        view.findViewById<TextView>(R.id.v4EndTitle).setText(title)
        view.findViewById<TextView>(R.id.v4EndScore).text = scoreText
        val kid = view.findViewById<CompanionView>(R.id.v4EndKid)
        Characters.current(activity)?.let { kid.setCharacter(it) }
        kid.setFriend(Friends.current(activity))
        val talk = Talk(activity)
        if (won) {
            // StarBank.earn runs only when earnedStars is null, so passing a value awards nothing
            // new. The stars line stays hidden when the count is zero or less.
            val earned = earnedStars ?: StarBank.earn(activity, reason)
            if (earned > 0) view.findViewById<TextView>(R.id.v4EndStars).apply {
                text = activity.resources.getQuantityString(
                    R.plurals.v4_stars_won_q, earned, earned)
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_v4_star_small, 0, 0, 0)
                visibility = View.VISIBLE
            }
        }
        // The posted block re-checks the dialog and activity, since either may be gone by the time
        // it runs.
        kid.post { if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
            kid.wave(2200)
            // A missing key or a clip id of 0 falls back to the cheer line.
            val line = voiceKey?.let { SectionVoice.clip(activity, it) } ?: 0
            if (line != 0) kid.speak(line, null) else Characters.current(activity)
                ?.let { talk.say(kid, it, Talk.Line.CHEER) }
        } }
        view.findViewById<TextView>(R.id.v4EndAgain).setText(again)
        view.findViewById<View>(R.id.v4EndAgain).setOnClickListener {
            // Dismissing and releasing before beforeAd and the ad break leaves nothing speaking
            // during the break.
            ClickSoundPlayer.play(activity); dialog.dismiss(); talk.release()
            beforeAd()
            if (allowAds) {
                // The regular ad break runs before replaying.
                KidsInterstitial.onContentCompleted(activity, R.string.v4_interstitial_games) {
                    // onAgain is skipped if the activity finished while the ad ran.
                    if (!activity.isFinishing) onAgain()
                }
            } else if (!activity.isFinishing && !activity.isDestroyed) onAgain()
        }
        // A backText of 0 keeps the label from the layout.
        if (backText != 0) view.findViewById<TextView>(R.id.v4EndBack).setText(backText)
        view.findViewById<View>(R.id.v4EndBack).setOnClickListener {
            ClickSoundPlayer.play(activity); dialog.dismiss(); talk.release(); onBack()
        }
        // Also covers dismissals that don't come from the buttons, so release runs again after a
        // button's own call.
        dialog.setOnDismissListener { talk.release() }
        // On a win the screen behind is dimmed to 0.30; otherwise the theme's dim applies.
        if (won) dialog.window?.setDimAmount(0.30f)
        dialog.show()
        // Celebrate starts only after the dialog is shown, and only on a win.
        if (won) Celebrate.show(activity)
        return dialog
    }
}
