/*
 * Shows a fixed list of Category rows, each with an icon and a title. A tap hands onClick both the
 * bound Category and the row's root view, so the caller needs no index lookup.
 */
package welvara.kids.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import welvara.kids.R
import welvara.kids.model.Category

class CategoryAdapter(
    private val categories: List<Category>,
    private val onClick: (Category, View) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(v)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, pos: Int) {
        holder.bind(categories[pos])
    }

    override fun getItemCount(): Int = categories.size

    inner class CategoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val img: ImageView = v.findViewById(R.id.imgCategory)
        private val txt: TextView = v.findViewById(R.id.txtCategoryTitle)
        fun bind(item: Category) {
            img.setImageResource(item.iconResId)
            txt.text = item.title
            // The item is captured at bind time, so a recycled row reports whichever Category it
            // was last bound to.
            itemView.setOnClickListener { onClick(item, itemView) }
        }
    }
}
