package welvara.kids

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import welvara.kids.view.dp

/**
 * Plays one raw clip of the list AudioListActivity hands over, showing its title and picture.
 * Previous and next walk that list and wrap around at its ends.
 */
class AudioPlayerActivity : AppCompatActivity() {

    private lateinit var ids: IntArray
    private lateinit var titles: ArrayList<String>
    private lateinit var images: IntArray
    private var index = 0
    private var player: MediaPlayer? = null

    private lateinit var art: ImageView
    private lateinit var name: TextView
    private lateinit var playPause: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The three lists come from the same items in the same order.
        ids = intent.getIntArrayExtra("audio_res_ids") ?: return finish()
        titles = intent.getStringArrayListExtra("audio_titles") ?: return finish()
        images = intent.getIntArrayExtra("image_res_ids") ?: return finish()
        index = intent.getIntExtra("audio_index", 0)

        val pad = 24.dp(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(0xFF2E1B7A.toInt())
            setPadding(pad, pad, pad, pad)
        }
        art = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(art, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        name = TextView(this).apply {
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, pad, 0, pad)
        }
        root.addView(name)

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // Media controls keep their left-to-right order in Arabic too.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        val size = 64.dp(this)
        controls.addView(button(R.drawable.ic_v4_back_dir, R.string.audio_prev) { load(index - 1) },
            LinearLayout.LayoutParams(size, size))
        playPause = button(R.drawable.ic_play, R.string.play) {
            player?.let { if (it.isPlaying) it.pause() else it.start() }
            updatePlayPause()
        }
        controls.addView(playPause, LinearLayout.LayoutParams(size, size).apply {
            marginStart = pad; marginEnd = pad
        })
        // The back arrow turned round points to the next clip.
        controls.addView(button(R.drawable.ic_v4_back_dir, R.string.audio_next) { load(index + 1) }
            .apply { rotation = 180f }, LinearLayout.LayoutParams(size, size))
        root.addView(controls)

        setContentView(root)
        load(index)
    }

    private fun button(icon: Int, label: Int, onClick: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon)
        contentDescription = getString(label)
        setOnClickListener { onClick() }
    }

    /** Shows and plays item [i] of the list; -1 is the last item and size the first. */
    private fun load(i: Int) {
        index = i.mod(ids.size)
        player?.release()
        // create() returns null when the clip cannot be prepared; the screen then stays paused.
        player = MediaPlayer.create(this, ids[index])?.apply {
            setOnCompletionListener { updatePlayPause() }
            start()
        }
        art.setImageResource(images[index])
        name.text = titles[index]
        updatePlayPause()
    }

    private fun updatePlayPause() {
        val playing = player?.isPlaying == true
        playPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        playPause.contentDescription = getString(if (playing) R.string.pause else R.string.play)
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
