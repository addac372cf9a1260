/*
 * Loads banner and native ads into FrameLayout slots and keeps per-slot state in maps keyed by the
 * container's identity hash, so a slot is found again only through the same view instance. Each
 * attach call first releases the slot, checks network and consent availability, waits for window
 * focus and AdsConsent readiness, and then starts a load together with an eight-second watchdog
 * posted on the main looper. Whichever of the fill, failure or watchdog callbacks arrives first
 * settles the load, and the later ones then do nothing. Outcomes that lose collapse the slot.
 * release, pause and resume must be given the same container instance that was passed to an attach
 * call.
 */
package welvara.kids.ads

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.annotation.StringRes

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import java.lang.ref.WeakReference

import welvara.kids.R

/**
 * Loads AdMob ads into container slots.
 *
 *  - Banner: anchored adaptive size.
 *  - Native: small inline card.
 *
 * Ad-unit ids are read from string resources via [unit].
 *
 * When ads are unavailable (offline or known unavailable by [AdsConsent]), and when a load
 * fails or times out, the container is **collapsed** to GONE so no empty card stays on
 * screen. A banner timeout also destroys the AdView; banner failures and timeouts run the
 * caller's `beforeCollapse` before the container is emptied.
 */
object KidsAds {

    private const val TAG = "KidsAds"

    /** AdMob test ad-unit ids. */
    private const val TEST_BANNER = "ca-app-pub-3940256099942544/9214589741"
    private const val TEST_NATIVE = "ca-app-pub-3940256099942544/2247696110"

    /**
     * Loaded native ads per slot key. A slot's earlier ad is destroyed before a new one is stored,
     * and release removes and destroys the entry.
     */
    private val natives = HashMap<Int, NativeAd>()
    /**
     * Banner AdViews per slot key. loadBanner stores each one as soon as it is placed, before it
     * has loaded, so pause, resume and release reach a banner that is still pending.
     */
    private val banners = HashMap<Int, AdView>()
    /**
     * Pending watchdog runnables per slot key. There is at most one per slot, because startTimeout
     * cancels any earlier entry before storing a new one.
     */
    private val timeouts = HashMap<Int, Runnable>()
    /**
     * Watchdogs run on the main looper, the same thread that reads and changes the container
     * views.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * No-fill watchdog: after this long without a loaded/failed callback the load is treated
     * as dead and the slot collapses.
     */
    private const val FILL_TIMEOUT_MS = 8_000L

    /**
     * Uses the identity hash rather than equals/hashCode, so the key belongs to this exact view
     * object. A different container instance used for the same slot gets a different key.
     */
    private fun key(v: View): Int = System.identityHashCode(v)

    /**
     * Releases the ad resources held for a slot and empties it. Safe to call twice on the
     * same view.
     */
    fun release(container: FrameLayout) {
        val k = key(container)
        // The watchdog is cancelled first so it cannot fire later and collapse a slot that is
        // being reused.
        cancelTimeout(k)
        // Removing the entry before destroying it means a second call finds nothing and only
        // clears views. runCatching lets the container still be emptied if destroy throws.
        natives.remove(k)?.runCatching { destroy() }
        banners.remove(k)?.runCatching { destroy() }
        container.removeAllViews()
    }

    /** Pauses the banner held in [container], if any. */
    fun pause(container: FrameLayout) {
        banners[key(container)]?.pause()
    }

    /** Resumes the banner held in [container], if any. */
    fun resume(container: FrameLayout) {
        banners[key(container)]?.resume()
    }

    fun unit(ctx: Context, @StringRes res: Int, test: String): String = ctx.getString(res)

    /**
     * Loads **one small native ad** into [container].
     *
     * The container reserves the slot height and stays invisible until the ad loads; it
     * becomes visible holding the ad on success. When ads are unavailable, or the load fails
     * or times out, the container is collapsed to GONE.
     */
    fun attachNative(activity: Activity, container: FrameLayout, @StringRes unitRes: Int) {
        // Starting with release drops any earlier ad and watchdog for this container, so repeated
        // attach calls don't stack loads.
        release(container)
        if (unavailableNow(activity)) { collapse(WeakReference(container)); return }
        // INVISIBLE, unlike GONE, keeps the reserved height in the layout, so content below does
        // not jump when the ad appears.
        container.minimumHeight = activity.resources.getDimensionPixelSize(R.dimen.ad_slot_height)
        container.visibility = View.INVISIBLE
        // Weak references let the activity and container be collected if the screen goes away
        // before focus or consent arrive. Each later step resolves them again and stops if either
        // is gone.
        val aRef = WeakReference(activity); val cRef = WeakReference(container)
        afterWindowFocus(container) {
            val act = aRef.get() ?: return@afterWindowFocus
            if (act.isFinishing || act.isDestroyed) return@afterWindowFocus
            // Of the two callbacks passed here, one collapses the slot. The other re-reads the
            // references and the activity state, because it may run long after this point, and
            // then loads.
            AdsConsent.whenReady(act,
                { collapse(cRef) },
                {
                    val actNow = aRef.get() ?: return@whenReady
                    val cNow = cRef.get() ?: return@whenReady
                    if (actNow.isFinishing || actNow.isDestroyed) return@whenReady
                    loadNative(actNow, cNow, unit(actNow, unitRes, TEST_NATIVE))
                })
        }
    }

    /**
     * Runs [block] only once [view]'s window has focus. One listener; removes itself on
     * first focus.
     */
    fun afterWindowFocus(view: View, block: () -> Unit) {
        // When the window is already focused, the block is posted rather than run inline, so it
        // never runs synchronously inside the caller.
        if (view.hasWindowFocus()) { view.post(block); return }
        view.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            // done ignores any further focus event if removal is skipped because the observer is
            // no longer alive.
            private var done = false
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (!hasFocus || done) return
                done = true
                // The observer is read again because the one current at registration may have been
                // replaced. Removing a listener from an observer that is not alive would throw.
                val obs = view.viewTreeObserver
                if (obs.isAlive) obs.removeOnWindowFocusChangeListener(this)
                view.post(block)
            }
        })
    }

    private fun collapse(ref: WeakReference<FrameLayout>, beforeCollapse: (() -> Unit)? = null) {
        val c = ref.get() ?: return
        // Let the caller react before the container is emptied and hidden; its errors are ignored.
        if (c.visibility != View.GONE) beforeCollapse?.let { runCatching { it() } }
        c.removeAllViews()
        c.visibility = View.GONE
    }

    /** True when there is no active network with internet capability. Returns false when
     *  connectivity can't be read. */
    private fun isOffline(ctx: Context): Boolean = runCatching {
        // If no ConnectivityManager is available, the result is false, so the device counts as
        // online and a load is still attempted.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@runCatching false
        // With no active network the chain yields null, so online is false and the result is
        // offline. A network that lacks INTERNET capability is also treated as offline.
        val online = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        !online
    }.getOrDefault(false)

    /**
     * Either condition alone skips the load and collapses the slot straight away.
     */
    private fun unavailableNow(ctx: Context): Boolean =
        isOffline(ctx) || AdsConsent.knownUnavailable(ctx)

    private fun startTimeout(k: Int, r: Runnable) {
        // Cancelling first ensures a new watchdog replaces, rather than joins, any earlier one for
        // the same slot.
        cancelTimeout(k)
        timeouts[k] = r
        main.postDelayed(r, FILL_TIMEOUT_MS)
    }

    /** Clears the watchdog for [k] without touching views (a normal load/fail settled). */
    fun cancelTimeout(k: Int) {
        // removeCallbacks matches the exact Runnable instance stored in the map.
        timeouts.remove(k)?.let(main::removeCallbacks)
    }

    /**
     * Caps the native ad view at R.dimen.ad_native_max_width and centers it horizontally
     * when the container offers more room than that.
     */
    private fun capNativeWidth(activity: Activity, container: FrameLayout, adView: View) {
        // Other layout param types are left untouched. Inflating with the container as parent
        // gives FrameLayout params here.
        val lp = adView.layoutParams as? FrameLayout.LayoutParams ?: return
        val cap = activity.resources.getDimensionPixelSize(R.dimen.ad_native_max_width)
        // Before layout the container width is 0, so the screen width is used as the estimate.
        val containerW = if (container.width > 0) container.width
            else activity.resources.displayMetrics.widthPixels
        // Example: a 1080 px container with 24 px padding on each side and no margins leaves 1032
        // px. With a 900 px cap the view becomes 900 px wide and centered. With a 1200 px cap its
        // width is unchanged.
        val available = containerW - container.paddingLeft - container.paddingRight -
            lp.leftMargin - lp.rightMargin
        if (available > cap) {
            lp.width = cap
            lp.gravity = Gravity.CENTER_HORIZONTAL
            adView.layoutParams = lp
        }
    }

    private fun loadNative(activity: Activity, container: FrameLayout, unitId: String) {
        val aRef = WeakReference(activity); val cRef = WeakReference(container)
        val k = key(container)
        // settled is shared by the fill, failure and timeout callbacks of this one load. The first
        // of them sets it, and the others then return early.
        var settled = false
        val timeoutRunnable = Runnable {
            if (settled) return@Runnable
            settled = true
            // The runnable is already running, so only the map entry needs removing.
            // removeCallbacks is not needed.
            timeouts.remove(k)
            debug("native timeout (${FILL_TIMEOUT_MS}ms)")
            collapse(cRef)
        }
        // If the builder throws, the slot is collapsed rather than left as an invisible reserved
        // space.
        val builder = try { AdLoader.Builder(activity, unitId) } catch (e: Exception) { collapse(cRef); return }
        val loader = builder
            .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(ad: NativeAd) {
                    // When the screen is gone, the ad is destroyed so an ad that is never shown is
                    // not left holding resources.
                    val act = aRef.get() ?: run { ad.destroy(); return }
                    val cont = cRef.get() ?: run { ad.destroy(); return }
                    // Destroy the ad if the load already settled or the activity is going away.
                    if (settled || act.isFinishing || act.isDestroyed) { ad.destroy(); return }
                    settled = true
                    cancelTimeout(k)   // fill won the race — defuse the watchdog
                    // Any ad previously stored for this slot is destroyed before the new one takes
                    // its key.
                    natives.remove(key(cont))?.destroy()
                    // Inflating with cont as parent but without attaching gives the view
                    // FrameLayout params, which capNativeWidth needs, while addView below controls
                    // when it appears.
                    val adView = act.layoutInflater.inflate(R.layout.ad_native_small, cont, false) as NativeAdView
                    capNativeWidth(act, cont, adView)
                    populate(ad, adView)
                    cont.removeAllViews(); cont.addView(adView)
                    cont.visibility = View.VISIBLE
                    // Storing the ad lets release destroy it later.
                    natives[key(cont)] = ad
                }
            })
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    debug("native failed: ${error.code} ${error.message}")
                    if (settled) return                   // don't collapse if watchdog already fired
                    settled = true
                    cancelTimeout(k)                      // error callback arrived first
                    collapse(cRef)
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                .build())
            .build()
        // The watchdog is registered before the request, so a callback that arrives early still
        // finds it to cancel.
        startTimeout(k, timeoutRunnable)
        loader.loadAd(AdRequest.Builder().build())
    }

    private fun populate(ad: NativeAd, v: NativeAdView) {
        // Every asset view is assigned to the NativeAdView before setNativeAd, so the SDK can
        // associate its clicks and impressions with those views.
        val headline = v.findViewById<TextView>(R.id.ad_headline)
        val body = v.findViewById<TextView>(R.id.ad_body)
        val cta = v.findViewById<Button>(R.id.ad_call_to_action)
        val icon = v.findViewById<ImageView>(R.id.ad_app_icon)
        val rating = v.findViewById<RatingBar>(R.id.ad_stars)
        val advertiser = v.findViewById<TextView>(R.id.ad_advertiser)
        val media = v.findViewById<MediaView>(R.id.ad_media)
        v.adChoicesView = v.findViewById(R.id.ad_choices)

        v.headlineView = headline
        v.bodyView = body
        v.callToActionView = cta
        v.iconView = icon
        v.starRatingView = rating
        v.advertiserView = advertiser
        v.mediaView = media

        headline.text = ad.headline
        // mediaContent is set only when present. The scale type is applied either way.
        ad.mediaContent?.let { media.mediaContent = it }
        media.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
        // A missing body, icon or advertiser is made INVISIBLE so the card keeps its shape. A
        // missing rating is GONE and gives up its space.
        if (ad.body == null) body.visibility = View.INVISIBLE
        else { body.text = ad.body; body.visibility = View.VISIBLE }
        if (ad.callToAction != null) cta.text = ad.callToAction
        // The call-to-action button is always shown. Without ad text it keeps the text from the
        // layout.
        cta.visibility = View.VISIBLE
        if (ad.icon == null) icon.visibility = View.INVISIBLE
        else { icon.setImageDrawable(ad.icon!!.drawable); icon.visibility = View.VISIBLE }
        if (ad.starRating == null) rating.visibility = View.GONE
        else { rating.rating = ad.starRating!!.toFloat(); rating.visibility = View.VISIBLE }
        if (ad.advertiser == null) advertiser.visibility = View.INVISIBLE
        else { advertiser.text = ad.advertiser; advertiser.visibility = View.VISIBLE }

        // setNativeAd comes last, after the asset views are registered and filled.
        v.setNativeAd(ad)
    }

    /** Debug logging hook; currently does nothing. */
    private fun debug(msg: String) {}

    /**
     * Builds + attaches an anchored adaptive banner ad to [container].
     *
     *  - The container stays invisible until the ad loads; its minimum height is set to the
     *    banner height so the layout doesn't shift when it appears.
     *  - When ads are unavailable the container is collapsed to GONE right away.
     *  - A failure before the first load, or a timeout, collapses the container and runs
     *    [beforeCollapse] first. Failures after a banner has loaded leave it in place.
     */
    fun attachBanner(
        activity: Activity,
        container: FrameLayout,
        @StringRes unitRes: Int,
        beforeCollapse: (() -> Unit)? = null,
    ) {
        // Release clears any earlier banner, native ad and watchdog held under this container's
        // key.
        release(container)
        if (unavailableNow(activity)) { collapse(WeakReference(container)); return }
        container.visibility = View.INVISIBLE
        val aRef = WeakReference(activity); val cRef = WeakReference(container)

        // Reserve the banner height now, and again after layout once the container has its
        // real width (the adaptive height depends on the width).
        container.minimumHeight = adaptiveSize(activity, container).getHeightInPixels(activity)
        // The posted block runs after the container has been laid out, so its real width is
        // normally known and the height can be corrected.
        container.post {
            val cNow = cRef.get() ?: return@post
            val aNow = aRef.get() ?: return@post
            // This second size is the one passed to the load, not the earlier estimate.
            val size = adaptiveSize(aNow, cNow)
            cNow.minimumHeight = size.getHeightInPixels(aNow)
            afterWindowFocus(cNow) {
                val actNow = aRef.get() ?: return@afterWindowFocus
                if (actNow.isFinishing || actNow.isDestroyed) return@afterWindowFocus
                AdsConsent.whenReady(actNow,
                    { collapse(cRef, beforeCollapse) },
                    {
                        val a = aRef.get() ?: return@whenReady
                        val c = cRef.get() ?: return@whenReady
                        if (a.isFinishing || a.isDestroyed) return@whenReady
                        loadBanner(a, c, size, unit(a, unitRes, TEST_BANNER), beforeCollapse)
                    })
            }
        }
    }

    /**
     * Anchored adaptive banner size for the current orientation, computed from the
     * container's width, or the screen width before the container is laid out.
     */
    private fun adaptiveSize(activity: Activity, container: View): AdSize {
        val dm = activity.resources.displayMetrics
        val widthPx = if (container.width > 0) container.width else dm.widthPixels
        // Example: 1080 px at density 2.75 gives 392.7, truncated to 392 dp.
        val widthDp = (widthPx / dm.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
    }

    private fun loadBanner(
        activity: Activity,
        container: FrameLayout,
        size: AdSize,
        unitId: String,
        beforeCollapse: (() -> Unit)?,
    ) {
        // A new AdView is built for each load. The earlier one was destroyed by release.
        val ad = AdView(activity)
        ad.adUnitId = unitId
        ad.setAdSize(size)
        val cRef = WeakReference(container)
        val k = key(container)

        var everLoaded = false
        // everLoaded and givenUp are shared by the listener and the watchdog for this AdView only.
        // Once either is set, the later callbacks return early.
        var givenUp = false              // set when a failure or the watchdog collapsed the slot
        val timeoutRunnable = Runnable {
            if (everLoaded || givenUp) return@Runnable
            givenUp = true
            timeouts.remove(k)
            debug("banner timeout (${FILL_TIMEOUT_MS}ms)")
            // Destroy the stalled AdView before collapsing.
            banners.remove(k)?.let { previous -> runCatching { previous.destroy() } }
            collapse(cRef, beforeCollapse)
        }

        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // A fill that arrives after the slot was given up is ignored, because its AdView
                // has already been destroyed and the slot collapsed.
                if (givenUp) return
                everLoaded = true
                cancelTimeout(k)            // fill won the race — defuse the watchdog
                // Only visibility changes here, because minimumHeight already reserved the
                // banner's space.
                cRef.get()?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                debug("banner failed: ${error.code} ${error.message}")
                // Once a banner has loaded, later failures leave it showing.
                if (everLoaded || givenUp) return
                givenUp = true
                cancelTimeout(k)
                collapse(cRef, beforeCollapse)
            }
        }

        // The AdView is placed and registered before loading, so it sits in the reserved space and
        // pause, resume and release can reach it while it is still loading.
        container.removeAllViews()
        container.addView(ad)
        banners[k] = ad
        startTimeout(k, timeoutRunnable)
        ad.loadAd(AdRequest.Builder().build())
    }
}
