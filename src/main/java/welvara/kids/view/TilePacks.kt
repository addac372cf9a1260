package welvara.kids.view

import welvara.kids.R

/**
 * Tile pictures of the Link Line board. Tile type t (from 1) shows resIds[(t - 1) % size], so 18
 * pictures give the 50 pairs of a 10x10 board plenty of variety.
 */
object TilePacks {
    val resIds = intArrayOf(
        R.drawable.cat, R.drawable.car, R.drawable.bus, R.drawable.plane,
        R.drawable.rail, R.drawable.trees,
        R.drawable.v4_friend_apple, R.drawable.v4_friend_banana, R.drawable.v4_friend_bunny,
        R.drawable.v4_friend_dino, R.drawable.v4_friend_kitten, R.drawable.v4_friend_lion,
        R.drawable.v4_friend_orange, R.drawable.v4_friend_panda, R.drawable.v4_friend_pineapple,
        R.drawable.v4_friend_puppy, R.drawable.v4_friend_strawberry, R.drawable.v4_friend_watermelon,
    )
}
