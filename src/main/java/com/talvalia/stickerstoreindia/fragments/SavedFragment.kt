/*
 * Lists saved sticker packs in a RecyclerView, lets the user create a new empty pack through an
 * input dialog, and puts an interstitial ad in front of the list's click actions. On each start,
 * onStart loads the ad, builds a SavedListAdapter wired to clickListner, and starts a background
 * whitelist check for every saved pack. Each check's result is passed back to the adapter through
 * updateAddUI. A click stores its action code and intent in adType and adIntent, then either shows
 * a loaded ad or acts at once. The ad-closed callback and onRewarded replay the stored action.
 */
package com.talvalia.stickerstoreindia.fragments

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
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
import com.talvalia.stickerstoreindia.adapters.SavedListAdapter
import com.talvalia.stickerstoreindia.prefs
import com.talvalia.stickerstoreindia.stickerOperations.addStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById

class SavedFragment : Fragment(), RewardedVideoAdListener {

    lateinit var savedList:RecyclerView
    lateinit var createNewPack:ImageView
    lateinit var adapter:SavedListAdapter
    /**
     * Pending action code shared by clickListner, onAdClosed and onRewarded. 0 starts adIntent, 1
     * starts it for a CODE_ADD_PACK result, and 2 refreshes the list. The initial -1 matches no
     * branch, so nothing runs.
     */
    var adType:Int = -1
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Can stay null for action 2, which only refreshes the list and never reads it.
     */
    var adIntent:Intent?=null

    /**
     * Holds only the most recent task, because each doWhiteListCheck call replaces it.
     */
    lateinit var whiteListCheckAsyncTask: WhiteListCheckAsyncTask

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_saved, container, false)

        savedList = view.findViewById(R.id.savedList)
        createNewPack = view.findViewById(R.id.createNewPack)

        return view
    }

    /**
     * Runs every time the fragment becomes visible, so the ad, the adapter and the whitelist
     * checks are all rebuilt on each return.
     */
    override fun onStart() {
        super.onStart()

        val extras = Bundle()
        // AdMob extra that caps the content rating of served ads. The same bundle is reused for
        // the reload in onAdClosed.
        extras.putString("max_ad_content_rating", "G")

        // Ad
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId = getString(R.string.ad_inter_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Code to be executed when the interstitial ad is closed.
                mInterstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                when(adType){
                    0->startActivity(adIntent)
                    1->startActivityForResult(adIntent, Constants.CODE_ADD_PACK)
                    2-> savedList.adapter?.notifyDataSetChanged()
                }
            }
        }

        savedList.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)

        adapter = SavedListAdapter(::clickListner)
        savedList.adapter = adapter

        // Starts one AsyncTask per pack. Results arrive independently, each updating only its own
        // identifier in the adapter.
        for (i in 0 until prefs.allStickerPacks.size) {
            doWhiteListCheck(prefs.allStickerPacks[i].identifier)
        }

        createNewPack.setOnClickListener {
                    // context!! throws if the fragment is no longer attached when the button is
                    // clicked.
                    MaterialDialog(context!!).show {
                        title(text = "Create New Sticker Pack")
                        message(text = "Enter Pack Name :")
                        input(hint = "Sticker Pack Name") { _, text ->
                            Log.d("check", text.toString())
                            //Replace all spaces with '_' (for identifier)
                            val packName:String = text.toString().replace(" ", "_")
                            // Checking for unique identifier i.e StickerPack Name
                            val savedStickerPack = getStickerPackById(packName)
                            // Uniqueness is checked on the converted identifier, so "My Pack" and
                            // "My_Pack" count as the same pack.
                            if (savedStickerPack == null) {
                                val stickerPack = StickerPack(
                                        packName,
                                        text.toString(),
                                        Constants.PUBLISHER_NAME,
                                        "",
                                        "",
                                        "",
                                        "",
                                        ""
                                        )
                                // New packs start with an empty sticker list.
                                stickerPack.stickers = ArrayList()

                                //Add to data & refresh list
                                addStickerPack(stickerPack)
                                // A new adapter replaces the old one, so earlier whitelist results
                                // are dropped and every pack is checked again below.
                                adapter = SavedListAdapter(::clickListner)
                                savedList.adapter = adapter
                                for (i in 0 until prefs.allStickerPacks.size) {
                                    doWhiteListCheck(prefs.allStickerPacks[i].identifier)
                                }
                                // Scroll to new pack after adding it
                                savedList.post { savedList.smoothScrollToPosition(adapter.itemCount - 1) }
                            } else {
                                Toast.makeText(
                                        context,
                                        "Please change pack name. $text already exists.",
                                        Toast.LENGTH_SHORT
                                ).show()
                            }

                            //Close dialog
                            dismiss()
                        }

                        positiveButton(text = "Create")
                        // DismissDialog closes this same dialog when Cancel is tapped.
                        negativeButton(text = "Cancel", click =  DismissDialog(this))
                    }
        }
    }

    /**
     * Saves the action before any ad is shown, because the ad callbacks read adType and adIntent
     * later rather than these parameters.
     */
    fun clickListner(type:Int, packIntent:Intent?){
        adType = type
        adIntent = packIntent
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else
            when(type){
                0->startActivity(packIntent)
                1->startActivityForResult(packIntent, Constants.CODE_ADD_PACK)
                2-> savedList.adapter?.notifyDataSetChanged()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.CODE_ADD_PACK) {
            // A cancelled result that carries data only logs the validation_error extra. A
            // cancelled result with no data does nothing.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                val validationError = data.getStringExtra("validation_error")
                    if (validationError != null) {
                        Log.e("check", "Validation failed:$validationError")
                    }
            } else
                if(resultCode != Activity.RESULT_CANCELED){
                    for (i in 0 until prefs.allStickerPacks.size) {
                        doWhiteListCheck(prefs.allStickerPacks[i].identifier)
                    }
                }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun doWhiteListCheck(identifier:String) {
        // A fresh task is created each time, because an AsyncTask instance can be executed only
        // once.
        whiteListCheckAsyncTask = WhiteListCheckAsyncTask(this)
        whiteListCheckAsyncTask.execute(identifier)
    }

    private fun updateAddUI(identifier: String,isWhitelisted: Boolean) {
        Log.d("check", "$identifier $isWhitelisted")
        adapter.whitelist(identifier, isWhitelisted)
    }

        /**
         * Nested rather than inner, so it reaches the fragment only through the explicit reference
         * passed to its constructor.
         */
        class WhiteListCheckAsyncTask(savedFragment: SavedFragment) : AsyncTask<String, Void, Boolean>() {
            private val fragment: SavedFragment = savedFragment
            // Taken while the fragment is attached; it may be detached by the time the task runs.
            private val appContext = savedFragment.requireContext().applicationContext
            private lateinit var id: String

            override fun doInBackground(vararg sId: String): Boolean? {
                // Only the first identifier is used. It is stored so that onPostExecute can report
                // which pack the result belongs to.
                id = sId[0]
                return WhitelistCheck.isWhitelisted(appContext, id)
            }

            override fun onPostExecute(isWhitelisted: Boolean?) {
                // Runs on the main thread after doInBackground, so id is already set. The !!
                // throws if the check returned null.
                fragment.updateAddUI(id, isWhitelisted!!)
            }
        }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRewardedVideoAdClosed() {}

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}

    override fun onRewardedVideoAdLeftApplication() {}

    /**
     * Carries out the same pending action as the interstitial close handler. The other
     * rewarded-video callbacks do nothing.
     */
    override fun onRewarded(reward: RewardItem?) {
        when (adType) {
            0 -> startActivity(adIntent)
            1 -> startActivityForResult(adIntent, Constants.CODE_ADD_PACK)
            2 -> savedList.adapter?.notifyDataSetChanged()
        }
    }

    override fun onRewardedVideoAdLoaded() {}

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoCompleted() {}

    override fun onRewardedVideoStarted() {}
    }
