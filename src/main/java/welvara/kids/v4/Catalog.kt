/*
 * Holds the fixed song list, split into two packs, and answers three questions about it: where a
 * song sits by id, which core song is today's pick, and how to write a length as m:ss. Callers
 * work with positions in [songs], so both index and songOfTheDay return such positions rather than
 * Song objects.
 */
package welvara.kids.v4

import java.util.Calendar

import welvara.kids.R

object Catalog {

    const val PACK_CORE = "songs_core"
    const val PACK_MORE = "songs_more"

    val songs: List<Song> = listOf(
        Song("fruit",       R.string.v4_song_fruit,       R.drawable.v4_cover_01, "01_fruit.mp4",        PACK_CORE, "hd_01", 249, 40),
        Song("hands",       R.string.v4_song_hands,       R.drawable.v4_cover_04, "04_hands.mp4",        PACK_CORE, "hd_04", 118, 19),
        Song("veg",         R.string.v4_song_veg,         R.drawable.v4_cover_05, "05_veg.mp4",          PACK_CORE, "hd_05", 244, 39),
        Song("colors",      R.string.v4_song_colors,      R.drawable.v4_cover_09, "09_colors.mp4",       PACK_CORE, "hd_09", 230, 37),
        Song("alpha_sung",  R.string.v4_song_alpha_sung,  R.drawable.v4_cover_03, "03_alpha_sung.mp4",   PACK_MORE, "hd_03", 235, 38),
        Song("alpha_music", R.string.v4_song_alpha_music, R.drawable.v4_cover_02, "02_alpha_music.mp4",  PACK_MORE, "hd_02", 366, 58),
        Song("phonics",     R.string.v4_song_phonics,     R.drawable.v4_cover_06, "06_abc_phonics.mp4",  PACK_MORE, "hd_06", 161, 26),
        Song("abc",         R.string.v4_song_abc,         R.drawable.v4_cover_07, "07_abc_song.mp4",     PACK_MORE, "hd_07", 205, 33),
        Song("numbers",     R.string.v4_song_numbers,     R.drawable.v4_cover_08, "08_numbers.mp4",      PACK_MORE, "hd_08", 172, 28),
        Song("school",      R.string.v4_song_school,      R.drawable.v4_cover_10, "10_school.mp4",       PACK_MORE, "hd_10", 209, 33),
        Song("mother",      R.string.v4_song_mother,      R.drawable.v4_cover_11, "11_mother.mp4",       PACK_MORE, "hd_11", 231, 37),
    )

    /**
     * Position of the first song with this id in [songs], or -1 when no song matches.
     */
    fun index(id: String): Int = songs.indexOfFirst { it.id == id }

    /** A daily pick that rotates through the core songs only, by day of the year. */
    fun songOfTheDay(): Int {
        // These are positions in the whole list, not in the core subset; here they are 0 to 3,
        // since the first four songs are core.
        val core = songs.indices.filter { songs[it].pack == PACK_CORE }
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // DAY_OF_YEAR starts at 1, so day 45 gives 45 % 4 = 1 and picks position 1, the hands
        // song; the pick repeats every four days.
        return core[today % core.size]
    }

    /** m:ss for a length in seconds. */
    fun duration(seconds: Int): String = String.format("%d:%02d", seconds / 60, seconds % 60)
}
