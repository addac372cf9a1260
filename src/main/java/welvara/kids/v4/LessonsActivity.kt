/*
 * Shows the lessons of one group, chosen through an intent extra, in the shared media-list screen.
 * When a lesson is picked, it opens the player at that lesson's position in the full catalogue.
 */
package welvara.kids.v4

import welvara.kids.R

class LessonsActivity : MediaListActivity() {
    companion object { const val EXTRA_GROUP = "group" }

    private val group: Group by lazy {
        // A missing or unknown group name makes valueOf throw, so the screen falls back to Arabic
        // letters.
        try { Group.valueOf(intent.getStringExtra(EXTRA_GROUP) ?: "") } catch (e: Throwable) { Group.AR_LETTERS }
    }

    override val titleRes: Int get() = group.tab
    override val showFavTab: Boolean get() = false
    override val showDuration: Boolean get() = false

    override fun entries(): List<Entry> =
        Lessons.all.filter { it.group == group }.map {
            Entry(it.id, R.string.v4_sec_learn, Lessons.cover(this, it), it.seconds,
                it.pack, it.file, false, Lessons.title(this, it))
        }

    override fun open(entry: Entry, index: Int) {
        // This index comes from Lessons.all, not from the filtered list. For example, the first
        // English letter is at 38.
        val i = Lessons.all.indexOfFirst { it.id == entry.id }
        PlayerActivity.openLesson(this, i)
    }
}
