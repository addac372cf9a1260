/*
 * Lists the four coloring categories as cards in a single-column grid. Tapping a card plays a
 * click sound and briefly shrinks the card. When the shrink ends, it opens ColoringListActivity
 * with the category's key and localized title, using a fade transition.
 */
package welvara.kids

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import welvara.kids.adapter.CategoryAdapter
import welvara.kids.model.Category
import welvara.kids.v4.ScaledActivity
import welvara.kids.view.ClickSoundPlayer

class ColoringCategoriesActivity : ScaledActivity() {

    companion object {
        /**
         * These values become Category.key and reach ColoringListActivity as EXTRA_CATEGORY_KEY.
         */
        const val KEY_ARABIC_LETTERS = "arabic_letters"
        const val KEY_ARABIC_NUMBERS = "arabic_numbers"
        const val KEY_ENGLISH_LETTERS = "english_letters"
        const val KEY_ENGLISH_NUMBERS = "english_numbers"
        const val KEY_TOYS = "toys"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        setContentView(R.layout.activity_coloring_categories)

        val categories = listOf(
            Category(KEY_ARABIC_LETTERS, getString(R.string.arabic_letters), R.drawable.arab_let),
            Category(KEY_ARABIC_NUMBERS, getString(R.string.arabic_numbers), R.drawable.arab_num),
            Category(KEY_ENGLISH_LETTERS, getString(R.string.english_letters), R.drawable.english_let),
            Category(KEY_ENGLISH_NUMBERS, getString(R.string.english_numbers), R.drawable.english_num)
        )

        val recycler = findViewById<RecyclerView>(R.id.recyclerCategories)
        // A span count of 1 makes the grid a single vertical column.
        recycler.layoutManager = GridLayoutManager(this, 1)
        recycler.adapter = CategoryAdapter(categories) { category, clickedView ->
            handleCardClick(clickedView) {
                val intent = Intent(this, ColoringListActivity::class.java).apply {
                    putExtra(ColoringListActivity.EXTRA_CATEGORY_KEY, category.key)
                    putExtra(ColoringListActivity.EXTRA_CATEGORY_TITLE, category.title)
                }
                startActivity(intent)
            }
        }
    }

    private fun handleCardClick(view: View, action: () -> Unit) {
        ClickSoundPlayer.play(this)
        // The action waits for the 100 ms shrink to finish, so the press is visible before the
        // screen changes.
        view.animate()
            .scaleX(0.95f)
            .scaleY(0.95f)
            .setDuration(100)
            .withEndAction {
                // The grow-back animation starts together with the launch, so the card is back to
                // full size when the user returns.
                view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                action()
                // Called right after startActivity inside action so that the fade applies to that
                // transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            .start()
    }
}
