/*
 * Lists the font files given in fontFileNames, showing each name without its extension and drawn
 * in the font it names, which is loaded from assets/custom_fonts. Tapping a row passes the full
 * file name, extension included, to clickListner.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import org.jetbrains.anko.find

class FontAdapter(val fontFileNames: ArrayList<String>, val clickListner: (String) -> Unit) : RecyclerView.Adapter<FontAdapter.ItemViewHolder>() {

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        this.context = parent.context

        val inflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(inflater.inflate(R.layout.font_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return fontFileNames.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // The label is cut at the last dot, so Roboto.ttf shows as Roboto; a name with no dot
        // makes lastIndexOf return -1 and substring throw.
        holder.fontText.text = fontFileNames[position].substring(0, fontFileNames[position].lastIndexOf("."))
        // A new Typeface is read from assets each time a row is bound.
        val typeface = Typeface.createFromAsset(context.assets, "custom_fonts/${fontFileNames[position]}")
        holder.fontText.typeface = typeface
        holder.bind(fontFileNames[position], clickListner)

    }


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val fontText = itemView.find<TextView>(R.id.fontText)

        fun bind(fontFileName: String, clickListner: (String) -> Unit) {
            // The listener gets the full file name, not the shortened label.
            itemView.setOnClickListener { clickListner(fontFileName) }
        }
    }

}
