/*
 * Holds one video entry: its title, video and thumbnail resources.
 */
package welvara.kids.model

data class VideoItem(
    val title: String,
    val resId: Int,
    val thumbId: Int
)
