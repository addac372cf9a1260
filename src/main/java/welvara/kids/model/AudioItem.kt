/*
 * Holds one audio entry: its sound, title, image and background resources.
 */
package welvara.kids.model

data class AudioItem(
    val resId: Int,
    val title: String,
    val imageResId: Int,
    val backgroundResId: Int
)
