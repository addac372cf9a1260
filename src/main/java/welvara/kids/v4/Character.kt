package welvara.kids.v4

/**
 * A companion a child can pick.
 */
data class Character(
    val id: String,
    val name: Int,
    val image: Int,
    val price: Int,
    val rig: Buddy?,
    val voice: Buddy?
)
