/*
 * Shows a fixed list of AudioItem rows, each with a background image, a foreground image and a
 * title. Each row reports a tap to onClick as the holder's adapter position, not the item, so the
 * caller looks the item up in its own list.
 */
package welvara.kids.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import welvara.kids.R
import welvara.kids.model.AudioItem

class AudioAdapter(private val items: List<AudioItem>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<AudioAdapter.AudioViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_audio, parent, false)
        return AudioViewHolder(v)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, pos: Int) = holder.bind(items[pos])
    override fun getItemCount(): Int = items.size

    inner class AudioViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val imgback: ImageView = v.findViewById(R.id.img_back)

        private val imgAudio: ImageView = v.findViewById(R.id.iv_image)
        private val txtTitle: TextView = v.findViewById(R.id.tx_name)
        fun bind(item: AudioItem) {
            imgback.setImageResource(item.backgroundResId)
            imgAudio.setImageResource(item.imageResId)
            txtTitle.text = item.title
            // The position is read when the row is tapped, not when it is bound, so it follows any
            // later moves of the row.
            itemView.setOnClickListener { onClick(adapterPosition) }
        }
    }
}
