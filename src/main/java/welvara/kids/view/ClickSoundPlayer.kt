package welvara.kids.view

import android.content.Context
import android.media.MediaPlayer
import welvara.kids.R

object ClickSoundPlayer {
    private var mediaPlayer: MediaPlayer? = null

    /** Creates the player ahead, so the first play starts at once. */
    fun preload(context: Context) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context.applicationContext, R.raw.blop)
            }
        } catch (e: Exception) {
            // أخطاء تشغيل الصوت تُتجاهل
        }
    }

    fun play(context: Context) {
        try {
            // Created once and reused; create() returns null on failure, so the next call tries
            // again.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, R.raw.blop)
            }
            mediaPlayer?.let {
                // A click during playback restarts the sound from the beginning.
                if (it.isPlaying) {
                    it.seekTo(0)
                }
                it.start()
            }
        } catch (e: Exception) {
            // أخطاء تشغيل الصوت تُتجاهل
        }
    }
}
