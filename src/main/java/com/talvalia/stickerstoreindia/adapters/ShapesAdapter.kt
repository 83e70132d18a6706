/*
 * Shows 21 shape images from the app's assets in a RecyclerView and passes the tapped item's
 * position to the caller. onCreateViewHolder stores the Context that onBindViewHolder hands to
 * Picasso, so binding relies on a holder having been created first.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.talvalia.stickerstoreindia.R
import com.squareup.picasso.Picasso

class ShapesAdapter(val clickListner: (Int) -> Unit) : RecyclerView.Adapter<ShapesAdapter.ItemViewHolder>() {

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        context = parent.context
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.shapes_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The position doubles as the file name, so assets 0.png through 20.png are expected.
        Picasso.with(context).load("file:///android_asset/line_shapes/" + position  + ".png").into(holder.shapeImage)
        holder.bind(position, clickListner)
    }

    /**
     * This fixed count sets the highest file number loaded in onBindViewHolder.
     */
    override fun getItemCount(): Int = 21

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val shapeImage: ImageView = itemView.findViewById(R.id.shapeImage)

        fun bind(position: Int, clickListner: (Int) -> Unit) {
            itemView.setOnClickListener { clickListner(position) }
        }

    }

}
