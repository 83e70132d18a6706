/*
 * Shows one category's sticker packs as a horizontal list, with each row giving a pack's name and
 * icon. The icon is read from the local store through getBitmap when present, and otherwise
 * downloaded and stored under the same relative path. Tapping a row builds an intent for
 * MyStickerDetailActivity and passes it to the click callback instead of starting it.
 */
package com.talvalia.stickerstoreindia.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.activities.MyStickerDetailActivity
import com.talvalia.stickerstoreindia.getBitmap
import com.talvalia.stickerstoreindia.models.CategoryModel
import com.talvalia.stickerstoreindia.stickerOperations.downloadAndSetImage

class HorizontalAdapter(val categoryModel: CategoryModel, val clickListner: (Intent) -> Unit) :
    RecyclerView.Adapter<HorizontalAdapter.ItemViewHolder>() {

    /**
     * Set in onCreateViewHolder. onBindViewHolder and the click intents use it, so it is assigned
     * before any bind.
     */
    lateinit var context: Context

    var ROOT_URL = "http://cdn.example/"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        context = parent.context

        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.horizontal_list_item, parent, false)
        )

    }

    override fun getItemCount(): Int {
        return categoryModel.stickerPackModels.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        holder.text.text = categoryModel.stickerPackModels[position].name

        val iconFileName = categoryModel.stickerPackModels[position].folderName + "_icon.png"

        // For category folder "a" and pack folder "b", this gives "a/b/b_icon.png". The same
        // relative path serves as the local store key and as the URL suffix.
        val imagePath =
            categoryModel.folderName + "/" + categoryModel.stickerPackModels[position].folderName + "/" + iconFileName
        val imageUrl = ROOT_URL + imagePath

        val savedImage = getBitmap(context, imagePath)

        // Use the cached icon if present, otherwise fetch it from the server
        if (savedImage != null) {
            holder.image.setImageBitmap(savedImage)
        } else {
            downloadAndSetImage(context, imageUrl, holder.image, imagePath)
        }

        // The listener is attached again on every bind, so a recycled row always opens the pack at
        // its current position.
        holder.bind(context, position, categoryModel, clickListner)

    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val text: TextView = itemView.findViewById(R.id.item_text)

        val image: ImageView = itemView.findViewById(R.id.item_image)

        fun bind(context: Context, position: Int, categoryModel: CategoryModel, clickListner: (Intent) -> Unit) {

            itemView.setOnClickListener {

                val intent = Intent(context, MyStickerDetailActivity::class.java)

                intent.putExtra("title", categoryModel.name)
                intent.putExtra("category", categoryModel.folderName)
                intent.putExtra("stickerpack", categoryModel.stickerPackModels[position].folderName)

                // The caller decides how to start the intent.
                clickListner(intent)
            }

        }

    }

}
