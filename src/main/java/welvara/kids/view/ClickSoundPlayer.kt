package welvara.kids.view

import android.content.Context
import android.media.MediaPlayer
import welvara.kids.R

object ClickSoundPlayer {
    private var mediaPlayer: MediaPlayer? = null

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
