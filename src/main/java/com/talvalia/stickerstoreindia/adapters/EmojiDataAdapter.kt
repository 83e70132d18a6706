/*
 * Shows the emoji images of one numbered category from the app's assets, with the row count taken
 * from a per-category constant. Asset files are numbered from 1 while adapter positions start at
 * 0, so both the image load and the click use position plus one. The context captured in
 * onCreateViewHolder is what Picasso loads with during binding.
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
import org.jetbrains.anko.find

class EmojiDataAdapter(val category: Int, val clickListner: (Int, Int) -> Unit) :

    RecyclerView.Adapter<EmojiDataAdapter.ItemViewHolder>() {

    lateinit var context: Context


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        this.context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return ItemViewHolder(inflater.inflate(R.layout.emoji_list_item, parent, false))
    }

    override fun getItemCount(): Int {

        // Category numbers other than 1 to 4 use the category 1 count, but their images are still
        // loaded from their own folder.
        return when(category){
            1 -> Constants.TOTAL_EMOJI_1_IMAGES
            2 -> Constants.TOTAL_EMOJI_2_IMAGES
            3 -> Constants.TOTAL_EMOJI_3_IMAGES
            4 -> Constants.TOTAL_EMOJI_4_IMAGES
            else -> Constants.TOTAL_EMOJI_1_IMAGES
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // For category 2, position 0 loads category/2/1.png.
        val img = "file:///android_asset/category/$category/${position+1}.png"
        Picasso.with(context).load(img).into(holder.emojiImage)

        holder.bind(category, position, clickListner)
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val emojiImage = itemView.find<ImageView>(R.id.emojiImage)

        fun bind(category: Int, position: Int, clickListner: (Int, Int) -> Unit) {
            // The listener gets the category and the 1-based index that matches the asset file
            // name.
            itemView.setOnClickListener { clickListner(category, position + 1) }
        }
    }
}
