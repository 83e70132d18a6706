/*
 * Shows one remote sticker pack, downloads its images into internal storage, and lets the user
 * register the pack with an external app, share it as a zip, delete it, or share one sticker.
 * Startup is a chain: onCreate builds the pack's JSON path, getStickerJSON fetches and parses it,
 * doWhiteListCheck runs WhiteListCheckAsyncTask, and updateAddUI either marks the pack ready or
 * starts DownloadImage. The save button runs SaveTask, which builds and stores the pack as WebP
 * files and then asks the external app to enable it. The add, share and delete actions first show
 * an interstitial when one is loaded, and record the pending action in adType so onAdClosed can
 * finish it. isDownloaded gates every action that reads the pack fields parsed from the JSON.
 */
package com.talvalia.stickerstoreindia.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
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
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.talvalia.stickerstoreindia.Constants
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.CustomGridLayoutAdapter
import com.talvalia.stickerstoreindia.WhatsAppCode.Sticker
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.WhatsAppCode.WhitelistCheck
import com.talvalia.stickerstoreindia.getBitmap
import com.talvalia.stickerstoreindia.isInAssets
import com.talvalia.stickerstoreindia.isInInternalAssets
import com.talvalia.stickerstoreindia.isPermissionGranted
import com.talvalia.stickerstoreindia.saveBitmapToInternalAssets
import com.talvalia.stickerstoreindia.shareImageBitmap
import com.talvalia.stickerstoreindia.stickerOperations.addStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.convertBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.convertTrayBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.createZipFileFromStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.deleteStickerPackById
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById

import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class MyStickerDetailActivity : AppCompatActivity(),
    RewardedVideoAdListener {

    /**
     * Base for both the pack JSON and every image download; relative paths of the form
     * category/pack/file are appended to it.
     */
    var ROOT_URL = "https://sticker-host.example/indiansticker/"

    /**
     * Set to this activity in onCreate before any ad, network or task code reads it.
     */
    lateinit var context: Context

    /**
     * Folder names from the launching intent; together they prefix every local and remote path of
     * this pack.
     */
    lateinit var categoryFolderName: String
    lateinit var stickerFolderName: String
    /**
     * Sticker image file names from the JSON "stickers" array, in JSON order. getStickerJSON
     * clears it before filling, and the grid adapter, DownloadImage, SaveTask and getStickerPack
     * all read it.
     */
    var imageFiles = ArrayList<String>()
    lateinit var trayIcon: String
    /**
     * Non-null only after the save button was pressed before the download finished.
     * DownloadImage.onPostExecute uses its showing state to decide whether to chain into SaveTask.
     */
    var dialog: AlertDialog? = null
    lateinit var jsonPath: String
    /**
     * Becomes true once the images are local or the pack is already stored or whitelisted. Share,
     * delete and sticker taps do nothing, or only show a toast, while it is false, so they never
     * read identifier or trayIcon before the JSON has set them.
     */
    var isDownloaded = false
    lateinit var whiteListCheckAsyncTask: WhiteListCheckAsyncTask
    /**
     * identifier, stickerName, publisher and trayIcon are lateinit and are assigned only in the
     * getStickerJSON success callback. Reading them before that throws.
     */
    lateinit var identifier: String
    lateinit var stickerName: String
    lateinit var publisher: String
    /**
     * Extra keys for the enable-pack intent, which is built the same way in onAdClosed,
     * SaveTask.onPostExecute and onRewarded.
     */
    val EXTRA_STICKER_PACK_ID = "sticker_pack_id"
    val EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority"
    val EXTRA_STICKER_PACK_NAME = "sticker_pack_name"
    /**
     * Request code that onActivityResult matches to handle the reply from the enable-pack intent.
     */
    val CODE_ADD_PACK = 999
    /**
     * Loaded in onCreate and reloaded after each close, so isLoaded decides whether an action
     * waits for the ad or runs at once.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    // Action run after an ad: 0 add to WhatsApp, 1 share as zip, 2 delete pack
    var adType = -1

    /**
     * Ad setup comes first so the interstitial can load while the pack JSON is fetched. The click
     * listeners are attached right away, but each one checks isDownloaded or only shows a progress
     * dialog, so none touches pack data too early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_sticker_detail)
        context = this

        // Network extras that cap ad content at rating G. The same bundle is reused on every
        // reload.
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = getString(R.string.ad_inter_unit_id)
        mInterstitialAd.loadAd(
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        )
        // Runs the deferred action once the user closes the ad. With adType 3, from a sticker tap,
        // no branch matches, so closing the ad only reloads it.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Loads the next ad before acting, so a later button press can show one again.
                mInterstitialAd.loadAd(
                    AdRequest.Builder().addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        extras
                    ).build()
                )
                when (adType) {
                    0 -> {
                        // The pack is looked up again by identifier, so if it was removed in the
                        // meantime nothing is sent.
                        val stickerPack = getStickerPackById(identifier)
                        if (stickerPack != null) {
                            val intent = Intent()
                            intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
                            intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier)
                            intent.putExtra(
                                EXTRA_STICKER_PACK_AUTHORITY,
                                "com.talvalia.stickerstoreindia.stickercontentprovider"
                            )
                            intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.name)
                            startActivityForResult(intent, CODE_ADD_PACK)
                        }
                    }
                    1 -> {
                        // getStickerPack returns the stored pack, or first builds and stores one,
                        // so the zip always has WebP files to pack.
                        createZipFileFromStickerPack(getStickerPack(), this@MyStickerDetailActivity)
                    }
                    2 -> {
                        val stickerPack = getStickerPackById(identifier)
                        if (stickerPack != null) {
                            // Deletes the stored pack, then restarts MainActivity with CLEAR_TASK
                            // and NEW_TASK, so this screen and any back stack under it are
                            // dropped.
                            deleteStickerPackById(
                                this@MyStickerDetailActivity,
                                stickerPack.identifier
                            )
                            finish()
                            val intent = Intent(this@MyStickerDetailActivity, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    }
                }

            }
        }


        val title = intent.getStringExtra("title")
        supportActionBar?.title = title
        supportActionBar?.elevation = 0f
        // Both extras are read as non-null Strings. A missing extra would fail here, before any
        // network call.
        categoryFolderName = intent.getStringExtra("category")
        stickerFolderName = intent.getStringExtra("stickerpack")
        // Example: category "funny" and pack "cats" give "funny/cats/cats.json", fetched relative
        // to ROOT_URL.
        jsonPath = "$categoryFolderName/$stickerFolderName/$stickerFolderName" + ".json"
        getStickerJSON()

        // Disabling the button first stops a second tap from starting a second save.
        findViewById<ImageButton>(R.id.saveSticker).setOnClickListener {
            if (isDownloaded) {
                val saveButton = findViewById<ImageButton>(R.id.saveSticker)
                saveButton.isEnabled = false

                // The images are already local, so the pack is converted and stored at once.
                SaveTask().execute()
            } else {
                val saveButton = findViewById<ImageButton>(R.id.saveSticker)
                saveButton.isEnabled = false

                // The download is still running. This cancelable dialog marks a pending save that
                // DownloadImage.onPostExecute picks up. If the user cancels it, no save follows
                // and the button is enabled again when the download ends.
                dialog = SpotsDialog.Builder()
                    .setContext(this)
                    .setMessage("Wait. Downloading Images.")
                    .setCancelable(true).build()
                dialog?.show()
            }
        }

        findViewById<ImageButton>(R.id.sharePack).setOnClickListener {
            if (isDownloaded) {
                // Zipping writes to external storage, so the permission is checked first. Without
                // it, the zip is created later from onRequestPermissionsResult.
                if (isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    adType = 1
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        // No ad is ready, so the share runs straight away; with an ad, onAdClosed
                        // does the same work for adType 1.
                        createZipFileFromStickerPack(getStickerPack(), this)
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Constants.WRITE_PERMISSION_REQ_CODE
                    )
                }
            }
        }
        findViewById<ImageButton>(R.id.deletePack).setOnClickListener {
            if (isDownloaded) {
                val stickerPack = getStickerPackById(identifier)
                // A null here means no stored pack: it was deleted, or it was downloaded but not
                // yet saved. In both cases the click only shows this toast.
                if (stickerPack == null) {
                    Toast.makeText(
                        context,
                        "Sticker Pack Has been deleted. Please delete it from Whatsapp.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val confirmDialog = MaterialDialog(this)
                    confirmDialog.title(text = "Are you sure?")
                    confirmDialog.message(text = "Deleting this package will also remove it from your WhatsApp app.")
                    confirmDialog.positiveButton(text = "Confirm") {
                        confirmDialog.dismiss()
                        // Looked up again inside the confirm callback, because the pack may have
                        // changed while the dialog was open.
                        val pack = getStickerPackById(identifier)
                        if (pack != null) {
                            adType = 2
                            // With an ad, the delete and restart happen in onAdClosed under adType
                            // 2. Without one, they run here directly.
                            if (mInterstitialAd.isLoaded) {
                                mInterstitialAd.show()
                            } else {
                                deleteStickerPackById(this, pack.identifier)
                                finish()
                                val intent = Intent(this, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        }
                    }
                    confirmDialog.negativeButton(text = "Cancel") {
                        confirmDialog.dismiss()
                    }
                    confirmDialog.show()
                }
            }
        }
    }

    /**
     * Fetches each sticker image and the tray icon that are in neither bundled nor internal
     * assets, and saves them to internal storage under category/pack/file. Its result is only the
     * side effect of those files.
     */
    private inner class DownloadImage : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            var trayBitmap:Bitmap? = null
            var firstBitmap: Bitmap? = null
            if (imageFiles != null) {
                val size = imageFiles.size
                for (i in 0 until size) {
                    val file = imageFiles[i]
                    val path = "$categoryFolderName/$stickerFolderName/$file"
                    // The server keeps sticker images in an "images" subfolder, but the local copy
                    // is stored and looked up at category/pack/file. So for "a.png" the remote
                    // path is cat/pack/images/a.png and the local one is cat/pack/a.png.
                    val url = "$categoryFolderName/$stickerFolderName/images/$file"
                    // Files already on the device are skipped, so running it again only fetches
                    // the ones that are missing.
                    if (!isInAssets(context, path) && !isInInternalAssets(context, path)) {
                        val thumbUrl = ROOT_URL + url
                        var bitmap: Bitmap? = null
                        try {
                            // A failed fetch or decode leaves bitmap null and only prints the
                            // stack trace. That sticker is not saved, and the loop goes on.
                            bitmap = URL(thumbUrl).openStream().use { BitmapFactory.decodeStream(it) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if(bitmap != null){
                            // Keeps the first image downloaded in this run, for use as a fallback
                            // tray icon below.
                            if(firstBitmap == null){
                                firstBitmap = bitmap
                            }
                            saveBitmapToInternalAssets(
                                context,
                                bitmap,
                                categoryFolderName,
                                stickerFolderName,
                                file
                            )
                        }
                    }
                }
            }

            if (trayIcon != null) {
                val path = "$categoryFolderName/$stickerFolderName/$trayIcon"
                if (!isInAssets(context, path) && !isInInternalAssets(context, path)) {
                    // The tray icon is fetched from the pack folder itself, with no "images"
                    // segment, unlike the sticker images.
                    val thumbUrl = ROOT_URL + path
                    try {
                        trayBitmap = URL(thumbUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (trayBitmap != null) {
                        saveBitmapToInternalAssets(
                            context,
                            trayBitmap,
                            categoryFolderName,
                            stickerFolderName,
                            trayIcon
                        )
                    } else{
                        // If the tray icon could not be fetched, the first sticker downloaded in
                        // this run is saved under the tray icon's name. If every image was already
                        // local, firstBitmap is null and nothing is saved.
                        if(firstBitmap!=null){
                            saveBitmapToInternalAssets(
                                context,
                                firstBitmap,
                                categoryFolderName,
                                stickerFolderName,
                                trayIcon
                            )
                        }
                    }
                }
            }
            return null
        }

        /**
         * Runs on the main thread after every file has been tried, even failed ones, then marks
         * the pack as downloaded and enables the save button.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            isDownloaded = true
            val saveButton = findViewById<ImageButton>(R.id.saveSticker)
            saveButton.isEnabled = true
            // A dialog that is still showing means the user pressed save during the download. It
            // is closed, and the save continues here with the button disabled again.
            if (dialog != null) {
                if (dialog?.isShowing!!) {
                    dialog?.dismiss()
                    val saveButton = findViewById<ImageButton>(R.id.saveSticker)
                    saveButton.isEnabled = false
                    SaveTask().execute()
                }
            }
        }
    }

    /**
     * Converts the local tray icon and sticker images to WebP, creates the StickerPack and stores
     * it if none exists for identifier, and then leads into the enable-pack flow in onPostExecute.
     */
    private inner class SaveTask : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            var stickerPack: StickerPack? = null
            val traypath = categoryFolderName + "/" + stickerFolderName + "/" + trayIcon
            // The tray icon is converted even when a stored pack already exists, in which case the
            // result is not used.
            val trayBitmap = getBitmap(context, traypath)
            val trayIconPath =
                convertTrayBitmapToWebP(
                    context, trayBitmap, identifier,
                    trayIcon
                )

            // An existing pack with this identifier is kept as it is, so repeated saves do not add
            // it twice.
            stickerPack = getStickerPackById(identifier)
            if (stickerPack == null) {
                // The four empty strings fill the remaining constructor fields. Only id, name,
                // publisher and tray path come from this screen.
                stickerPack = StickerPack(
                    identifier, stickerName, publisher, trayIconPath, "", "",
                    "", ""
                )
                val stickers = ArrayList<Sticker>()
                Log.d("check", imageFiles.size.toString() + " is size")
                val size = imageFiles.size
                // One Sticker per image file, in imageFiles order, each with an empty list as its
                // second argument.
                for (i in 0 until size) {
                    val filePath: String = imageFiles.get(i)
                    val path =
                        "$categoryFolderName/$stickerFolderName/$filePath"
                    val bitmap = getBitmap(context, path)
                    val imageFile = convertBitmapToWebP(
                        context, bitmap,
                        identifier, filePath
                    )
                    val sticker = Sticker(imageFile, ArrayList())
                    stickers.add(sticker)
                }
                stickerPack.stickers = stickers
                addStickerPack(stickerPack)
            }
            return null
        }

        /**
         * Hides the progress bar, shows the active delete icon, and then moves on to enabling the
         * pack in the external app.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val progressbar = findViewById<ProgressBar>(R.id.progressBar)
            progressbar.visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.deletePack).setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.delete
                )
            )
            // Tells onAdClosed to send the enable-pack intent when the ad closes. Without a loaded
            // ad, the intent goes out right away below.
            adType = 0
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                val stickerPack = getStickerPackById(identifier)
                if (stickerPack != null) {
                    val intent = Intent()
                    intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
                    intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier)
                    intent.putExtra(
                        EXTRA_STICKER_PACK_AUTHORITY,
                        "com.talvalia.stickerstoreindia.stickercontentprovider"
                    )
                    intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.name)
                    startActivityForResult(intent, CODE_ADD_PACK)
                }
            }

        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible for the whole
         * conversion.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val progressbar = findViewById<ProgressBar>(R.id.progressBar)
            progressbar.visibility = View.VISIBLE
        }
    }

    /**
     * Handles only the storage request made by the share button. When the first result is granted,
     * the zip is built at once, with no ad.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == Constants.WRITE_PERMISSION_REQ_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createZipFileFromStickerPack(getStickerPack(), this)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Returns the stored pack for identifier, or else converts the local tray icon and stickers to
     * WebP, stores a new pack, and returns it. This is the same build that SaveTask performs, but
     * run on the caller's thread.
     */
    private fun getStickerPack(): StickerPack {
        var stickerPack = getStickerPackById(identifier)
        if (stickerPack == null) {
            val traypath = categoryFolderName + "/" + stickerFolderName + "/" + trayIcon
            val trayBitmap = getBitmap(context, traypath)
            val trayIconPath =
                convertTrayBitmapToWebP(
                    context, trayBitmap, identifier,
                    trayIcon
                )


            stickerPack = StickerPack(
                identifier, stickerName, publisher, trayIconPath, "", "",
                "", ""
            )
            val stickers = ArrayList<Sticker>()
            Log.d("check", imageFiles.size.toString() + " is size")
            val size = imageFiles.size
            for (i in 0 until size) {
                val filePath: String = imageFiles.get(i)
                val path =
                    "$categoryFolderName/$stickerFolderName/$filePath"
                val bitmap = getBitmap(context, path)
                val imageFile = convertBitmapToWebP(
                    context, bitmap, identifier,
                    filePath
                )
                val sticker = Sticker(imageFile, ArrayList())
                stickers.add(sticker)
            }

            // The setter call here and the property assignment in SaveTask both set the stickers
            // list before the pack is added.
            stickerPack.setStickers(stickers)
            addStickerPack(stickerPack)
        }
        return stickerPack
    }

    /**
     * Fetches the pack JSON with Volley. On success it fills the pack fields and imageFiles, draws
     * the title, tray icon and grid, and then starts the whitelist check. A network error only
     * shows a toast, so the check never runs and the screen stays in its initial state.
     */
    private fun getStickerJSON() {
        val request =
            StringRequest(Request.Method.GET, ROOT_URL + jsonPath, Response.Listener {
                try {
                    // Clearing first means a repeat fetch replaces the file list instead of adding
                    // to it.
                    imageFiles.clear()
                    val packJson = JSONObject(it)
                    // getString throws JSONException if a key is missing. The catch then skips all
                    // UI setup and the whitelist check.
                    identifier = packJson.getString("identifier")
                    stickerName = packJson.getString("name")
                    publisher = packJson.getString("publisher")
                    trayIcon = packJson.getString("tray_image_file")
                    val stickers = packJson.getJSONArray("stickers")
                    val size = stickers.length()
                    for (i in 0 until size) {
                        val stickerJson = stickers.getJSONObject(i)
                        val iconFile = stickerJson.getString("image_file")
                        imageFiles.add(iconFile)
                    }
                    val textView = findViewById<TextView>(R.id.stickerTextView)
                    textView.text = stickerName
                    val path = categoryFolderName + "/" + stickerFolderName + "/" + trayIcon
                    // The tray icon is shown from the server URL, not from the local copy.
                    Picasso.with(context).load(ROOT_URL + path)
                        .placeholder(R.drawable.place_holder)
                        .into(findViewById<ShapedImageView>(R.id.trayIconView))
                    // Stickers are shown in a grid of 3 columns.
                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                        GridLayoutManager(
                            context,
                            3
                        )
                    // The adapter holds the same imageFiles list that is filled above, and each
                    // tap calls clickListner with the path the adapter passes in.
                    val adapter = CustomGridLayoutAdapter(
                        this@MyStickerDetailActivity,
                        categoryFolderName,
                        stickerFolderName,
                        imageFiles
                    ) { path -> clickListner(path) }
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                    // Called last, so identifier is already set when the whitelist task reads it.
                    doWhiteListCheck()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }, Response.ErrorListener {
                // Any request failure lands here. The lateinit pack fields stay unset, and
                // isDownloaded stays false.
                Toast.makeText(
                    applicationContext,
                    "Problem with Internet connection.",
                    Toast.LENGTH_SHORT
                ).show()
                it.printStackTrace()
            })

        val requestQueue = Volley.newRequestQueue(this)
        // One queue per fetch, so its threads end with the request.
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(request)
    }

    /**
     * Shows a share dialog with the tapped sticker once the pack is downloaded. The ad, if loaded,
     * is shown at the same time and does not hold back the dialog.
     */
    fun clickListner(path: String) {
        if (isDownloaded) {
            // adType 3 matches no branch in onAdClosed or onRewarded, so this ad leads to no
            // follow-up action.
            adType = 3
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
            // The bitmap is read from local storage at the adapter's path before the dialog is
            // built, and the preview and the Share button both use it.
            val bitmap = getBitmap(this, path)
            val dialog = MaterialDialog(this)
                .title(text = "Sticker")
                .message(text = "Share sticker")
                .customView(R.layout.share_image, scrollable = true)
                .positiveButton(text = "Share") {
                    it.dismiss()
                    // A sticker whose download failed has no bitmap to share.
                    if (bitmap != null) shareImageBitmap(context, bitmap)
                }
                .negativeButton(text = "Cancel") {
                    it.dismiss()
                }
            val view = dialog.getCustomView()
            view.findViewById<ImageView>(R.id.shareImage).setImageBitmap(bitmap)
            dialog.show()
        } else {
            Toast.makeText(this, "Please wait...downloading all images.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores the task in a field and runs it with identifier as its only argument.
     */
    fun doWhiteListCheck() {
        whiteListCheckAsyncTask = WhiteListCheckAsyncTask(this)
        whiteListCheckAsyncTask.execute(identifier)
    }

    /**
     * Sets the add and delete buttons from the whitelist result and from whether a stored pack
     * exists, and starts the image download only when neither is true.
     */
    private fun updateAddUI(whitelisted: Boolean) {
        Log.d("check", "$whitelisted whitelisted")
        // Whitelisted means already added to the external app: no download is needed, add is
        // disabled with the "added" icon, and delete is active.
        if (whitelisted) {
            isDownloaded = true
            findViewById<ImageButton>(R.id.saveSticker).isEnabled = false
            findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.added
                )
            )
            findViewById<ImageButton>(R.id.deletePack).setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.delete
                )
            )
        } else {
            // Not whitelisted. With no stored pack, the images must still be fetched, and delete
            // shows its disabled icon. With a stored pack, the files are already converted, so the
            // pack only needs adding again.
            val stickerPack = getStickerPackById(identifier)
            if (stickerPack == null) {
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.add_btn
                    )
                )
                findViewById<ImageButton>(R.id.saveSticker).isEnabled = true
                findViewById<ImageButton>(R.id.deletePack).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.delete_disable
                    )
                )
                // Starting here keeps the download tied to the "not stored yet" case, and its
                // onPostExecute sets isDownloaded.
                DownloadImage().execute()
            } else {
                findViewById<ImageButton>(R.id.saveSticker).isEnabled = true
                isDownloaded = true
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.add_btn
                    )
                )
                findViewById<ImageButton>(R.id.deletePack).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.delete
                    )
                )
            }
        }
    }

    /**
     * A nested class, not an inner one, that keeps an explicit activity reference. It runs the
     * whitelist lookup off the main thread and hands the result to updateAddUI.
     */
    class WhiteListCheckAsyncTask(detailActivity: MyStickerDetailActivity) :
        AsyncTask<String, Void, Boolean>() {
        private val activity: MyStickerDetailActivity = detailActivity
        override fun doInBackground(vararg sId: String): Boolean? {
            // Only the first argument is used; doWhiteListCheck passes exactly one.
            val id = sId[0]
            Log.d("check", "id is $id")
            return WhitelistCheck.isWhitelisted(activity, id)
        }

        override fun onPostExecute(isWhitelisted: Boolean?) {
            activity.updateAddUI(isWhitelisted!!)
        }

    }

    /**
     * Handles the reply from the enable-pack intent. Either kind of cancel enables add again; any
     * other result code marks the pack as added and shows a note.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CODE_ADD_PACK) {
            // A cancel that carries data may include a validation_error extra, which is only
            // logged.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                findViewById<ImageButton>(R.id.saveSticker).isEnabled = true
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.add_btn
                    )
                )
                val error = data.getStringExtra("validation_error")
                if (error != null) {
                    Log.e("check", "Validation failed:$error")
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                findViewById<ImageButton>(R.id.saveSticker).isEnabled = true
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.add_btn
                    )
                )
            } else {
                // Any non-cancel result, for example RESULT_OK, disables add and shows the "added"
                // icon.
                findViewById<ImageButton>(R.id.saveSticker).isEnabled = false
                findViewById<ImageButton>(R.id.saveSticker).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.added
                    )
                )

                val confirmDialog = MaterialDialog(context)
                confirmDialog.title(text = "Note")
                confirmDialog.message(text = "You can edit any sticker from this pack from \"Saved Stickers\" Tab.")
                confirmDialog.positiveButton(text = "Ok") {
                    confirmDialog.dismiss()
                }
                confirmDialog.show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRewardedVideoAdLoaded() {}

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoAdClosed() {}

    /**
     * Uses the same adType switch as onAdClosed for values 0 to 2. Any other value does nothing.
     */
    override fun onRewarded(reward: RewardItem?) {
        when (adType) {
            0 -> {
                val stickerPack = getStickerPackById(identifier)
                if (stickerPack != null) {
                    val intent = Intent()
                    intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
                    intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier)
                    intent.putExtra(
                        EXTRA_STICKER_PACK_AUTHORITY,
                        "com.talvalia.stickerstoreindia.stickercontentprovider"
                    )
                    intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.name)
                    startActivityForResult(intent, CODE_ADD_PACK)
                }
            }
            1 -> {
                createZipFileFromStickerPack(getStickerPack(), this)
            }
            2 -> {
                val stickerPack = getStickerPackById(identifier)
                if (stickerPack != null) {
                    deleteStickerPackById(this, stickerPack.identifier)
                    finish()
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }

    override fun onRewardedVideoAdLeftApplication() {}

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}

    override fun onRewardedVideoCompleted() {}

    /**
     * onPause, onResume and onDestroy only call through to the superclass.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
