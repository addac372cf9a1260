package welvara.kids.v4

import welvara.kids.R

/** The bedtime stories, in the order the list and the player show them. */
object Stories {

    const val PACK = "stories"

    val all: List<Story> = listOf(
        Story(R.string.v4_story_moon, R.drawable.v4_card_stories, "stories/moon.mp4", PACK,
            "stories/moon_tail.mp4", 3, 1),
        Story(R.string.v4_story_stars, R.drawable.bg_v4_night, "stories/stars.mp4", PACK,
            "stories/stars_tail.mp4", 3, 1),
        Story(R.string.v4_story_sea, R.drawable.bg_v4_ocean, "stories/sea.mp4", PACK,
            "stories/sea_tail.mp4", 3, 1),
    )
}
