/*
 * Lists color swatches and keeps at most one marked as selected, drawn larger than the rest.
 * Selection lives in selectedIndex. A tap updates it, rebinds the old and new rows so that their
 * sizes swap, and then hands the tapped color to onColorSelected.
 */
package welvara.kids.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import welvara.kids.R

class ColorAdapter(
    private val colors: List<Int>, private val onColorSelected: (Int) -> Unit) : RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {
    /**
     * -1 means nothing is selected, and no position equals it, so every swatch starts at the small
     * size.
     */
    private var selectedIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_color, parent, false)
        return ColorViewHolder(v)
    }
    override fun onBindViewHolder(holder: ColorViewHolder, pos: Int) = holder.bind(colors[pos], pos == selectedIndex)
    override fun getItemCount(): Int = colors.size

    inner class ColorViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val colorView: View = v.findViewById(R.id.colorView)

        fun bind(color: Int, isSelected: Boolean) {
            // The cast requires colorView's parent in item_color to be a FrameLayout. The same
            // params object is edited and then assigned back so the new size is applied.
            val lp = colorView.layoutParams as FrameLayout.LayoutParams

            // The selected swatch is drawn larger (56dp vs 40dp)
            if (isSelected) {
                // dp is turned into pixels by the screen density, e.g. at density 2.0, 56dp gives
                // 112px and 40dp gives 80px.
                lp.width = (56 * itemView.resources.displayMetrics.density).toInt()
                lp.height = (56 * itemView.resources.displayMetrics.density).toInt()
            } else {
                lp.width = (40 * itemView.resources.displayMetrics.density).toInt()
                lp.height = (40 * itemView.resources.displayMetrics.density).toInt()
            }
            colorView.layoutParams = lp
            val base: Drawable? = ContextCompat.getDrawable(itemView.context, R.drawable.card_background)
            // mutate() gives this swatch its own drawable state, so tinting it leaves other users
            // of card_background uncolored.
            val bg = base?.mutate()
            bg?.setTint(color)
            colorView.background = bg

            itemView.setOnClickListener {
                val prev = selectedIndex
                selectedIndex = adapterPosition
                notifyItemChanged(prev)
                notifyItemChanged(selectedIndex)
                onColorSelected(color)
            }
        }
    }
}
