/*
 * Shows a fixed set of six editing-tool icons, choosing each icon by its position, and reports a
 * tap as that same 0-based position to the callback. The caller has to read the index in the order
 * the when block assigns icons, from create_change_image at 0 through create_filter at 5, so
 * reordering the branches changes what each tap means.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R

class CreateAdapter(val clickListner : (Int) -> Unit
) :
    RecyclerView.Adapter<CreateAdapter.ItemViewHolder>() {

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.create_list_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Must match the when branches in onBindViewHolder; a position with no branch would keep
        // whatever icon its recycled holder last showed.
        return 6
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        when(position) {
            0-> holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_change_image))
            1-> holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_crop))
            2-> holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_crop_by_hand))
            3-> holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_text))
            4-> holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_emoji))
            5-> holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.create_filter))
        }
        holder.bind(position, clickListner)
    }


    class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.item_image)

        fun bind(position: Int, clickListner: (Int) -> Unit) {
            // Unlike CatListAdapter, no offset is added, so the first icon reports 0.
            itemView.setOnClickListener { clickListner(position) }
        }

    }
}
