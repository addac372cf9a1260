/*
 * Gates ad SDK startup behind a Google UMP consent flow for a child-directed app. Callers register
 * ready and unavailable callbacks through whenReady, and the first caller starts a consent-info
 * request that may show the consent form. The flow then either initializes MobileAds on a
 * background thread or sends all waiters down their no-ad path. The flags flowRunning,
 * initializing, initialized and deniedThisSession are shared between the flow and the query
 * methods. Once the SDK is initialized, later calls are answered at once from the current consent
 * status.
 */
package welvara.kids.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Child-directed UMP consent gating for ads: the under-age consent tag is set on every consent
 * request, and tag-for-child-directed-treatment is applied to ad requests via
 * applyChildDirectedConfig().
 */
object AdsConsent {

    private const val TAG = "KidsAds"

    /**
     * Both completion paths post here, so flag updates and callback draining happen on the main
     * looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Waiting onReady callbacks, queued alongside unavailable; both lists are emptied together
     * whichever outcome ends the flow.
     */
    private val pending = CopyOnWriteArrayList<(() -> Unit)>()
    private val unavailable = CopyOnWriteArrayList<(() -> Unit)>()

    /**
     * True from the start of a consent request until initAds or finishWithoutAds runs, which stops
     * a second concurrent flow.
     */
    @Volatile private var flowRunning = false

    /**
     * Set only when the form finished without error yet ads still can't be requested; initAds
     * resets it.
     */
    @Volatile private var deniedThisSession = false

    @Volatile private var initialized = false

    /**
     * True while MobileAds.initialize is in flight; during that time new whenReady calls only
     * queue.
     */
    @Volatile private var initializing = false

    /**
     * A global setting for ad requests made after this call; the G rating caps ad content at
     * general audiences.
     */
    fun applyChildDirectedConfig() {
        val configuration =
            RequestConfiguration
                .Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .build()
        MobileAds.setRequestConfiguration(configuration)
    }

    fun whenReady(
        activity: Activity,
        onUnavailable: () -> Unit = {},
        onReady: () -> Unit,
    ) {
        // A finishing activity can't host the form, so the caller goes straight to its no-ad path
        // without being queued.
        if (activity.isFinishing || activity.isDestroyed) {
            onUnavailable()
            return
        }

        // After init no flow reruns, and current consent decides; if the user revoked consent
        // through the privacy form, onUnavailable fires.
        if (initialized) {
            val info = UserMessagingPlatform.getConsentInformation(activity)
            if (info.canRequestAds()) onReady() else onUnavailable()
            return
        }

        // Queued before the in-flight check, so callers arriving mid-flow are released by
        // whichever outcome ends it.
        pending.add(onReady)
        unavailable.add(onUnavailable)

        // A flow is running (in-flight OR the form currently on screen) — don't start a second one.
        if (initializing || flowRunning) {
            return
        }
        flowRunning = true

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        val params =
            ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(true)
                .build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The activity died during the request, so the form is skipped and the stored
                // consent status decides.
                if (activity.isFinishing || activity.isDestroyed) {
                    if (consentInformation.canRequestAds()) initAds(activity) else finishWithoutAds()
                    return@requestConsentInfoUpdate
                }
                // If a consent-gathering form is required, show it; otherwise proceed.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) {
                        debug("consent form: ${formError.errorCode} ${formError.message}")
                    }
                    if (consentInformation.canRequestAds()) {
                        initAds(activity)
                    } else {
                        // A form error is not counted as a denial, so knownUnavailable stays false
                        // for that case.
                        if (formError == null) deniedThisSession = true
                        finishWithoutAds()
                    }
                }
            },
            { error ->
                debug("consent update failed: ${error.errorCode} ${error.message}")
                // UMP request failed: only init if consent already allows requesting ads.
                if (consentInformation.canRequestAds()) initAds(activity) else finishWithoutAds()
            },
        )
    }

    /** True when ads were already denied this session AND we are not initialized. */
    fun knownUnavailable(context: Context): Boolean {
        if (initialized || !deniedThisSession) return false
        return !UserMessagingPlatform.getConsentInformation(context).canRequestAds()
    }

    /** Ends the consent flow and initializes the ads SDK once, then releases the waiters. */
    private fun initAds(context: Context) {
        deniedThisSession = false
        flowRunning = false
        // The flow flags are cleared before this guard, so a finished flow is always recorded even
        // when init is already underway.
        if (initialized || initializing) return
        initializing = true
        val appContext = context.applicationContext
        Thread {
            MobileAds.initialize(appContext) { _ ->
                main.post {
                    initialized = true
                    initializing = false
                    // Re-check consent after init completes. If consent is not (or no longer)
                    // available, drain waiters into the unavailable path instead of onReady.
                    val stillAllowed =
                        UserMessagingPlatform.getConsentInformation(appContext).canRequestAds()
                    // Consent is checked again because it may change during init; if it was lost,
                    // waiters take the unavailable path while initialized stays true.
                    if (!stillAllowed) {
                        finishWithoutAds()
                        return@post
                    }
                    // The list is copied and then cleared so that each waiter runs once, and
                    // runCatching stops one throwing callback from skipping the rest.
                    val callbacks = pending.toList()
                    pending.clear()
                    unavailable.clear()
                    callbacks.forEach { cb -> runCatching { cb() } }
                }
            }
        }.start()
    }

    /** Flow finished without consent: unblock waiters into their no-ad paths, ads stay unavailable. */
    private fun finishWithoutAds() {
        main.post {
            flowRunning = false
            // Pending callbacks are dropped unrun, so each waiter gets only one of its two
            // callbacks.
            pending.clear()
            val callbacks = unavailable.toList()
            unavailable.clear()
            callbacks.forEach { cb -> runCatching { cb() } }
        }
    }

    /** True when a privacy-options entry point should be offered. */
    fun isPrivacyOptionsRequired(context: Context): Boolean {
        val info = UserMessagingPlatform.getConsentInformation(context)
        return info.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /** Re-opens the consent form for revocation / updated consent. */
    fun showPrivacyOptions(activity: Activity) {
        // The listener ignores the result; changed consent is picked up by the next canRequestAds
        // check in whenReady.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { }
    }

    private fun debug(msg: String) {
    }
}
