/*
 * Holds a fixed, ordered list of the bundled videos, each pairing a title with a raw video
 * resource and a drawable of the same name. The list order is the playlist order, and positions in
 * it are the start indices the player receives.
 */
package welvara.kids

import welvara.kids.model.VideoItem

object VideoRepository {
    /**
     * Titles are not unique, so only the raw resource id tells entries apart.
     */
    val videos: List<VideoItem> = listOf(
        VideoItem("فيديو 1", R.raw.s001, R.drawable.s001),
        VideoItem("فيديو 2", R.raw.s002, R.drawable.s002),
        VideoItem("فيديو 1", R.raw.s003, R.drawable.s003),
        VideoItem("فيديو 2", R.raw.s004, R.drawable.s004),
        VideoItem("فيديو 1", R.raw.s005, R.drawable.s005),
        VideoItem("فيديو 2", R.raw.s006, R.drawable.s006),
        VideoItem("فيديو 1", R.raw.s007, R.drawable.s007),
        VideoItem("فيديو 2", R.raw.s008, R.drawable.s008),
        VideoItem("فيديو 1", R.raw.s009, R.drawable.s009),
        VideoItem("فيديو 2", R.raw.s010, R.drawable.s010),
        VideoItem("فيديو 1", R.raw.s011, R.drawable.s011),
        VideoItem("فيديو 2", R.raw.s012, R.drawable.s012),
        VideoItem("فيديو 1", R.raw.s013, R.drawable.s013),
        VideoItem("فيديو 1", R.raw.s014, R.drawable.s014),
        VideoItem("فيديو 2", R.raw.s015, R.drawable.s015)

    )
}
