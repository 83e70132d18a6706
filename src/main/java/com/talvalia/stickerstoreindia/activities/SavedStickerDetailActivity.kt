/*
 * Shows one saved sticker pack (its name, tray icon and a three-column grid of stickers) and lets
 * the user add it to WhatsApp, share it as a zip, delete it, or add and edit stickers through
 * CreateActivity. For each of the three pack actions the activity first sets adType and shows the
 * interstitial ad if one is loaded, so the ad's onAdClosed callback runs the action later; with no
 * loaded ad the action runs at once. A background WhiteListCheckAsyncTask feeds updateAddUI, and
 * onActivityResult updates the same add button again when WhatsApp returns. The pack is looked up
 * from the "identifier" extra in onCreate and again in onResume, so every action works on the
 * latest saved state.
 */
package com.talvalia.stickerstoreindia.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.talvalia.stickerstoreindia.Constants
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.WhatsAppCode.WhitelistCheck
import com.talvalia.stickerstoreindia.adapters.SavedGridLayoutAdapter
import com.talvalia.stickerstoreindia.getBitmapFromInternalPath
import com.talvalia.stickerstoreindia.isPermissionGranted
import com.talvalia.stickerstoreindia.saveTempBitmapToInternalAssets
import com.talvalia.stickerstoreindia.shareImageBitmap
import com.talvalia.stickerstoreindia.stickerOperations.createZipFileFromStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.deleteStickerPackById
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

class SavedStickerDetailActivity : AppCompatActivity(), RewardedVideoAdListener {

    /**
     * Loaded from the "identifier" extra and replaced on every onResume; every button handler and
     * the ad callback read it at the time they run, not when the listener was set.
     */
    lateinit var pack: StickerPack
    /**
     * Shared by all pack actions; it is loaded once in onCreate and reloaded each time an ad
     * closes.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var whiteListCheckAsyncTask: WhiteListCheckAsyncTask
    lateinit var context: Context
    // Action to run once the interstitial ad is closed: 0 add to WhatsApp, 1 share zip, 2 delete pack
    var adType =-1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_sticker_detail)
        context = this
        supportActionBar?.elevation = 0f

        // These network extras go into every ad request in this activity, so ads are asked for
        // with a "G" maximum content rating each time, including the reload in onAdClosed.
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")

        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = getString(R.string.ad_inter_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build())

        mInterstitialAd.adListener = object : AdListener(){
            override fun onAdClosed() {
                super.onAdClosed()
                // A new request is made right after closing, so a later button press can find a
                // loaded ad; until that load finishes, isLoaded is false and actions run without
                // an ad.
                mInterstitialAd.loadAd(AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build())
                // adType is read only here, after the ad closes. For example, pressing delete and
                // confirming sets it to 2, the ad shows, and closing the ad deletes the pack;
                // value 3 or -1 falls through to Unit and does nothing.
                when(adType){
                    0 -> {
                        val intent = Intent()
                        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_ID, pack.identifier)
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_AUTHORITY, "com.talvalia.stickerstoreindia.stickercontentprovider")
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_NAME, pack.name)
                        startActivityForResult(intent, Constants.CODE_ADD_PACK)
                    }
                    1 -> createZipFileFromStickerPack(pack, this@SavedStickerDetailActivity)
                    2 -> {
                        deleteStickerPackById(this@SavedStickerDetailActivity, pack.identifier)
                        finish()
                        val intent = Intent(this@SavedStickerDetailActivity, MainActivity::class.java)
                        // Clearing the task and starting MainActivity in a new one leaves no
                        // back-stack entry that could return to the detail screen of the deleted
                        // pack.
                        intent.flags = ( Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    else -> Unit
                }
            }
        }

        val identifier = intent.getStringExtra("identifier")
        // Requires an "identifier" extra naming an existing pack; if the lookup returns null, the
        // !! throws and the activity fails to start.
        pack = getStickerPackById(identifier)!!

        findViewById<TextView>(R.id.stickerTextView).text = pack.name

        // The tray image is read from filesDir/<identifier>/<trayImageFile>; the placeholder
        // drawable is shown while it loads.
        Picasso.with(context)
            .load(File(this.filesDir, pack.identifier +"/"+pack.trayImageFile))
            .placeholder(R.drawable.add_new_tray)
            .into(findViewById<ShapedImageView>(R.id.trayIconView))

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        // Grid taps pass the clicked image name to clickListner; this adapter is replaced in
        // onResume with one built from the reloaded pack.
        val adapter = SavedGridLayoutAdapter(pack) { clickListner(it) }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

       // Started only after pack is set, because the task is given pack.identifier.
       doWhiteListCheck()

        findViewById<ImageButton>(R.id.saveSticker).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                adType =0
                // With a loaded ad the action is deferred to onAdClosed, which does not repeat the
                // sticker-count check below; without one the pack must hold at least three
                // stickers, so a pack with two stickers gets the toast and no intent is sent.
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                }else {
                    if (pack.stickers!!.size < 3) {
                        Toast.makeText(
                            context,
                            "Need 3 or more Stickers in the Sticker pack. Please add some Stickers.",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Asks WhatsApp to add the pack through this app's content provider
                        // authority; the result comes back to onActivityResult under
                        // Constants.CODE_ADD_PACK.
                        val intent = Intent()
                        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_ID, pack.identifier)
                        intent.putExtra(
                            Constants.EXTRA_STICKER_PACK_AUTHORITY,
                            "com.talvalia.stickerstoreindia.stickercontentprovider"
                        )
                        intent.putExtra(Constants.EXTRA_STICKER_PACK_NAME, pack.name)
                        startActivityForResult(intent, Constants.CODE_ADD_PACK)
                    }
                }
            }
        })

        findViewById<ImageButton>(R.id.sharePack).setOnClickListener {

            // Sharing is tried only once write-storage permission is held; otherwise the
            // permission is requested, and onRequestPermissionsResult builds the zip directly
            // without showing an ad.
            if(isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                adType=1
                if(mInterstitialAd.isLoaded){
                    mInterstitialAd.show()
                }else{
                    createZipFileFromStickerPack(pack, this)
                }
            }else{
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.WRITE_PERMISSION_REQ_CODE)
            }

        }
        findViewById<ImageButton>(R.id.deletePack).setOnClickListener(View.OnClickListener {

            // Deletion happens only after the user confirms; Cancel just closes the dialog and
            // leaves adType unchanged.
            MaterialDialog(this).show {
                title(text = "Are you sure?")
                message(text = "Deleting this package will also remove it from your WhatsApp app.")
                positiveButton(text = "Confirm"){
                    dismiss()
                    adType = 2
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    }else {
                        deleteStickerPackById(this@SavedStickerDetailActivity, pack.identifier)
                        finish()
                        val intent = Intent(this@SavedStickerDetailActivity, MainActivity::class.java)
                        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }
                negativeButton(text = "Cancel"){
                    dismiss()
                }
            }
        })
    }

    private fun clickListner(imageName: String) {
        // Value 3 makes the ad's close callback do nothing, and the ad is not waited for: the
        // dialogs below open in the same call whether or not the ad is shown.
        adType = 3
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
        // A click on the entry named Constants.ADD_NEW_IMAGE offers two ways to add a sticker; any
        // other name is treated as an existing image file to preview.
        if (imageName == Constants.ADD_NEW_IMAGE) {
            val items = listOf("Select Picture From Gallery", "Create Sticker from Scratch")
            val dialog = MaterialDialog(context)
            dialog.show {
                title(text = "Choose Type")
                listItems(items = items){ dialog, which, _ ->
                    dismiss()
                    when (which) {
                        0 -> {
                            val intent = Intent()
                            intent.type = "image/*"
                            intent.action = Intent.ACTION_PICK
                            // The picked image returns to onActivityResult with
                            // Constants.REQ_CREATE_IMAGE_PICK, where it is saved as custom.png
                            // before CreateActivity starts.
                            startActivityForResult(
                                Intent.createChooser(
                                    intent,
                                    "Select Picture"
                                ), Constants.REQ_CREATE_IMAGE_PICK
                            )
                        }
                        1 -> {
                            val f = File(
                                this@SavedStickerDetailActivity.filesDir,
                                "temp_files/custom.png"
                            )
                            // The scratch path removes any leftover temp_files/custom.png before
                            // starting CreateActivity, while the gallery path writes a fresh
                            // custom.png first, so the two paths start from different files.
                            if (f.exists()) {
                                f.delete()
                            }
                            val intent = Intent(this.context, CreateActivity::class.java)
                            intent.putExtra("identifier", pack.identifier)
                            startActivity(intent)
                        }
                    }
                }
            }
        } else {
            // The bitmap may be null if the file can't be read; the preview then shows no image,
            // and Share would throw at the !!.
            val bitmap = getBitmapFromInternalPath(context, imageName)
                val dialog = MaterialDialog(context)
                dialog.show {
                    title(text = "Sticker")
                    message(text = "Edit & Share sticker")
                    customView(R.layout.share_image, scrollable = true)
                    positiveButton(text = "Share"){
                        dismiss()
                        shareImageBitmap(this@SavedStickerDetailActivity.context, bitmap!!)
                    }
                    negativeButton(text = "Cancel"){
                        dismiss()
                    }
                    // The custom view exists once customView has been set, so the preview image
                    // and edit button are filled in here inside the show block.
                    getCustomView().findViewById<ImageView>(R.id.shareImage).setImageBitmap(bitmap)
                    getCustomView().findViewById<Button>(R.id.editSticker).apply {
                        visibility = View.VISIBLE
                        setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                dismiss()
                                val intent = Intent(this@SavedStickerDetailActivity.context, CreateActivity::class.java)
                                intent.putExtra("identifier", pack.identifier)
                                // Passing the file name as well as the pack id tells
                                // CreateActivity which sticker to edit; the add-from-scratch path
                                // passes only the id.
                                intent.putExtra("extra_file_name", imageName)
                                startActivity(intent)
                            }
                        })
                    }
                }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode==Constants.WRITE_PERMISSION_REQ_CODE){
            // An interrupted permission request gives an empty grantResults, so the size check
            // comes before reading index 0.
            if(grantResults.isNotEmpty() && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                createZipFileFromStickerPack(pack, this)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun doWhiteListCheck() {
        whiteListCheckAsyncTask = WhiteListCheckAsyncTask(this)
        whiteListCheckAsyncTask.execute(pack.identifier)
    }

    /**
     * Runs WhitelistCheck.isWhitelisted off the main thread in doInBackground; onPostExecute then
     * runs on the UI thread and passes the result to updateAddUI.
     */
    class WhiteListCheckAsyncTask(
        detailActivity: SavedStickerDetailActivity
    ) :
        AsyncTask<String, Void, Boolean>() {
        private val activity: SavedStickerDetailActivity = detailActivity
        override fun doInBackground(vararg sId: String): Boolean? {
            return WhitelistCheck.isWhitelisted(activity, sId[0])
        }

        override fun onPostExecute(isWhitelisted: Boolean?) {
            // A null result makes the !! throw here on the UI thread.
            activity.updateAddUI(isWhitelisted!!)
        }
    }

    /**
     * A true result shows the "added" drawable and disables the add button; false restores add_btn
     * and enables it, so the button can't resend a pack already reported as present.
     */
    private fun updateAddUI(whitelisted: Boolean) {
        Log.d("check", "$whitelisted whitelisted")
        if (whitelisted) {
            findViewById<ImageButton>(R.id.saveSticker).apply {
                isEnabled = false
            }
            findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.added))
        } else {
            findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.add_btn)
            )
            findViewById<ImageButton>(R.id.saveSticker).apply {
                isEnabled = true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_CANCELED means WhatsApp did not add the pack, so the add button is enabled
        // again. Any other code marks the pack as added.
        if (requestCode == Constants.CODE_ADD_PACK) {
            // Both RESULT_CANCELED branches give the same button state; this one also logs the
            // "validation_error" extra when WhatsApp returns one.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                findViewById<ImageButton>(R.id.saveSticker).apply {
                    isEnabled = true
                }
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.add_btn)
                )
                val errorMessage: String? = data.getStringExtra("validation_error")
                if (errorMessage != null) {
                    Log.e("check", "Validation failed:$errorMessage")
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                findViewById<ImageButton>(R.id.saveSticker).apply {
                    isEnabled = true
                }
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.add_btn)
                )
            } else {
                findViewById<ImageButton>(R.id.saveSticker).apply {
                    isEnabled = false
                }
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.added))

            }
        }
        // A null data intent, such as a dismissed chooser, does nothing; if decoding or saving
        // throws IOException the trace is printed and CreateActivity is not started.
        if (requestCode == Constants.REQ_CREATE_IMAGE_PICK) {
            if (data != null) {
                val uri = data.data
                try {
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(this@SavedStickerDetailActivity.contentResolver, uri)
                    saveTempBitmapToInternalAssets(
                        this@SavedStickerDetailActivity,
                        bitmap,
                        "custom.png"
                    )
                    val intent = Intent(this.context, CreateActivity::class.java)
                    intent.putExtra("identifier", pack.identifier)
                    startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * These rewarded-video callbacks have empty bodies, so rewarded-ad events cause no action in
     * this activity.
     */
    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    override fun onRewardedVideoAdClosed() {

    }

    override fun onRewarded(reward: RewardItem?) {

    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }

    /**
     * onResume also runs right after onCreate, so on first start the pack and grid are built
     * twice; on returning from CreateActivity this rebuild is what shows the added or edited
     * stickers and any new tray image.
     */
    override fun onResume() {
        super.onResume()
        val identifier = intent.getStringExtra("identifier")
        pack = getStickerPackById(identifier)!!

        val adapter = SavedGridLayoutAdapter(pack) { clickListner(it) }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        Picasso.with(this)
            .load(File(this.filesDir, pack.identifier + "/"+pack.trayImageFile))
            .placeholder(R.drawable.add_new_tray)
            .into(findViewById<ShapedImageView>(R.id.trayIconView))
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // post queues the invalidate until after the current layout pass, so the grid redraws
            // once the new adapter has been laid out.
            post { invalidate() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
