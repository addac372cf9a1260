/*
 * Shows drawable resource IDs as image tiles and reports taps by position. The onClick callback
 * receives the row's adapter position, so the caller indexes its own list to find the chosen
 * image.
 */
package welvara.kids.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import welvara.kids.R

class DrawingAdapter(private val imageResIds: List<Int>,
                     private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<DrawingAdapter.DrawingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawingViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_drawing, parent, false)
        return DrawingViewHolder(v)
    }

    override fun onBindViewHolder(holder: DrawingViewHolder, position: Int) {
        holder.bind(imageResIds[position])
    }

    override fun getItemCount(): Int = imageResIds.size

    inner class DrawingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val img: ImageView = v.findViewById(R.id.imgDrawing)
        fun bind(resId: Int) {
            img.setImageResource(resId)
            // The position is read at tap time, so it stays correct after the rows shift.
            itemView.setOnClickListener { onClick(adapterPosition) }
        }
    }
}
