/*
 * Lists the saved sticker packs in prefs.allStickerPacks as rows, each with a name, up to three
 * preview images, and buttons to open, add to WhatsApp, share or delete the pack. The adapter
 * holds no copy of the packs. It reads the list from prefs on each count, bind and click, and
 * keeps only a parallel list of whitelist flags. Row actions go back to the host through
 * clickListner with a code: 0 carries the detail-screen intent, 1 carries the WhatsApp enable
 * intent, and 2 follows a deletion with no intent.
 */
package com.talvalia.stickerstoreindia.adapters

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.talvalia.stickerstoreindia.Constants
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.isPermissionGranted
import com.talvalia.stickerstoreindia.prefs
import com.talvalia.stickerstoreindia.activities.SavedStickerDetailActivity
import com.talvalia.stickerstoreindia.stickerOperations.createZipFileFromStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.deleteStickerPackById
import com.squareup.picasso.Picasso
import java.io.File

/**
 * The host gets the code and an optional intent and decides how to start it, so the adapter never
 * launches these screens itself.
 */
class SavedListAdapter(val clickListner:(code:Int,intent: Intent?) -> Unit)
    : RecyclerView.Adapter<SavedListAdapter.ItemViewHolder>(){

    /**
     * Set in onCreateViewHolder, which RecyclerView calls before any bind, so the Picasso loads
     * and bind() can use it.
     */
    lateinit var context: Context
    // One flag per saved pack: whether it has been added to WhatsApp
    var whitelistFlags : ArrayList<Boolean> = ArrayList()
    /**
     * The flags are sized from the pack count only once, at construction. Packs added later have
     * no entry until the list grows.
     */
    init{
        for(i in 0 until prefs.allStickerPacks.size){
            whitelistFlags.add(false)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        context = parent.context
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.saved_list_item,
                parent,
                false
            )
        )
    }

    /**
     * Read from prefs on every call, so the count follows the stored packs.
     */
    override fun getItemCount(): Int {
        return prefs.allStickerPacks.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val pack = prefs.allStickerPacks[position]
        holder.sticker_text.text = pack.name
        // Each pack is expected to have a non-null sticker list.
        val stickers = pack.stickers!!


        // Up to three previews are shown, read from filesDir/<identifier>/<imageFileName>. A slot
        // with no sticker is loaded from no file, which cancels an earlier load into it and clears it.
        if (stickers.isNotEmpty()){
            Picasso.with(context).load(File(context.filesDir,pack.identifier + "/" + stickers[0].imageFileName)).into(holder.image1)
        } else Picasso.with(context).load(null as File?).into(holder.image1)

        if (stickers.size > 1) {
            Picasso.with(context).load(File(context.filesDir,pack.identifier + "/" + stickers[1].imageFileName)).into(holder.image2)
        } else Picasso.with(context).load(null as File?).into(holder.image2)
        if (stickers.size > 2) {
            Picasso.with(context).load(File(context.filesDir,pack.identifier + "/" + stickers[2].imageFileName)).into(holder.image3)
        } else Picasso.with(context).load(null as File?).into(holder.image3)

        // getOrElse treats positions past the end of the flag list as not whitelisted. For
        // example, a fourth pack added after the adapter was built with three shows the plain add
        // icon.
        if(whitelistFlags.getOrElse(position) { false })
            Picasso.with(context).load(R.drawable.add_done).into(holder.addToWhatsApp)
        else
            Picasso.with(context).load(R.drawable.add).into(holder.addToWhatsApp)




        // The holder gets the adapter position at bind time and uses it later to look the pack up
        // again when a button is tapped.
        holder.bind(context, position, clickListner)




    }

    /**
     * Searches the packs in order for the identifier, sets the flag of the first match and redraws
     * only that row. An identifier that matches no pack changes nothing.
     */
    fun whitelist(identifier: String, whitelisted:Boolean){
        val allStickerPacks = prefs.allStickerPacks
        for(index in 0 until allStickerPacks.size){
            if(allStickerPacks[index].identifier == identifier){
                whitelistFlags[index] = whitelisted
                notifyItemChanged(index)
                break
            }
        }

    }


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stickerLayout: LinearLayout = itemView.findViewById(R.id.stickerLayout)
        val sticker_text: TextView = itemView.findViewById(R.id.sticker_text)
        val image1: ImageView = itemView.findViewById(R.id.image1)
        val image2: ImageView = itemView.findViewById(R.id.image2)
        val image3: ImageView = itemView.findViewById(R.id.image3)
        val sharePack: ImageView = itemView.findViewById(R.id.sharePack)
        val deletePack: ImageView = itemView.findViewById(R.id.deletePac)
        val addToWhatsApp: ImageView = itemView.findViewById(R.id.addToWhatsApp)

        /**
         * Each listener reads prefs.allStickerPacks[position] when it is clicked, not when it is
         * bound, so it sees the pack stored at that index at click time.
         */
        fun bind(context: Context, position: Int, clickListner:(code: Int, intent:Intent?) -> Unit){

            // This listener does nothing, so taps outside the buttons and the sticker strip have
            // no effect.
            itemView.setOnClickListener{

            }
            stickerLayout.setOnClickListener{
                val intent = Intent(context,SavedStickerDetailActivity::class.java)
                intent.putExtra("identifier",  prefs.allStickerPacks[position].identifier)
                clickListner.invoke(0, intent)

            }

            addToWhatsApp.setOnClickListener {

                    val stickers = prefs.allStickerPacks[position].stickers!!
                    // The enable intent is built only for packs with at least three stickers. A
                    // pack with two shows the toast and sends nothing to the host.
                    if(stickers.size >= 3){
                        val intent = Intent()
                        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_ID,prefs.allStickerPacks[position].identifier)
                        // Names the content provider that serves this pack's data to the receiving
                        // app.
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_AUTHORITY, "com.talvalia.stickerstoreindia.stickercontentprovider")

                        intent.putExtra(Constants.EXTRA_STICKER_PACK_NAME, prefs.allStickerPacks[position].name)
                        clickListner.invoke(1,intent)

                    }else{
                        Toast.makeText(context, "Need 3 or more Stickers in the Sticker pack. Please add some Stickers.", Toast.LENGTH_SHORT).show()
                    }

            }

            sharePack.setOnClickListener {
                // Without the permission, the tap only asks for it, and the zip is not made during
                // this click.
                if(isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    createZipFileFromStickerPack(prefs.allStickerPacks[position], context)
                }else{
                    // The cast needs the adapter to be shown inside an Activity.
                    ActivityCompat.requestPermissions(context as Activity,  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Constants.WRITE_PERMISSION_NO_RESULT
                    )
                }

            }

            deletePack.setOnClickListener {
                val dialog = MaterialDialog(context)
                dialog.title(text = "Are you sure?")
                dialog.message(text = "Deleting this package will also remove it from your WhatsApp app.")
                // The pack is deleted first, and then code 2 tells the host to react, for example
                // by refreshing the list.
                dialog.positiveButton(text = "Confirm") {
                    dialog.dismiss()
                    deleteStickerPackById(context,  prefs.allStickerPacks[position].identifier)
                    clickListner.invoke(2,null)

                }
                dialog.negativeButton(text = "Cancel") {
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
    }

}
