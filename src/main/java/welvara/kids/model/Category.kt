/*
 * Holds one category entry: a key, display title and icon resource.
 */
package welvara.kids.model

data class Category(
    val key: String,
    val title: String,        // العنوان الظاهر
    val iconResId: Int
)
