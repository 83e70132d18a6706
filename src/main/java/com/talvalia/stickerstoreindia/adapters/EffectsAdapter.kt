/*
 * Lists a fixed set of effect thumbnails from the app's assets, each named by its row position,
 * and reports the tapped zero-based position to clickListner. The context is taken from the parent
 * in onCreateViewHolder and used later by onBindViewHolder.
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
import org.jetbrains.anko.find

class EffectsAdapter(val clickListner: (Int) -> Unit) : RecyclerView.Adapter<EffectsAdapter.ItemViewHolder>() {

    /**
     * Set in onCreateViewHolder; RecyclerView creates a holder before binding it, so this is set
     * before any bind reads it.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        this.context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(inflater.inflate(R.layout.effects_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // Position 0 loads effects/0.png, so the assets need files 0.png through 23.png.
        val img = "file:///android_asset/effects/${position}.png"
        Picasso.with(context).load(img).into(holder.effectImage)
        holder.bind(position, clickListner)
    }

    override fun getItemCount(): Int {
        // The count is fixed in code and must match the number of effect files in assets.
        return 24
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val effectImage = itemView.find<ImageView>(R.id.effectImage)

        fun bind(position: Int, clickListner: (Int) -> Unit) {
            itemView.setOnClickListener { clickListner(position) }
        }

    }
}
