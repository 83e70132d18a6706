/*
 * Fills a list with one thumbnail per category, taking the item count from
 * Constants.TOTAL_EMOJI_CATEGORY and loading each thumbnail from the app's assets through Picasso.
 * A tap reports the category's 1-based number to the callback given at construction.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.Constants
import com.talvalia.stickerstoreindia.R
import com.squareup.picasso.Picasso

class CatListAdapter(val clickListner : (Int) -> Unit
) :
    RecyclerView.Adapter<CatListAdapter.ItemViewHolder>() {

    /**
     * Set in onCreateViewHolder, which runs before any bind of that holder, so onBindViewHolder
     * can rely on it for Picasso.
     */
    lateinit var context : Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.color_list_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return Constants.TOTAL_EMOJI_CATEGORY
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // Category asset folders are numbered from 1
        Picasso.with(context).load("file:///android_asset/category/"+ (position+1) +"/1.png").into(holder.colorImage)
        holder.bind(position,clickListner)
    }

    class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorImage: ImageView = itemView.findViewById(R.id.colorImage)

        fun bind(position: Int, clickListner: (Int) -> Unit) {
            // Adds one to the adapter position so the callback gets the same number as the asset
            // folder, e.g. position 0 loads category/1/1.png and reports 1.
            itemView.setOnClickListener { clickListner(position+1 )}
        }

    }
}
