/*
 * Shows sticker categories from a remote JSON file in a vertical list, lets the user filter them
 * with a search bar, and shows an interstitial ad before opening a pack. onStart prepares the ad,
 * empties the category list and starts the network fetch, and the Volley response fills
 * categoryModels and installs an adapter over it. A confirmed search builds searchModels from
 * categoryModels and installs an adapter over that list instead, and closing search swaps the full
 * list back. Every adapter sends pack taps to clickListner, which stores the intent in adIntent so
 * the ad's close callback or onRewarded can start it later.
 */
package com.talvalia.stickerstoreindia.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.CustomCategoryAdapter
import com.talvalia.stickerstoreindia.models.CategoryModel
import com.talvalia.stickerstoreindia.models.StickerPackModel
import com.mancj.materialsearchbar.MaterialSearchBar

import org.json.JSONArray
import org.json.JSONException

class ExploreFragment : Fragment(), MaterialSearchBar.OnSearchActionListener, RewardedVideoAdListener {

    /**
     * The fetch URL is ROOT_URL and CAT_URL joined with no separator, so ROOT_URL must end with a
     * slash.
     */
    var ROOT_URL = "https://stickers.example/"
    var CAT_URL = "category.json"
    /**
     * Full list from the fetch; filled only by getImagesJSON's response and read by the search
     * filter and the non-search adapter.
     */
    var categoryModels = ArrayList<CategoryModel>()
    /**
     * Search results; holds the same CategoryModel objects as categoryModels and is rebuilt on
     * each confirmed search.
     */
    var searchModels = ArrayList<CategoryModel>()
    /**
     * Pack intent waiting to be started; set only by clickListner, so the ad and reward callbacks
     * that start it expect a pack to have been tapped first.
     */
    lateinit var adIntent: Intent
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var categoryList: RecyclerView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_explore, container, false)

        // Kept for onStart and the callbacks, which run only after this view exists.
        categoryList = view.findViewById(R.id.categoryList)

        return view
    }

    override fun onStart() {
        super.onStart()
        // Network extras asking AdMob for G-rated content; the same bundle is reused for every
        // reload.
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        // A new interstitial is built on every start, replacing the one from an earlier start.
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId = getString(R.string.ad_inter_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Reloads at once so the next tap can find a loaded ad, then opens the pack the
                // user tapped before the ad.
                mInterstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                startActivity(adIntent)
            }
        }

        // Cleared before refetching because the response appends to this list; without it each
        // return to the fragment would repeat every category, so 5 categories over two starts
        // would show 10 rows.
        categoryModels.clear()
        categoryList.adapter?.notifyDataSetChanged()
        getImagesJSON()

        // Registering the listener routes the search bar's confirm, button and state callbacks to
        // this fragment.
        view!!.findViewById<MaterialSearchBar>(R.id.searchBar).setHint("Find Sticker Pack")
        view!!.findViewById<MaterialSearchBar>(R.id.searchBar).setOnSearchActionListener(this)
    }


    companion object {
        @JvmStatic
        fun newInstance() = ExploreFragment()
    }

    override fun onSearchConfirmed(text: CharSequence?) {
        Log.d("check", "text is " + text)
        // Each match adds a whole category, matched on its own name or on any pack name, ignoring
        // case.
        searchModels.clear()
        for (model in categoryModels) {
            Log.d("check", model.name)
            if (model.name.contains(text.toString(), true)) {
                searchModels.add(model)
                Log.d("check", "matched " + model.name)
            } else {
                // Breaks on the first matching pack so a category is added at most once; a query
                // "love" against packs "Love 1" and "Love 2" adds the category once, with all its
                // packs.
                for (pack in model.stickerPackModels) {
                    if (pack.name.contains(text.toString(), true)) {
                        searchModels.add(model)
                        Log.d("check", "matched " + pack.name)
                        break
                    }
                }
            }
        }
        // A fresh layout manager and adapter are installed instead of notifying the old adapter,
        // because the new adapter is bound to a different list.
        categoryList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        val adapter = CustomCategoryAdapter(searchModels) { packIntent: Intent -> clickListner(packIntent) }
        categoryList.adapter = adapter
    }

    override fun onButtonClicked(buttonCode: Int) {
        Log.d("check", "button code " + buttonCode)
    }

    override fun onSearchStateChanged(enabled: Boolean) {
        Log.d("check", "search state changed " + enabled)
        // Closing the search bar restores the full list; opening it changes nothing until a search
        // is confirmed.
        if (!enabled) {
            categoryList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
            val adapter = CustomCategoryAdapter(categoryModels) { packIntent: Intent -> clickListner(packIntent) }
            categoryList.adapter = adapter
        }
    }

    /**
     * Downloads the category file and appends each parsed category to categoryModels, then binds
     * the list. Each category needs id, name, foldername and a stickerpack array whose items need
     * id, catid, name, foldername and isPro; a missing key throws JSONException, which is only
     * printed, so categories parsed before it stay in categoryModels and the adapter is not
     * replaced.
     */
    private fun getImagesJSON() {
        val stringRequest = StringRequest(
                Request.Method.GET, ROOT_URL + CAT_URL,
                Response.Listener<String> { s ->
                    try {
                        //Parsing the fetched Json String to JSON array
                        val array = JSONArray(s)

                        //Traversing through all the items in the json array

                        for (i in 0 until array.length()) {
                            //Getting json object
                            val json = array.getJSONObject(i)
                            val catId = json.getString("id")
                            val catName = json.getString("name")
                            val catFolderName = json.getString("foldername")
                            val stickerPackJsonArray = json.getJSONArray("stickerpack")
                            val stickerPackModels = ArrayList<StickerPackModel>()
                            for (u in 0 until stickerPackJsonArray.length()) {
                                val innerJson = stickerPackJsonArray.getJSONObject(u)
                                val id = innerJson.getString("id")
                                val catid = innerJson.getString("catid")
                                val name = innerJson.getString("name")
                                val foldername = innerJson.getString("foldername")
                                val isPro = innerJson.getString("isPro")
                                val stickerPackModel = StickerPackModel(id, catid, name, foldername, isPro)
                                stickerPackModels.add(stickerPackModel)
                            }

                            val categoryModel = CategoryModel(catId, catName, catFolderName, stickerPackModels)
                            categoryModels.add(categoryModel)

                        }

                        categoryList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
                        val adapter = CustomCategoryAdapter(categoryModels) { packIntent: Intent -> clickListner(packIntent) }
                        categoryList.adapter = adapter

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { volleyError ->

            Toast.makeText(activity, "Problem with Internet connection.", Toast.LENGTH_SHORT)
                    .show()
            // After a network error categoryModels stays as onStart left it, empty, until the next
            // start fetches again.
            volleyError.printStackTrace()
        })

        val requestQueue = Volley.newRequestQueue(activity)
        // One queue per fetch, so its threads end with the request.
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }

        requestQueue.add(stringRequest)
    }

    /**
     * Called by each adapter on a pack tap. Shows the interstitial if one has loaded and lets
     * onAdClosed start the pack; otherwise starts the pack at once, so an unloaded ad never holds
     * up the user.
     */
    internal fun clickListner(packIntent: Intent) {
        adIntent = packIntent
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            startActivity(adIntent)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Opens the stored pack when a rewarded video grants its reward, relying on clickListner
     * having set adIntent.
     */
    override fun onRewarded(reward: RewardItem?) {
        startActivity(adIntent)
    }


    override fun onRewardedVideoAdClosed() {

    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    override fun onRewardedVideoAdLoaded() {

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
}
