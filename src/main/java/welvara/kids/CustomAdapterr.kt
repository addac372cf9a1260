package welvara.kids

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CustomAdapterr(val rows: ArrayList<data>) :
    RecyclerView.Adapter<CustomAdapterr.ViewHolder>() {

    /**
     * row is set by onBindViewHolder after bindData, and the click listener reads it at click
     * time, so a recycled holder sends the id of the row it currently shows.
     */
    class ViewHolder(itemView: View, var row: data? = null) :
        RecyclerView.ViewHolder(itemView) {

        init {
            // Registered once per holder in init rather than on every bind; the "id" extra becomes
            // the clip index in MainActivity2.
            itemView.setOnClickListener {
                val intent=Intent(itemView.context,MainActivity2::class.java)
                intent.putExtra("id",this.row?.id)
itemView.context.startActivity(intent)
            }
        }


        fun bindData(item: data) {
            val txName: TextView = itemView.findViewById(R.id.tx_name)
            val txAge: TextView = itemView.findViewById(R.id.tx_age)
            val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
            txName.text = item.name
            // The second text view shows the item's id, not an age.
            txAge.text = item.id.toString()
            ivImage.setImageResource(item.image)

            val scaleIn =
                ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleIn.setDuration(500)
             scaleIn.interpolator = OvershootInterpolator()
            itemView.startAnimation(scaleIn)
            // Only the horizontal pulse is started; the vertical animator is created but never run
            Handler().postDelayed({

                val scaleX = ObjectAnimator.ofFloat(itemView, "scaleX", 1.0f, 0.95f, 1.25f, 0.94f, 1F)
                val scaleY = ObjectAnimator.ofFloat(itemView, "scaleY", 1.0f, 1.25f, 0.95f, 1.15f, 1F)
                scaleX.duration = 4000
                scaleX.repeatCount = ObjectAnimator.INFINITE
                // The endless pulse of a row bound again replaces the one already on its view.
                scaleX.setAutoCancel(true)
                scaleX.start()
            }, 1000)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(rows[position])
        holder.row = rows[position]

    }

    override fun getItemCount(): Int {
        return rows.size
    }
}
