/*
 * Shows the drawings of one category as a one-column list under a banner ad, and opens the
 * colouring screen when a drawing is tapped. onCreate reads the category key and title from the
 * launching Intent, maps the key to a fixed list of drawable ids, and gives that list to the
 * adapter. Each tap passes the whole list and the tapped index on. The banner is built only when
 * the active network has validated internet access, and adView is shared by loadOrHideBanner and
 * onDestroy.
 */
package welvara.kids

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.card.MaterialCardView
import welvara.kids.adapter.DrawingAdapter
import welvara.kids.view.ClickSoundPlayer

class ColoringListActivity : AppCompatActivity() {

    private lateinit var adContainer: FrameLayout
    private lateinit var bannerCard: MaterialCardView
    /**
     * Holds the banner so that a rebuild or onDestroy can destroy it. It stays null when the
     * device was offline in onCreate.
     */
    private var adView: AdView? = null

    companion object {
        /**
         * Callers put these keys in the Intent. A missing key gives an empty list, and a missing
         * or empty title keeps the activity's default title.
         */
        const val EXTRA_CATEGORY_KEY = "category_key"
        const val EXTRA_CATEGORY_TITLE = "category_title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_coloring_list)

        adContainer = findViewById(R.id.ad_container)
        bannerCard = findViewById(R.id.bannerCard)

        // The completion callback is empty, so the banner request below does not wait for
        // initialization to finish.
        MobileAds.initialize(this) {}
        loadOrHideBanner()

        // A null key becomes "", which falls to the else branch, so the list shows no drawings and
        // nothing fails.
        val key = intent.getStringExtra(EXTRA_CATEGORY_KEY) ?: ""
        val titleText = intent.getStringExtra(EXTRA_CATEGORY_TITLE) ?: ""
        if (titleText.isNotEmpty()) title = titleText

        val imageResIds = getImagesForKey(key)

        val rv = findViewById<RecyclerView>(R.id.recyclerDrawings)
        rv.layoutManager = GridLayoutManager(this, 1)
        // The adapter reports a position in imageResIds. For example, tapping the third row of
        // english_numbers sends index 2 together with the 9-element array, so the next screen can
        // page through the whole category.
        rv.adapter = DrawingAdapter(imageResIds) { index ->
            // نمرر قائمة رسومات الفئة للصفحة القادمة
            val images = imageResIds.toIntArray()
            ClickSoundPlayer.play(this)
            val i = Intent(this, ColoringActivity::class.java)
            i.putExtra(ColoringActivity.EXTRA_IMAGE_RES_IDS, images)   // مجموعة صور الفئة
            i.putExtra(ColoringActivity.EXTRA_IMAGE_INDEX, index)      // الصورة المختارة
            startActivity(i)

        }
    }

    /**
     * The order of each list is the order the rows appear in, and the order the index refers to.
     * The lists hold 26, 28, 9 and 9 drawables, and any unknown key gives an empty list.
     */
    private fun getImagesForKey(key: String): List<Int> {
        return when (key) {
            "english_letters" -> listOf(
                R.drawable.char_65, R.drawable.char_66, R.drawable.char_67, R.drawable.char_68,
                R.drawable.char_69, R.drawable.char_70, R.drawable.char_71, R.drawable.char_72,
                R.drawable.char_73, R.drawable.char_74, R.drawable.char_75, R.drawable.char_76,
                R.drawable.char_77, R.drawable.char_78, R.drawable.char_79, R.drawable.char_80,
                R.drawable.char_81, R.drawable.char_82, R.drawable.char_83, R.drawable.char_84,
                R.drawable.char_85, R.drawable.char_86, R.drawable.char_87, R.drawable.char_88,
                R.drawable.char_89, R.drawable.char_90
            )

            "arabic_letters" -> listOf(
                R.drawable.char_1575, // أ
                R.drawable.char_1576, // ب
                R.drawable.char_1578, // ت
                R.drawable.char_1579, // ث
                R.drawable.char_1580, // ج
                R.drawable.char_1581, // ح
                R.drawable.char_1582, // خ
                R.drawable.char_1583, // د
                R.drawable.char_1584, // ذ
                R.drawable.char_1585, // ر
                R.drawable.char_1586, // ز
                R.drawable.char_1587, // س
                R.drawable.char_1588, // ش
                R.drawable.char_1589, // ص
                R.drawable.char_1590, // ض
                R.drawable.char_1591, // ط
                R.drawable.char_1592, // ظ
                R.drawable.char_1593, // ع
                R.drawable.char_1594, // غ
                R.drawable.char_1601, // ف
                R.drawable.char_1602, // ق
                R.drawable.char_1603, // ك
                R.drawable.char_1604, // ل
                R.drawable.char_1605, // م
                R.drawable.char_1606, // ن
                R.drawable.char_1607, // ه
                R.drawable.char_1608, // و
                R.drawable.char_1610  // ي
            )

            "english_numbers" -> listOf(
                R.drawable.char_49, R.drawable.char_50, R.drawable.char_51, R.drawable.char_52,
                R.drawable.char_53, R.drawable.char_54, R.drawable.char_55, R.drawable.char_56,
                R.drawable.char_57
            )

            "arabic_numbers" -> listOf(
                R.drawable.char_1633, R.drawable.char_1634, R.drawable.char_1635, R.drawable.char_1636,
                R.drawable.char_1637, R.drawable.char_1638, R.drawable.char_1639, R.drawable.char_1640,
                R.drawable.char_1641
            )

            else -> emptyList()
        }
    }

    /* ---------- إعلان البنر على بطاقة ---------- */

    private fun loadOrHideBanner() {
        // When offline, GONE takes the card out of the layout so it leaves no gap, and no AdView
        // is created.
        if (!hasInternet()) {
            bannerCard.visibility = View.GONE
            return
        }
        bannerCard.visibility = View.VISIBLE

        // Any earlier banner is destroyed before it is replaced, so calling this again does not
        // leave the old one alive.
        adView?.destroy()
        val view = AdView(this).apply { adUnitId = getString(R.string.admob_banner_unit) }
        adView = view

        val metrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getRealMetrics(metrics)
        // Called from onCreate before layout, the container width is still 0, so the full screen
        // width is used. For example, 1080 px at density 2.75 gives 392 dp after truncation.
        val containerW = adContainer.width.takeIf { it > 0 } ?: metrics.widthPixels
        val adWidth = (containerW / resources.displayMetrics.density).toInt()
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        view.setAdSize(adSize)

        adContainer.removeAllViews()
        adContainer.addView(view)

        view.adListener = object : AdListener() {
            // The card is shown on a load and hidden on a failure, so an empty card never stays on
            // screen.
            override fun onAdLoaded() { bannerCard.visibility = View.VISIBLE }
            override fun onAdFailedToLoad(error: LoadAdError) { bannerCard.visibility = View.GONE }
        }
        view.loadAd(AdRequest.Builder().build())
    }

    /**
     * A network must both offer internet and be validated. A connected but unvalidated network,
     * such as one behind a captive portal, counts as offline.
     */
    private fun hasInternet(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }
}
