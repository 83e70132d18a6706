/*
 * Shows the stickers of a saved pack as a grid, loading each image from the pack's folder under
 * the app's files directory. While the pack has fewer than 30 stickers, an extra "add new" tile
 * follows the last sticker. A tap passes the sticker's path relative to filesDir to the callback,
 * or passes Constants.ADD_NEW_IMAGE for the add tile.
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
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.squareup.picasso.Picasso
import java.io.File

class SavedGridLayoutAdapter(val pack: StickerPack, val clickListner: (String) -> Unit) :
    RecyclerView.Adapter<SavedGridLayoutAdapter.ViewHolder>() {

    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        context = parent.context

        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.my_detail_item, parent, false)
        )

    }

    override fun getItemCount(): Int {
        // An extra "add new" tile is shown while the pack has fewer than 30 stickers
        return if (pack.stickers!!.size < 30) {
            pack.stickers!!.size + 1
        } else {
            pack.stickers!!.size
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // This position is reached only when getItemCount added the extra tile.
        if (position == pack.stickers!!.size) {

            //bind new item

            Picasso.with(context).load(R.drawable.add_new_sticker).into(holder.image)

            holder.bind(Constants.ADD_NEW_IMAGE, clickListner)


        } else {

            val path = context.filesDir

            val file = File(path, pack.identifier + "/" + pack.stickers!![position].imageFileName)

            // skipMemoryCache makes Picasso read the file itself rather than reuse a bitmap cached
            // in memory for the same file.
            Picasso.with(context).load(file).skipMemoryCache().into(holder.image)

            // This is the same "identifier/imageFileName" path used to build the File above.
            holder.bind(pack.identifier + "/" + pack.stickers!![position].imageFileName, clickListner)

        }


    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var image: ImageView = itemView.findViewById(R.id.image)

        fun bind(path: String, clickListner: (String) -> Unit) {

            itemView.setOnClickListener {

                clickListner(path)

            }

        }

    }

}
