/*
 * Edits one sticker image for the pack named by the "identifier" extra and saves it into that
 * pack. The working image lives both in the bitmap field and in a temp "custom.png": onCreate
 * seeds it from an existing sticker file, an earlier temp file or a blank canvas, and the image
 * picker overwrites it. The horizontal tool list swaps the preview for one editing fragment at a
 * time, and every fragment's done callback goes through standardDoneFlow, which closes the
 * fragment and reloads the preview from disk. The done button reads the temp image on a worker
 * thread, pads it to a square, adds a white stroke, writes WebP, updates the pack and navigates
 * back.
 */
package com.talvalia.stickerstoreindia.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvalia.stickerstoreindia.Constants
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.getBitmapFromInternalPath
import com.talvalia.stickerstoreindia.getTempBitmapFromInternalAssets
import com.talvalia.stickerstoreindia.saveTempBitmapToInternalAssets
import com.talvalia.stickerstoreindia.WhatsAppCode.Sticker
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.adapters.CreateAdapter
import com.talvalia.stickerstoreindia.fragments.AddEmojiFragment
import com.talvalia.stickerstoreindia.fragments.AddTextFragment
import com.talvalia.stickerstoreindia.fragments.CropByFinger
import com.talvalia.stickerstoreindia.fragments.CropFragment
import com.talvalia.stickerstoreindia.fragments.FilterFragment
import com.talvalia.stickerstoreindia.stickerOperations.addWhiteStrokeToBitmap
import com.talvalia.stickerstoreindia.stickerOperations.convertBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.convertTrayBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById
import com.talvalia.stickerstoreindia.stickerOperations.updateStickerPack

import dmax.dialog.SpotsDialog

import kotlinx.android.synthetic.main.activity_create.*

import java.io.File
import java.io.IOException

import kotlin.concurrent.thread

class CreateActivity : AppCompatActivity(), CropFragment.OnCropInteractionListener,
    FilterFragment.OnFilterInteractionListener , AddTextFragment.OnAddTextInteractionListener ,
    AddEmojiFragment.OnAddEmojiInteractionListener , CropByFinger.OnCropByFingerInteractionListener {
    lateinit var context: Context
    lateinit var pack : StickerPack
    lateinit var dialog : AlertDialog
    /**
     * In-memory working image; the save step reloads it from the temp "custom.png", so only edits
     * written to that file reach the saved sticker.
     */
    var bitmap  : Bitmap? = null
    lateinit var identifier : String
    /**
     * Set only when an existing file name was passed in; the save then rewrites that file and adds
     * no new Sticker entry.
     */
    var isUpdate = false
    /**
     * Tracks the open tool fragment so removeFragment knows what to take out of bitmapFrame.
     */
    var currentFragment : Fragment? = null

    /**
     * Output file name, always ending in ".png" once onCreate has run.
     */
    var extra_file_name : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create)
        this.context = this@CreateActivity
        // Both the extra and a matching pack are required; if either is missing, the !! throws and
        // the activity fails to start.
        identifier = intent.getStringExtra("identifier")!!
        pack = getStickerPackById(identifier)!!
        extra_file_name  = intent.getStringExtra("extra_file_name")
        // New stickers get a seconds-based name, e.g. 5000 ms gives "custom_5.png".
        if(extra_file_name == null) extra_file_name = "custom_" + System.currentTimeMillis() / 1000 + ".png"
        else{
            val file = File(filesDir,extra_file_name!!)
            bitmap = getBitmapFromInternalPath(context,extra_file_name!!)
            // Copies the existing sticker into the temp file so the tools and the save start from
            // it.
            saveTempBitmapToInternalAssets(context,bitmap,"custom.png")
            // Keeps the base name but forces ".png", e.g. "sticker_3.webp" becomes
            // "sticker_3.png".
            extra_file_name = file.nameWithoutExtension + ".png"
            isUpdate = true
        }
        // Fallback order: existing sticker, then a leftover temp image, then a blank canvas.
        if(bitmap  == null){
            bitmap = getTempBitmapFromInternalAssets(context,"custom.png")
        }
        if(bitmap == null){
            // Blank transparent 512x512 start, saved at once so the temp file exists for the
            // tools.
            bitmap = Bitmap.createBitmap(512,512,Bitmap.Config.ARGB_8888)
            saveTempBitmapToInternalAssets(context,bitmap,"custom.png")
        }
        bitmapImage.setImageBitmap(bitmap)

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val adapter = CreateAdapter { position ->
            clickListner(position)
        }
        recyclerView.adapter = adapter

        finalDone.setOnClickListener {
            dialog = SpotsDialog.Builder().setContext(context)
                .setMessage("Saving your Sticker").setCancelable(false).build()
            dialog.show()
            thread(start = true) {
                // The cast relies on the pack's list being an ArrayList; the new sticker is added
                // to that same list.
                val list = pack.stickers as ArrayList<Sticker>
                // Rereads the temp file so the last tool's output is what gets saved.
                bitmap = getTempBitmapFromInternalAssets(this,"custom.png")
                // Center the image on a square transparent canvas
                val size = if(bitmap!!.width > bitmap!!.height){bitmap!!.width}else{bitmap!!.height}
                // Square side is the longer edge, e.g. 400x300 gives size 400.
                val squareBitmap = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888)
                val canvas = Canvas(squareBitmap)
                // Integer halving before toFloat: for 400x300, left is 0 and top is 50; an odd gap
                // such as 99 rounds down to 49.
                val left = ((size -  bitmap!!.width) / 2).toFloat()
                val top = ((size - bitmap!!.height)  / 2).toFloat()
                canvas.drawBitmap(bitmap,left,top,null)
                val finalBitmap = addWhiteStrokeToBitmap(squareBitmap)
                val path = convertBitmapToWebP(this@CreateActivity,finalBitmap,identifier,extra_file_name!!)
                // For an update, convertBitmapToWebP has already rewritten the same file name, so
                // the list stays as it is.
                if(!isUpdate) {
                    list.add(Sticker(path, ArrayList()))
                    pack.stickers  = list
                }
                // A pack with no tray image gets one made from this sticker; later stickers leave
                // it unchanged.
                if(pack.trayImageFile.isEmpty()) {
                    val tray = convertTrayBitmapToWebP(this@CreateActivity,finalBitmap,identifier,"custom_tray.png")
                    pack.trayImageFile = tray
                }
                updateStickerPack(pack)
                // The dialog and navigation must run on the UI thread, not the worker thread.
                runOnUiThread {
                    dialog.dismiss()
                    onBackPressed()
                }
            }
        }

        backHeader.setOnClickListener {
            onBackPressed()
        }
    }

    private fun clickListner(position: Int) {
        Log.d("check","$position clicked")
        // Positions follow the adapter's item order; any value outside 0 to 5 does nothing.
        when(position){
            0 ->{
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_PICK
                startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                    Constants.REQ_CREATE_IMAGE_PICK)

            }
            1 ->{
                // Each tool opens only when an image is loaded, and it hides the preview and list
                // while it fills bitmapFrame.
                if(bitmap != null){
                    bitmapImage.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    val cropFragment = CropFragment()
                    currentFragment = cropFragment
                    openFragment(cropFragment)
                }
            }
            2 ->{
                if(bitmap != null){
                    bitmapImage.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    val cropByFinger = CropByFinger()
                    currentFragment = cropByFinger
                    openFragment(cropByFinger)
                }
            }
            3 ->{
                if(bitmap != null){
                    bitmapImage.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    val addText = AddTextFragment()
                    currentFragment = addText
                    openFragment(addText)
                }
            }
            4 -> if(bitmap != null){
                bitmapImage.visibility = View.GONE
                recyclerView.visibility = View.GONE
                val addEmoji = AddEmojiFragment()
                currentFragment = addEmoji
                openFragment(addEmoji)
            }
            5 ->{
                if(bitmap != null){
                    bitmapImage.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    val filter = FilterFragment()
                    currentFragment = filter
                    openFragment(filter)
                }
            }
        }
    }

    /**
     * Replaces whatever is in bitmapFrame, so only one tool is shown at a time, and records
     * nothing on the back stack.
     */
    private fun openFragment(fragment: Fragment){
        val trans = supportFragmentManager.beginTransaction()
        trans.replace(R.id.bitmapFrame,fragment)
        trans.disallowAddToBackStack()
        trans.commit()
    }

    private fun removeFragment() {
        val trans = supportFragmentManager.beginTransaction()
        // Does nothing when no tool is open.
        if(currentFragment != null){
            trans.remove(currentFragment!!)
            trans.commit()
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            currentFragment = null
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            Constants.REQ_CREATE_IMAGE_PICK ->{
                // A null result, such as a cancelled pick, leaves the current image untouched.
                if(data != null){
                    val selectedImage: Uri? = data.data
                    try {
                        // If decoding throws IOException, the bitmap, temp file and preview keep
                        // their previous values.
                        bitmap =   MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImage)
                        saveTempBitmapToInternalAssets(this,bitmap,"custom.png")
                        bitmapImage.setImageBitmap(bitmap)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * All five tool callbacks use the same close-and-refresh flow.
     */
    override fun onCropDoneClicked() {
        standardDoneFlow()
    }

    override fun onFilterDoneClicked() {
        standardDoneFlow()
    }

    override fun onAddTextDoneClicked() {
        standardDoneFlow()
    }

    override fun onAddEmojiDoneClicked() {
        standardDoneFlow()
    }

    override fun onCropByFingerDoneClicked() {
        standardDoneFlow()
    }


    private fun standardDoneFlow(){
        bitmapImage.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
        removeFragment()
        // The preview is rebuilt from temp_files/custom.png under filesDir, not from the bitmap
        // field.
        val bitmapUri = Uri.fromFile(File(filesDir, "temp_files/custom.png"))
        // ImageView skips reloading when given the URI it already shows, so clearing it first
        // forces the edited file to be read again.
        bitmapImage.setImageURI(null)
        bitmapImage.setImageURI(bitmapUri)
    }

}
