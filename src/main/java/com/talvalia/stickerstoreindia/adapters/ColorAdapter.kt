/*
 * Shows a swatch for each color string in colorCodes, reusing the category list's item layout.
 * Each swatch is the item image tinted with the parsed color over a white stroke background, and a
 * tap hands the original string back to the callback.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import java.util.ArrayList

class ColorAdapter(val colorCodes: ArrayList<String>
, val clickListner: (String) -> Unit ) :
    RecyclerView.Adapter<ColorAdapter.ItemViewHolder>() {

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.color_list_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return colorCodes.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // Color.parseColor throws IllegalArgumentException on a string it cannot read, such as
        // FF0000 without its leading #, so every entry must be a valid color.
        holder.colorImage.setColorFilter(Color.parseColor(colorCodes[position]))
        holder.colorImage.background = ContextCompat.getDrawable(context, R.drawable.white_stroke)
        holder.bind(colorCodes[position],clickListner)
    }

    class ItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorImage: ImageView = itemView.findViewById(R.id.colorImage)


        fun bind(colorCode: String, clickListner: (String) -> Unit) {
            // The string itself, not the position, goes back, so the caller gets e.g. "#FF0000"
            // exactly as stored in colorCodes.
            itemView.setOnClickListener { clickListner(colorCode) }
        }

    }
}
