package welvara.kids.v4

import welvara.kids.R

/** The bedtime stories; tapping one opens the player at that story. */
class StoriesActivity : MediaListActivity() {

    override val titleRes = R.string.v4_sec_sleep
    // Favourites hold song ids only, so stories have no favourites tab.
    override val showFavTab = false

    override fun entries(): List<Entry> =
        Stories.all.map { s ->
            Entry(
                id = s.file,
                title = s.title,
                cover = s.cover,
                seconds = s.seconds,
                pack = s.pack,
                asset = s.file,
                hd = false,
            )
        }

    override fun open(entry: Entry, index: Int) {
        PlayerActivity.openStory(this, index)
    }
}
