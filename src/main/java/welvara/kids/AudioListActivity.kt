/*
 * Shows a grid of sounds for one category and starts the player when a sound is tapped. The
 * category string read from the launching intent picks a built-in list of AudioItem, a screen
 * title and a column count. AudioAdapter gets the list and a callback that receives the tapped
 * position. The callback turns the same list into parallel arrays of raw ids, titles and image
 * ids, and passes them with the position to AudioPlayerActivity.
 */
package welvara.kids

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import welvara.kids.adapter.AudioAdapter
import welvara.kids.model.AudioItem

class AudioListActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent key for the category; only "noise" and "music" select a list.
         */
        const val EXTRA_CATEGORY = "audio_category"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_audio_list)

        // A missing extra becomes "" and falls to the else branch, which gives an empty grid and
        // leaves the default title.
        val category = intent.getStringExtra(EXTRA_CATEGORY) ?: ""
        val (sounds, title, columns) = when (category) {
            "noise" -> Triple(getNoiseList(), getString(R.string.noise), 3)
            "music" -> Triple(getMusicList(), getString(R.string.music), 2)
            else -> Triple(emptyList<AudioItem>(), "", 3)
        }
        // A blank title means the category was unknown, so the screen keeps whatever title it
        // already had.
        if (title.isNotEmpty()) {
            setTitle(title)
        }

        val recycler = findViewById<RecyclerView>(R.id.recyclerAudio)
        // Noise uses 3 columns and music uses 2, so 14 music items fill 7 rows.
        recycler.layoutManager = GridLayoutManager(this, columns)
        // All three arrays come from the same list in the same order, so position indexes each one
        // consistently: tapping the third music tile passes index 2, ids[2] = music_lullaby1 and
        // titles[2] = "الارنب والتعلب". The fourth AudioItem argument is not forwarded.
        recycler.adapter = AudioAdapter(sounds) { position ->
            val ids = sounds.map { it.resId }.toIntArray()
            val titles = sounds.map { it.title }.toCollection(ArrayList())
            val images = sounds.map { it.imageResId }.toIntArray()
            // The player must read these exact key strings; the three arrays always have the same
            // length as the list.
            startActivity(Intent(this, AudioPlayerActivity::class.java).apply {
                putExtra("audio_res_ids", ids)
                putStringArrayListExtra("audio_titles", titles)
                putExtra("audio_index", position)
                putExtra("image_res_ids", images)
            })
        }
    }

    /**
     * Fourteen items, but the raw ids alternate between only two resources, so different titles
     * play the same audio; the last drawable cycles through a small set.
     */
    private fun getMusicList(): List<AudioItem> = listOf(
        AudioItem(R.raw.music_lullaby1, "Lullaby 1", R.drawable.m001, R.drawable.muc1),
        AudioItem(R.raw.music_lullaby2, "ألوان", R.drawable.m002, R.drawable.muc2),
        AudioItem(R.raw.music_lullaby1, "الارنب والتعلب", R.drawable.m003, R.drawable.muc3),
        AudioItem(R.raw.music_lullaby2, "أنا الفرخة", R.drawable.m004, R.drawable.muc4),
        AudioItem(R.raw.music_lullaby1, "حميدو", R.drawable.m005, R.drawable.muc5),
        AudioItem(R.raw.music_lullaby2, "الببغاء", R.drawable.m006, R.drawable.muc6),
        AudioItem(R.raw.music_lullaby1, "جدو علي", R.drawable.m007, R.drawable.muc1),
        AudioItem(R.raw.music_lullaby2, "البطاطا", R.drawable.m008, R.drawable.muc2),
        AudioItem(R.raw.music_lullaby1, "بطة", R.drawable.m009, R.drawable.muc3),
        AudioItem(R.raw.music_lullaby2, "الحلو صار يحبى", R.drawable.m010, R.drawable.muc4),
        AudioItem(R.raw.music_lullaby1, "النحلة", R.drawable.m011, R.drawable.muc5),
        AudioItem(R.raw.music_lullaby2, "الراعى الكذاب", R.drawable.m012, R.drawable.muc6),
        AudioItem(R.raw.music_lullaby1, "ماما جابت بيبى", R.drawable.m013, R.drawable.muc3),
        AudioItem(R.raw.music_lullaby2, "ماما زمانها جاية", R.drawable.m007, R.drawable.muc5)
    )

    /**
     * Twenty-two items; the last drawable repeats noi1 to noi6 in order, and white_noise is used
     * by two entries with different images.
     */
    private fun getNoiseList(): List<AudioItem> = listOf(
        AudioItem(R.raw.rain, "Rain", R.drawable.rain, R.drawable.noi1),
        AudioItem(R.raw.wind, "Wind", R.drawable.wind, R.drawable.noi2),
        AudioItem(R.raw.forest, "Forest", R.drawable.trees, R.drawable.noi3),
        AudioItem(R.raw.creek, "Creek", R.drawable.river, R.drawable.noi4),
        AudioItem(R.raw.ocean, "Ocean", R.drawable.wave, R.drawable.noi5),
        AudioItem(R.raw.fire, "Fire", R.drawable.fire, R.drawable.noi6),
        AudioItem(R.raw.heart_beat, "Heartbeat", R.drawable.heartbeat, R.drawable.noi1),
        AudioItem(R.raw.night, "Night", R.drawable.night, R.drawable.noi2),
        AudioItem(R.raw.airplane, "Airplane", R.drawable.plane, R.drawable.noi3),
        AudioItem(R.raw.train, "Train", R.drawable.rail, R.drawable.noi4),
        AudioItem(R.raw.bus, "Bus", R.drawable.bus, R.drawable.noi5),
        AudioItem(R.raw.car, "Car", R.drawable.car, R.drawable.noi6),
        AudioItem(R.raw.washing_machine, "Washing Machine", R.drawable.washing, R.drawable.noi1),
        AudioItem(R.raw.vacuum_cleaner, "Vacuum Cleaner", R.drawable.vacuum, R.drawable.noi2),
        AudioItem(R.raw.clock, "Clock", R.drawable.clock, R.drawable.noi3),
        AudioItem(R.raw.hair_dryer, "Hair Dryer", R.drawable.hair, R.drawable.noi4),
        AudioItem(R.raw.fan, "Fan", R.drawable.fan, R.drawable.noi5),
        AudioItem(R.raw.shower, "Shower", R.drawable.shower, R.drawable.noi6),
        AudioItem(R.raw.white_noise, "White Noise", R.drawable.musical, R.drawable.noi1),
        AudioItem(R.raw.cat_purring, "Cat Purring", R.drawable.cat, R.drawable.noi2),
        AudioItem(R.raw.brown_noise, "Brown Noise", R.drawable.sssound, R.drawable.noi3),
        AudioItem(R.raw.white_noise, "White Noise 2", R.drawable.sssound2, R.drawable.noi4)
    )
}
