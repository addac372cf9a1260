/*
 * Drives the coloring screen: it reads an array of drawable ids and a start index from the
 * launching Intent, shows one drawing at a time in ColoringView, and cycles through them with the
 * previous and next buttons. A horizontal palette, an eraser and undo/redo change or replay what
 * ColoringView paints, and the activity keeps selectedColor so a newly loaded drawing gets the
 * current color again. The share button writes the colored bitmap to the cache and hands it to
 * other apps. An adaptive banner ad is sized to the container's width and created once the layout
 * has been measured, and it follows the activity's pause, resume and destroy calls.
 */
package welvara.kids

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.card.MaterialCardView

import java.io.File
import java.io.FileOutputStream

import welvara.kids.adapter.ColorAdapter
import welvara.kids.view.ClickSoundPlayer
import welvara.kids.view.ColoringView

class ColoringActivity : AppCompatActivity() {

    private lateinit var coloringView: ColoringView
    private lateinit var colorsRecycler: RecyclerView
    private lateinit var btnPrev: ImageView
    private lateinit var btnNext: ImageView
    private lateinit var btnEraser: ImageView
    private lateinit var btnShare: ImageView
    private lateinit var adContainer: FrameLayout

    /**
     * Null until the first banner load, so every lifecycle call uses safe calls on it.
     */
    private var adView: AdView? = null

    private lateinit var btnRedo: ImageView
    private lateinit var btnUndo: ImageView
    private lateinit var imageResIds: IntArray
    private var currentIndex: Int = 0
    /**
     * Kept here as well as in ColoringView so loadCurrentImage can apply it again after switching
     * drawings.
     */
    private var selectedColor: Int = Color.RED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        setContentView(R.layout.activity_coloring)

        MobileAds.initialize(this)
        adContainer = findViewById(R.id.ad_container)
        // Before the first layout pass adContainer.width is 0, so the banner is only built once
        // the container has been measured. The listener removes itself so this happens just once.
        adContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                adContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                loadAdaptiveBanner()
            }
        })
        findViewById<MaterialCardView>(R.id.bannerCard).setOnClickListener {
            loadAdaptiveBanner()
            Toast.makeText(this, "تم تحديث الإعلان", Toast.LENGTH_SHORT).show()
        }

        coloringView = findViewById(R.id.coloringView)
        colorsRecycler = findViewById(R.id.recyclerColors)
        btnPrev = findViewById(R.id.btnPrevDrawing)
        btnNext = findViewById(R.id.btnNextDrawing)
        btnShare = findViewById(R.id.btnShare)
        btnEraser = findViewById(R.id.btnEraser)
        btnUndo = findViewById(R.id.btnUndo)
        btnRedo = findViewById(R.id.btnRedo)

        // A missing extra becomes an empty array, so navigate returns early and loadCurrentImage
        // shows nothing, with no crash.
        imageResIds = intent.getIntArrayExtra(EXTRA_IMAGE_RES_IDS) ?: intArrayOf()
        currentIndex = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0)

        loadCurrentImage()

        val colors = getPaletteColors()
        val colorAdapter = ColorAdapter(colors) { color ->
            selectedColor = color
            coloringView.setSelectedColor(color)
        }
        colorsRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        colorsRecycler.adapter = colorAdapter

        btnPrev.setOnClickListener {
            ClickSoundPlayer.play(this)
            navigate(-1)
        }
        btnNext.setOnClickListener {
            ClickSoundPlayer.play(this)
            navigate(1)
        }
        // The eraser is plain white paint, so erasing paints white over the drawing.
        btnEraser.setOnClickListener {
            ClickSoundPlayer.play(this)
            selectedColor = Color.WHITE
            coloringView.setSelectedColor(Color.WHITE)
        }
        btnUndo.setOnClickListener {
            ClickSoundPlayer.play(this)
            coloringView.undo()
        }

        btnRedo.setOnClickListener {
            ClickSoundPlayer.play(this)
            coloringView.redo()
        }
        btnShare.setOnClickListener {
            ClickSoundPlayer.play(this)
            shareColoredImage()
        }
    }

    private fun loadCurrentImage() {
        // An index outside the array leaves the view as it is, with no error.
        if (currentIndex in imageResIds.indices) {
            coloringView.setImageResource(imageResIds[currentIndex])
            coloringView.setSelectedColor(selectedColor)
        }
    }

    private fun navigate(delta: Int) {
        if (imageResIds.isEmpty()) return
        // Adding size first keeps the left side non-negative, because Kotlin's % keeps the sign.
        // With 5 images at index 0 and delta -1: (0 - 1 + 5) % 5 = 4, so it wraps to the last
        // drawing.
        currentIndex = (currentIndex + delta + imageResIds.size) % imageResIds.size
        loadCurrentImage()
    }

    /**
     * The 25 hex literals are too large for Int, so Kotlin types them as Long. toInt() wraps each
     * one into the signed Int form that Android color APIs take.
     */
    private fun getPaletteColors(): List<Int> = listOf(
        0xFFE57373.toInt(), 0xFFF06292.toInt(), 0xFFBA68C8.toInt(), 0xFF9575CD.toInt(),
        0xFF7986CB.toInt(), 0xFF64B5F6.toInt(), 0xFF4FC3F7.toInt(), 0xFF4DD0E1.toInt(),
        0xFF4DB6AC.toInt(), 0xFF81C784.toInt(), 0xFFAED581.toInt(), 0xFFFFF176.toInt(),
        0xFFFFD54F.toInt(), 0xFFFFB74D.toInt(), 0xFFFF8A65.toInt(), 0xFFDCE775.toInt(),
        0xFFFFE082.toInt(), 0xFFFFCC80.toInt(), 0xFFFFAB91.toInt(), 0xFFFF8A80.toInt(),
        0xFF90CAF9.toInt(), 0xFFA5D6A7.toInt(), 0xFFFFF59D.toInt(), 0xFFCE93D8.toInt(),
        0xFFB39DDB.toInt()
    )

    private fun shareColoredImage() {
        // If ColoringView has no bitmap, nothing is shared and the user gets no feedback.
        val bitmap = coloringView.getColoredBitmap() ?: return
        try {
            // The timestamp gives each share a new file name in cacheDir, so an earlier file is
            // not overwritten while another app may still be reading it.
            val imageFile = File(cacheDir, "colored_image_${System.currentTimeMillis()}.png")
            FileOutputStream(imageFile).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }

            val uri = FileProvider.getUriForFile(
                this,
                "mnahg.kids.provider",
                imageFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        } catch (e: Exception) {
            // Any failure here, such as I/O or the provider lookup, is only printed to the log.
            e.printStackTrace()
        }
    }

    private fun loadAdaptiveBanner() {
        // The old banner is destroyed before the new one is made, so a refresh from bannerCard
        // leaves only one AdView alive.
        adView?.destroy()
        adView = AdView(this).apply {
            adUnitId = getString(R.string.admob_banner_unit1)
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Toast.makeText(this@ColoringActivity, "تم تحميل الإعلان", Toast.LENGTH_SHORT).show()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Toast.makeText(this@ColoringActivity, "فشل تحميل الإعلان: ${error.code}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getRealMetrics(outMetrics)
        // If the container has not been laid out yet, the full real display width is used instead.
        val width = adContainer.width.toFloat().let {
            if (it == 0f) outMetrics.widthPixels.toFloat() else it
        }
        val density = resources.displayMetrics.density
        // Adaptive sizes are requested in dp. For example, 1080 px at density 2.75 gives 392 dp.
        val adWidthDp = (width / density).toInt()
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp)
        adView?.setAdSize(adSize)

        // Clears any earlier banner view before the new one is added.
        adContainer.removeAllViews()
        adContainer.addView(adView)
        adView?.loadAd(AdRequest.Builder().build())
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        // The ad is paused before super.onPause, and in onDestroy it is destroyed before
        // super.onDestroy.
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Callers must put the drawable id array and the start index under these keys.
         */
        const val EXTRA_IMAGE_RES_IDS = "image_res_ids"
        const val EXTRA_IMAGE_INDEX = "image_index"
    }
}
