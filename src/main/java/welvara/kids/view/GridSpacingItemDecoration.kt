/*
 * Gives the cells of a RecyclerView grid even gaps. Also provides an Int.dp helper that turns
 * density-independent pixels into pixels.
 */
package welvara.kids.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacingPx: Int,
    private val includeEdge: Boolean = true
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        out: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        // The grid's current span count, so a grid that changes its columns keeps even gaps.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: spanCount
        // The column comes from position alone, so each item is treated as taking one span.
        val column = position % spanCount

        // With edges, each column's left and right shares meet at spacingPx between neighbours; 3
        // columns at 30 px give column 0 30/10, column 1 20/20 and column 2 10/30. Without edges
        // the outer sides get 0: 0/20, 10/10 and 20/0.
        if (includeEdge) {
            out.left = spacingPx - column * spacingPx / spanCount
            out.right = (column + 1) * spacingPx / spanCount
            if (position < spanCount) out.top = spacingPx
            out.bottom = spacingPx
        } else {
            out.left = column * spacingPx / spanCount
            out.right = spacingPx - (column + 1) * spacingPx / spanCount
            if (position >= spanCount) out.top = spacingPx
        }
    }
}

/**
 * Rounds to the nearest pixel; 8.dp at density 2.75 gives 22.
 */
fun Int.dp(context: Context): Int =
    (this * context.resources.displayMetrics.density).roundToInt()
