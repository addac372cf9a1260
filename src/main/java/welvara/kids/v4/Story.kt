package welvara.kids.v4

/**
 * A bedtime story: [file] is its asset path, followed in the player by [tailLoops] plays of the
 * quiet looping ending [tailFile]. [seconds] is the length of [file].
 */
data class Story(
    val title: Int,
    val cover: Int,
    val file: String,
    val pack: String,
    val tailFile: String,
    val tailLoops: Int,
    val seconds: Int,
)
