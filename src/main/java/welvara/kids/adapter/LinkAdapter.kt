/*
 * Renders Cell tiles whose images come from TilePacks by type, with type 0 drawn as a faded empty
 * slot that ignores taps. Callers load data with submit, read cells with get and change a type
 * with setType. Setting selectedPos highlights one tile and rebinds every row.
 */
package welvara.kids.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import welvara.kids.R
import welvara.kids.view.TilePacks

class LinkAdapter(
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<LinkAdapter.VH>() {

    var selectedPos: Int? = null
        set(value) { field = value; notifyDataSetChanged() }

    private var data = mutableListOf<Cell>()
    /**
     * toMutableList copies the list, but the Cell objects are shared with the caller.
     */
    fun submit(newData: List<Cell>) { data = newData.toMutableList(); notifyDataSetChanged() }
    fun get(pos: Int) = data[pos]
    fun setType(pos: Int, type: Int) { data[pos].type = type; notifyItemChanged(pos) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_link_tile, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val cell = data[position]
        holder.itemView.isSelected = (selectedPos == position)
        // type 0 marks an empty (cleared) tile
        if (cell.type == 0) { holder.img.setImageDrawable(null); holder.itemView.alpha = 0.25f }
        else {
            val ids = TilePacks.resIds
            // Types from 1 upward wrap over the pack. With 5 ids, type 1 and type 6 both map to
            // index 0.
            val res = ids[(cell.type - 1) % ids.size]
            holder.img.setImageResource(res)
            holder.itemView.alpha = 1f
        }
        holder.itemView.setOnClickListener {
            // cell is the same object that setType mutates, so a tile set to 0 stops responding to
            // taps.
            if (cell.type != 0) onClick(position)
        }
    }

    override fun getItemCount() = data.size

    class VH(v: View) : RecyclerView.ViewHolder(v) { val img: ImageView = v.findViewById(R.id.img) }
}
