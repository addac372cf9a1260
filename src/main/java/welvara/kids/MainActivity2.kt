package welvara.kids

import android.animation.ObjectAnimator
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd

class MainActivity2 : AppCompatActivity() {
    private  var mInterstitialAd: InterstitialAd? = null
    private var nativeAd: NativeAd? = null

    lateinit var views:LinearLayout
    lateinit var sound:VideoView
    lateinit var btn_next1:ImageView
    lateinit var btn_before1:ImageView
    lateinit var img:ImageView
    lateinit var looop:Button
    lateinit var viewAds: FrameLayout

    var index=0

    /**
     * This order is the play order; an index is valid only from 0 to 14, so the "id" extra must
     * fall in that range.
     */
    var arroud= arrayOf(R.raw.m001,R.raw.m002,R.raw.m003,R.raw.m004,R.raw.m005,R.raw.m006,R.raw.m007,R.raw.m008,R.raw.m009,R.raw.m010,R.raw.m011,R.raw.m012,R.raw.m013,R.raw.m014,R.raw.m015)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main2)
        views=findViewById(R.id.views)
        sound=findViewById(R.id.VideoView)
        btn_before1=findViewById(R.id.btn_before)
        btn_next1=findViewById(R.id.btn_next)
        looop=findViewById(R.id.looop)
        var extra= intent.extras
        // Throws if the activity starts with no extras at all; a bundle without an "id" key gives
        // 0, the first clip.
        index= extra!!.getInt("id")

        // Points the player at arroud[index] as a raw resource of this package. An out-of-range id
        // throws here, outside any catch.
        val vid="android.resource://${packageName}/raw/${arroud[index]}"
        sound.setVideoURI(Uri.parse(vid))
        sound.setMediaController(MediaController(this))
        sound.start()


        btn_next1.setOnClickListener {
            player()

        }

        btn_before1.setOnClickListener {
            privios()
        }
        MobileAds.initialize(this)
        val interstitialAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val adLoader = AdLoader.Builder(this, interstitialAdUnitId)
            .forNativeAd { ad : NativeAd ->
                if (isDestroyed) { ad.destroy(); return@forNativeAd }
                nativeAd = ad
                val styles = NativeTemplateStyle.Builder().build()
                // Runs once a native ad arrives and fills the template view from activity_main2.
                val my_template = findViewById<TemplateView>(R.id.my_template)
                my_template.setStyles(styles)
                my_template.setNativeAd(ad)
            }
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
        InterstitialAd.load(this, interstitialAdUnitId, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { mInterstitialAd = ad }
            })


    }

    /**
     * Next clip. Stepping past the last entry makes arroud[index] throw, and the catch sends index
     * back to 0.
     */
    fun player() {
        try {
            index++
            val vid = "android.resource://${packageName}/raw/${arroud[index]}"
            sound.setVideoURI(Uri.parse(vid))
            sound.setMediaController(MediaController(this))
            // Small shake through ±2 degrees of rotation, 100 ms per run with 5 repeats, so 600 ms
            // in all.
            val animator = ObjectAnimator.ofFloat(views, "rotation", 2.0f, 2.0f, 2.0f, -2.0f, 0.0f);
            animator.repeatCount = 5
            animator.duration = 100
            animator.start()
            sound.start()
        } catch (e: Exception) {
            // Past the last clip: wrap around to the first one
            index = 0
            val vid = "android.resource://${packageName}/raw/${arroud[index]}"
            sound.setVideoURI(Uri.parse(vid))
            sound.setMediaController(MediaController(this))
             sound.start()
        }
    }


    var b: Boolean = true

    /**
     * Works like player() but with a scale-in. It runs as the completion callback, which stays on
     * the VideoView across setVideoURI, so each finished clip leads to the next.
     */
    private fun play() {
        try {
            index++
            val vid = "android.resource://${packageName}/raw/${arroud[index]}"
            sound.setVideoURI(Uri.parse(vid))
            sound.setMediaController(MediaController(this))
            val animationScaleAnimation =
                ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animationScaleAnimation.setDuration(600)
            animationScaleAnimation.interpolator = OvershootInterpolator()
            views.startAnimation(animationScaleAnimation);
            sound.start()
        } catch (e: Exception) {
            index = 0
            val vid = "android.resource://${packageName}/raw/${arroud[index]}"
            sound.setVideoURI(Uri.parse(vid))
            sound.setMediaController(MediaController(this))

                sound.start()

        }
    }


    /**
     * Stepping below 0 makes arroud[index] throw, and the catch jumps to the last clip.
     */
    fun privios() {
        try {
            index--
            val vid = "android.resource://${packageName}/raw/${arroud[index]}"
            sound.setVideoURI(Uri.parse(vid))
            sound.setMediaController(MediaController(this))

            val scaleX = ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleX.duration=600
            scaleX.interpolator= OvershootInterpolator()
            views.startAnimation(scaleX);

            sound.start()

        } catch (e: Exception) {
            // Before the first clip: wrap around to the last one
            index = 14
            val vid = "android.resource://${packageName}/raw/${arroud[index]}"
            sound.setVideoURI(Uri.parse(vid))
            sound.setMediaController(MediaController(this))

                 sound.start()

        }
    }

    /**
     * Both branches show the interstitial if one is loaded, then finish.
     */
    override fun onBackPressed() {

        if (sound.isPlaying) {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
            finish()

        } else {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
            finish()
        }
    }

    override fun onDestroy() {
        nativeAd?.destroy()
        super.onDestroy()
        if (sound.isPlaying) {

            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }

            finish()

        } else {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }
            finish()
        }
    }

    /**
     * Called from the layout with the clicked view. Restarts the current clip from the beginning,
     * which also brings playback back after onStop.
     */
    fun back_activity(view: View) {
        val vid ="android.resource://${packageName}/raw/${arroud[index]}"
        sound.setVideoURI(Uri.parse(vid))
        sound.setMediaController(MediaController(this))
        sound.start()
       }

    override fun onStop() {
        // Releases the player; playback resumes only after a new setVideoURI.
        sound.stopPlayback()
       super.onStop()
    }

    fun looop(view: View) {


        // With b true, each finished clip advances through play(). b flips on every press, so the
        // icon alternates between loop and sync-disabled.
        if (b) {

            sound.setOnCompletionListener {
                play()
            }

            looop.setBackgroundResource(R.drawable.ic_baseline_loop_24)

        } else {
            sound.setOnCompletionListener(null)
            looop.setBackgroundResource(R.drawable.ic_baseline_sync_disabled_24)
        }
        b = !b
    }



    }
