/*
 * Runs one rewarded-ad request at a time to unlock a friend, within a daily cap. unlock checks the
 * cap, ownership and ad unit, then waits for consent, loads the ad and shows it. A 20-second
 * timeout, the lifecycle observer, the returned cancel function and every ad callback all lead
 * into unlockFinish. The object-wide busy flag and a per-request RewardRequestState let each
 * request clean up through that one path, which reports the result to done.
 */
package welvara.kids.v4

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.UserMessagingPlatform
import welvara.kids.R
import welvara.kids.ads.AdsConsent
import welvara.kids.ads.KidsAds

/**
 * Rewarded ad that unlocks a friend. Requests are counted per day in [AdBudget] and only one
 * runs at a time; [available] tells whether a rewarded ad unit is configured.
 */
object RewardedStars {
    /** Rewarded ads allowed per day. */
    const val DAILY_CAP = 3

    /** Google's sample rewarded-ad unit id, passed to [KidsAds.unit]. */
    private const val TEST_UNIT = "ca-app-pub-3940256099942544/5224354917"

    /** True while a rewarded request is running. */
    private var busy = false

    /**
     * An ad unit counts as available when KidsAds.unit yields a non-blank id for the rewarded
     * resource, with TEST_UNIT as the fallback argument.
     */
    fun available(activity: AppCompatActivity): Boolean =
        KidsAds.unit(activity, R.string.v4_rewarded_unit, TEST_UNIT).isNotBlank()

    /**
     * Uses the same window and count keys that onAdShowedFullScreenContent records, so the
     * remaining count drops only when an ad actually appears.
     */
    fun leftToday(activity: AppCompatActivity): Int =
        AdBudget.remaining(activity, "reward_window", "rw_count", DAILY_CAP)

    /**
     * Loads and shows a rewarded ad that unlocks [friend] when the reward is earned. [done] gets
     * whether the reward was earned; it gets false right away when a request is already running,
     * today's cap is spent, the friend is already owned or no ad unit is available. The returned
     * function cancels the request unless the ad is already showing.
     */
    fun unlock(activity: AppCompatActivity, friend: Character, done: (Boolean) -> Unit): () -> Unit {
        // A refused request calls done(false) synchronously, returns a no-op cancel function and
        // leaves busy untouched.
        if (busy || leftToday(activity) == 0 || Friends.owns(activity, friend) || !available(activity)) {
            done(false)
            return {}
        }
        // busy lives on the object, so it blocks a second request from any activity until
        // unlockFinish clears it.
        busy = true
        // The application context is used for the load, the budget record and the unlock, which
        // can run after the activity is gone.
        val app = activity.applicationContext
        val state = RewardRequestState()
        val handler = Handler(Looper.getMainLooper())
        // Both are lateinit because the observer and the timeout each pass the other to
        // unlockFinish.
        lateinit var observer: DefaultLifecycleObserver
        lateinit var timeout: Runnable
        observer = object : DefaultLifecycleObserver {
            // Showing the full-screen ad can pause this activity, so a pause ends the request only
            // while no ad is showing.
            override fun onPause(owner: LifecycleOwner) {
                if (!state.showing) unlockFinish(state, handler, timeout, activity, this, done)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                unlockFinish(state, handler, timeout, activity, this, done)
            }
        }
        timeout = Runnable {
            if (!state.showing) unlockFinish(state, handler, timeout, activity, observer, done)
        }
        activity.lifecycle.addObserver(observer)
        // Give up if no ad has started showing within 20 seconds.
        handler.postDelayed(timeout, 20_000L)

        AdsConsent.whenReady(activity, {
            unlockFinish(state, handler, timeout, activity, observer, done)
        }) {
            // Consent can resolve later, so the activity must still be resumed and ads must be
            // allowed before loading starts.
            if (!unlockActive(state, activity) || !UserMessagingPlatform.getConsentInformation(activity).canRequestAds()) {
                unlockFinish(state, handler, timeout, activity, observer, done)
                return@whenReady
            }
            val unit = KidsAds.unit(activity, R.string.v4_rewarded_unit, TEST_UNIT)
            RewardedAd.load(app, unit, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    unlockFinish(state, handler, timeout, activity, observer, done)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    // The load is asynchronous, so the same checks run again before showing.
                    if (!unlockActive(state, activity) || !UserMessagingPlatform.getConsentInformation(activity).canRequestAds()) {
                        unlockFinish(state, handler, timeout, activity, observer, done)
                        return
                    }
                    // The request shows the ad only when state.beginShow() returns true. The
                    // timeout is then removed, and from then on the ad's dismiss and show-failure
                    // callbacks end the request.
                    if (!state.beginShow()) return
                    handler.removeCallbacks(timeout)
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            // The daily budget is spent when the ad appears, not when it loads or
                            // when the reward arrives.
                            AdBudget.record(app, "reward_window", "rw_count")
                        }

                        override fun onAdDismissedFullScreenContent() {
                            unlockFinish(state, handler, timeout, activity, observer, done)
                        }

                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            unlockFinish(state, handler, timeout, activity, observer, done)
                        }
                    }
                    try {
                        // Friends.unlock runs only when state.earn() returns true, and
                        // state.earned is what done later receives.
                        ad.show(activity) {
                            if (state.earn()) Friends.unlock(app, friend)
                        }
                    } catch (_: RuntimeException) {
                        unlockFinish(state, handler, timeout, activity, observer, done)
                    }
                }
            })
        }
        // The cancel function follows the pause rule and does nothing once the ad is showing.
        return {
            if (!state.showing) unlockFinish(state, handler, timeout, activity, observer, done)
        }
    }

    private fun unlockFinish(
        state: RewardRequestState,
        handler: Handler,
        timeout: Runnable,
        activity: AppCompatActivity,
        observer: DefaultLifecycleObserver,
        done: (Boolean) -> Unit,
    ) {
        // Every exit path ends here, and cleanup proceeds only when state.finish() returns true.
        if (!state.finish()) return
        busy = false
        handler.removeCallbacks(timeout)
        activity.lifecycle.removeObserver(observer)
        // The timeout and observer are removed first, then the result reaches done through
        // activity.whenResumed.
        activity.whenResumed { done(state.earned) }
    }

    /**
     * A request stays active only while it is unfinished and the activity is resumed, not
     * finishing and not destroyed.
     */
    private fun unlockActive(state: RewardRequestState, activity: AppCompatActivity): Boolean =
        !state.finished && !activity.isFinishing && !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}
