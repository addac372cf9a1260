/*
 * Plays a fixed list of raw video clips in a VideoView, starting at the clip whose position
 * arrives as the "id" extra. next(), previous() and play() all move one shared index, and each
 * wraps at the ends by catching the exception from an out-of-range array access. looop switches a
 * completion listener on and off, so finished clips either advance on their own or stop. Alongside
 * playback, onCreate loads a native ad into a template view and an interstitial ad, which back
 * navigation and onDestroy show if it has loaded.
 */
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
    /**
     * Stays null until the load callback in onCreate fires, so onBackPressed and onDestroy check
     * it before showing.
     */
    private  var mInterstitialAd: InterstitialAd? = null
    /**
     * Kept so that onDestroy can release the native ad that the template view is showing.
     */
    private var nativeAd: NativeAd? = null

    lateinit var views:LinearLayout
    lateinit var videoView:VideoView
    lateinit var btnNext:ImageView
    lateinit var btnPrevious:ImageView
    lateinit var img:ImageView
    lateinit var loopButton:Button
    lateinit var viewAds: FrameLayout

    /**
     * Position in clips shared by next, previous, play and back_activity; the valid range is
     * 0..14.
     */
    var index=0

    /**
     * Fifteen raw resource ids. previous() wraps to the literal 14, which is the last index of
     * these entries, so the two must stay in step.
     */
    var clips= arrayOf(R.raw.m001,R.raw.m002,R.raw.m003,R.raw.m004,R.raw.m005,R.raw.m006,R.raw.m007,R.raw.m008,R.raw.m009,R.raw.m010,R.raw.m011,R.raw.m012,R.raw.m013,R.raw.m014,R.raw.m015)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main2)
        views=findViewById(R.id.views)
        videoView=findViewById(R.id.VideoView)
        btnPrevious=findViewById(R.id.btn_before)
        btnNext=findViewById(R.id.btn_next)
        loopButton=findViewById(R.id.looop)
        // The extra is used directly as the array position: a row with id 3 opens clips[3].
        // extras!! throws if the activity was started without any extras.
        index= intent.extras!!.getInt("id")

        // Points the player at clips[index] as a raw resource of this package. An out-of-range id
        // throws here, outside any catch.
        val vid="android.resource://${packageName}/raw/${clips[index]}"
        videoView.setVideoURI(Uri.parse(vid))
        videoView.setMediaController(MediaController(this))
        videoView.start()


        btnNext.setOnClickListener {
            next()

        }

        btnPrevious.setOnClickListener {
            previous()
        }
        // The SDK is initialized before either ad request below is made.
        MobileAds.initialize(this)
        // The same unit id is sent with both the native request and the interstitial request.
        val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        // If the activity is already destroyed, the callback discards the ad. Otherwise it stores
        // the ad and shows it in the my_template view with default styles.
        val adLoader = AdLoader.Builder(this, adUnitId)
            .forNativeAd { ad : NativeAd ->
                if (isDestroyed) { ad.destroy(); return@forNativeAd }
                nativeAd = ad
                val styles = NativeTemplateStyle.Builder().build()
                val template = findViewById<TemplateView>(R.id.my_template)
                template.setStyles(styles)
                template.setNativeAd(ad)
            }
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
        // This load is asynchronous, and mInterstitialAd is only filled once onAdLoaded runs.
        InterstitialAd.load(this, adUnitId, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { mInterstitialAd = ad }
            })


    }

    /**
     * Next clip. Stepping past the last entry makes clips[index] throw, and the catch sends index
     * back to 0.
     */
    fun next() {
        try {
            index++
            val vid = "android.resource://${packageName}/raw/${clips[index]}"
            videoView.setVideoURI(Uri.parse(vid))
            videoView.setMediaController(MediaController(this))
            // Five rotation values play over 100 ms, and repeatCount 5 gives six runs, so the
            // container wobbles for about 600 ms.
            val animator = ObjectAnimator.ofFloat(views, "rotation", 2.0f, 2.0f, 2.0f, -2.0f, 0.0f)
            animator.repeatCount = 5
            animator.duration = 100
            animator.start()
            videoView.start()
        } catch (e: Exception) {
            // Past the last clip: wrap around to the first one
            index = 0
            val vid = "android.resource://${packageName}/raw/${clips[index]}"
            videoView.setVideoURI(Uri.parse(vid))
            videoView.setMediaController(MediaController(this))
             videoView.start()
        }
    }


    /**
     * This flag is true while auto-advance is off. Only looop flips it, and it starts true, so the
     * first press turns auto-advance on.
     */
    var loopOff: Boolean = true

    /**
     * Works like next() but with a scale-in. It runs as the completion callback, which stays on
     * the VideoView across setVideoURI, so each finished clip leads to the next.
     */
    private fun play() {
        try {
            index++
            val vid = "android.resource://${packageName}/raw/${clips[index]}"
            videoView.setVideoURI(Uri.parse(vid))
            videoView.setMediaController(MediaController(this))
            val scaleIn =
                ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleIn.setDuration(600)
            scaleIn.interpolator = OvershootInterpolator()
            // The overshoot makes the container grow from its centre slightly past full size and
            // then settle, over 600 ms.
            views.startAnimation(scaleIn)
            videoView.start()
        } catch (e: Exception) {
            // Trace: at index 14, index++ gives 15 and clips[15] throws, so playback restarts at 0
            // and auto-advance cycles through the list without end.
            index = 0
            val vid = "android.resource://${packageName}/raw/${clips[index]}"
            videoView.setVideoURI(Uri.parse(vid))
            videoView.setMediaController(MediaController(this))

                videoView.start()

        }
    }


    /**
     * Stepping below 0 makes clips[index] throw, and the catch jumps to the last clip.
     */
    fun previous() {
        try {
            // The decrement happens before the access. At index 0 it becomes -1, clips[-1] throws,
            // and the catch resets index to 14.
            index--
            val vid = "android.resource://${packageName}/raw/${clips[index]}"
            videoView.setVideoURI(Uri.parse(vid))
            videoView.setMediaController(MediaController(this))

            val scaleIn = ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleIn.duration=600
            scaleIn.interpolator= OvershootInterpolator()
            views.startAnimation(scaleIn)

            videoView.start()

        } catch (e: Exception) {
            // Before the first clip: wrap around to the last one
            index = 14
            val vid = "android.resource://${packageName}/raw/${clips[index]}"
            videoView.setVideoURI(Uri.parse(vid))
            videoView.setMediaController(MediaController(this))

                 videoView.start()

        }
    }

    /**
     * Both branches do the same thing: show the interstitial if it has loaded, otherwise log, then
     * finish.
     */
    override fun onBackPressed() {

        if (videoView.isPlaying) {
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
        // The native ad is released before super.onDestroy, while the activity's views still
        // exist.
        nativeAd?.destroy()
        super.onDestroy()
        // This repeats the show-or-log then finish sequence from onBackPressed.
        if (videoView.isPlaying) {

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

    fun back_activity(view: View) {
        // Reloads and restarts clips[index] from the start without moving index.
        val vid ="android.resource://${packageName}/raw/${clips[index]}"
        videoView.setVideoURI(Uri.parse(vid))
        videoView.setMediaController(MediaController(this))
        videoView.start()
       }

    override fun onStop() {
        // stopPlayback releases the VideoView's player when the activity stops.
        videoView.stopPlayback()
       super.onStop()
    }

    fun looop(view: View) {


        // While loopOff, a press makes each finished clip advance through play(). loopOff flips on
        // every press, so the icon alternates between loop and sync-disabled.
        if (loopOff) {

            // The listener survives each setVideoURI in play(), so one press keeps the chain going
            // until the next press.
            videoView.setOnCompletionListener {
                play()
            }

            loopButton.setBackgroundResource(R.drawable.ic_baseline_loop_24)

        } else {
            // Clearing the listener stops the chain, but the clip that is playing still runs to
            // its end.
            videoView.setOnCompletionListener(null)
            loopButton.setBackgroundResource(R.drawable.ic_baseline_sync_disabled_24)
        }
        loopOff = !loopOff
    }



    }
