/*
 * Fills the shared media list with one entry per catalog song, including whether an HD version is
 * available from Packs. Tapping an entry opens the player at that song.
 */
package welvara.kids.v4

import welvara.kids.R

/**
 * The videos: every song of the [Catalog], with cover, duration and pack, and from
 * [Packs] whether an HD version is available.
 *
 * Tapping a video opens the player at that song of the catalog.
 */
class VideosActivity : MediaListActivity() {

    override val titleRes = R.string.v4_videos_title
    override val greeting = "videos"

    override fun entries(): List<Entry> =
        Catalog.songs.map { s ->
            Entry(
                id = s.id,
                title = s.title,
                cover = s.cover,
                seconds = s.seconds,
                pack = s.pack,
                asset = "songs/${s.file}",
                hd = Packs.hasHd(this, s),
            )
        }

    override fun open(entry: Entry, index: Int) {
        // The catalog position is looked up from the entry's id; the list index is not used.
        PlayerActivity.open(this, Catalog.index(entry.id))
    }
}
