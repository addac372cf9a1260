/*
 * Holds the fixed catalogue of friends bought with stars and tracks ownership through Prefs. byId
 * looks a friend up by its string id, current resolves the stored friendId, and owns and unlock
 * read and extend the ownedCharacters collection.
 */
package welvara.kids.v4

import android.content.Context
import welvara.kids.R

/**
 * Cosmetic friend unlocks only, each bought with stars; prices rise along the list.
 */
object Friends {
    /**
     * Ids must stay unique and unchanged: they are what Prefs stores, and byId returns the first
     * match.
     */
    val all = listOf(
        friend("bunny", R.string.v4_friend_bunny, R.drawable.v4_friend_bunny, 10),
        friend("apple", R.string.v4_friend_apple, R.drawable.v4_friend_apple, 10),
        friend("kitten", R.string.v4_friend_kitten, R.drawable.v4_friend_kitten, 15),
        friend("banana", R.string.v4_friend_banana, R.drawable.v4_friend_banana, 15),
        friend("puppy", R.string.v4_friend_puppy, R.drawable.v4_friend_puppy, 20),
        friend("strawberry", R.string.v4_friend_strawberry, R.drawable.v4_friend_strawberry, 20),
        friend("panda", R.string.v4_friend_panda, R.drawable.v4_friend_panda, 25),
        friend("orange", R.string.v4_friend_orange, R.drawable.v4_friend_orange, 25),
        friend("lion", R.string.v4_friend_lion, R.drawable.v4_friend_lion, 30),
        friend("watermelon", R.string.v4_friend_watermelon, R.drawable.v4_friend_watermelon, 30),
        friend("dino", R.string.v4_friend_dino, R.drawable.v4_friend_dino, 35),
        friend("pineapple", R.string.v4_friend_pineapple, R.drawable.v4_friend_pineapple, 35)
    )

    /**
     * Friends always leave the last two Character fields null.
     */
    private fun friend(id: String, name: Int, image: Int, price: Int) =
        Character(id, name, image, price, null, null)

    /**
     * A null id, or one no longer in the list, yields null.
     */
    fun byId(id: String?) = all.firstOrNull { it.id == id }
    fun current(context: Context) = byId(Prefs.of(context).friendId)
    fun owns(context: Context, friend: Character) =
        friend.id in Prefs.of(context).ownedCharacters

    fun unlock(context: Context, friend: Character) {
        val prefs = Prefs.of(context)
        // Reassigns through the property rather than changing it in place, so the new value goes
        // through the Prefs setter.
        prefs.ownedCharacters = prefs.ownedCharacters + friend.id
    }
}
