/*
 * Shows one grid cell per name in imageFiles, using the bitmap getBitmap returns for the local
 * path and otherwise loading the picture from ROOT_URL with Picasso. Every cell, whichever way its
 * image was loaded, reports the same local path to clickListner when tapped.
 */
package com.talvalia.stickerstoreindia.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.activities.MyStickerDetailActivity
import com.talvalia.stickerstoreindia.getBitmap
import com.squareup.picasso.Picasso

class CustomGridLayoutAdapter (
val activity: MyStickerDetailActivity,
val category: String,
val stickerFolder: String,
val imageFiles: ArrayList<String>,
val clickListner: (String) -> Unit
) : RecyclerView.Adapter<CustomGridLayoutAdapter.ViewHolder>()  {

    var ROOT_URL = "https://stickerhost.example/stickers/"


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.my_detail_item, parent, false))
    }

    override fun getItemCount(): Int {
        return imageFiles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The local path and the remote URL differ only by an extra images segment; for category
        // a, folder b and file c.png, path is a/b/c.png and url is a/b/images/c.png.
        val path = category+"/"+stickerFolder+"/"+ imageFiles[position]
        val url = category+"/"+stickerFolder+"/images"+"/"+ imageFiles[position]
        val bitmap = getBitmap(activity, path)

        // A null result from getBitmap means no local image, so the cell falls back to the network
        // copy.
        if (bitmap!=null){
            holder.image.setImageBitmap(bitmap)
        }   else {
            val fullUrl = ROOT_URL+url
            // The placeholder drawable shows until Picasso finishes loading.
            Picasso.with(activity.context).load(fullUrl).placeholder(R.drawable.place_holder).into(holder.image)

        }


        // The click passes the local path, not fullUrl.
        holder.bind(path, clickListner)

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var image: ImageView = itemView.findViewById(R.id.image)

        fun bind(path:String, clickListner: (String) -> Unit){
            itemView.setOnClickListener { clickListner(path) }
        }
    }
}
