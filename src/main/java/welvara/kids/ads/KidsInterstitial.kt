/*
 * Shows a full-screen interstitial after finished content and keeps at most one cached ad per unit
 * id. preload waits for AdsConsent, then load fills the loaded map while the loading set blocks
 * duplicate requests. onContentCompleted counts completions and shows a cached ad only on every
 * third one, and only once the minimum gap has passed. It always finishes with then(), either
 * directly or from the ad callbacks. All counters live in this one shared object.
 */
package welvara.kids.ads

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.lang.ref.WeakReference
import welvara.kids.v4.StarBank

// ═══════════════════════════════════════════════════════════════════════
// سياسة الإعلانات البينية
// إعلان بيني يظهر عند الخروج من المحتوى وبحدود صارمة:
//   - كل 3 مشاهدات مكتملة
//   - ولا أقل من 3 دقائق بين إعلانين مهما صار
// انتهاء الإعلان أو فشله دايماً يكمل مع then().
// ═══════════════════════════════════════════════════════════════════════
object KidsInterstitial {

    private const val TEST = "ca-app-pub-3940256099942544/1033173712"

    // كل 3 مشاهدات مكتملة
    private const val EVERY_N_COMPLETIONS = 3

    // لا أقل من 3 دقائق بين إعلانين
    private const val MIN_INTERVAL_MS = 3 * 60_000L

    private var completions = 0
    /**
     * Starts at 0, so the first eligible ad passes the gap check at once; it is set when an ad is
     * dismissed, not when a show fails.
     */
    private var lastShownAt = 0L
    private var showing = false

    // كاش لكل رقم إعلان.
    private val loaded = HashMap<String, InterstitialAd>()
    private val loading = HashSet<String>()

    /** تحضير الإعلان بعد جاهزية الموافقة، ما دام النشاط لسا حي. */
    fun preload(activity: Activity, unitRes: Int) {
        // Held weakly because the consent callback may run after the activity is gone.
        val activityRef = WeakReference(activity)
        AdsConsent.whenReady(activity) {
            val targetActivity = activityRef.get() ?: return@whenReady
            if (!targetActivity.isFinishing && !targetActivity.isDestroyed) {
                load(targetActivity, KidsAds.unit(targetActivity, unitRes, TEST))
            }
        }
    }

    private fun load(activity: Activity, unitId: String) {
        // Skips if an ad is cached or a request for this id is already in flight; a failed load
        // clears the in-flight mark so a later preload can retry.
        if (loaded.containsKey(unitId) || !loading.add(unitId)) return
        InterstitialAd.load(
            activity.applicationContext,
            unitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loading.remove(unitId); loaded[unitId] = ad
                }
                override fun onAdFailedToLoad(e: LoadAdError) { loading.remove(unitId) }
            }
        )
    }

    /**
     * نداء عند خروج الطفل من المحتوى. يعدّ المشاهدة،
     * وإذا وصلنا كل 3 مشاهدات والإعلان محمّل والفترة من آخر إعلان كافية
     * يعرضه — وفي أي حالة يكمّل عبر then().
     */
    fun onContentCompleted(activity: Activity, unitRes: Int, then: () -> Unit) {
        completions++
        // مكافأة المحتوى المكتمل
        StarBank.earn(
            activity, StarBank.Reason.GAME_WIN)
        val id = KidsAds.unit(activity, unitRes, TEST)
        val ad = loaded[id]
        val now = System.currentTimeMillis()
        // Example: if the gap is too short at completion 3, the next chance comes at completion 6.
        val allowed = completions % EVERY_N_COMPLETIONS == 0 &&
                (now - lastShownAt) >= MIN_INTERVAL_MS
        if (ad == null || !allowed || showing ||
            activity.isFinishing || activity.isDestroyed) {
            if (ad == null) preload(activity, unitRes) // حضّر الجاي بصمت
            then()
            return
        }
        // Removed from the cache before showing so each ad is used once; showing blocks a second
        // ad until one of the callbacks clears it.
        loaded.remove(id)
        showing = true
        val actRef = WeakReference(activity)
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                showing = false; lastShownAt = System.currentTimeMillis()
                actRef.get()?.let { preload(it, unitRes) }; then()
            }
            override fun onAdFailedToShowFullScreenContent(e: AdError) {
                showing = false; actRef.get()?.let { preload(it, unitRes) }; then()
            }
        }
        ad.show(activity)
    }
}
