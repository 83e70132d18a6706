/*
 * Downloads a JSON array of sticker categories over HTTP with Volley, turns each entry into a
 * CategoryModel holding its StickerPackModel list, and shows them in a vertical RecyclerView. The
 * fetch starts from onCreate, and the list is built in the response callback. Clicks in
 * CustomCategoryAdapter hand back a ready Intent, which clickListner starts. A network error shows
 * a toast; malformed JSON is only logged, and the list then gets no adapter.
 */
package com.talvalia.stickerstoreindia.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.CustomCategoryAdapter
import com.talvalia.stickerstoreindia.models.CategoryModel
import com.talvalia.stickerstoreindia.models.StickerPackModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException

class ExploreActivity : AppCompatActivity() {

    /**
     * The request URL is ROOT_URL + CAT_URL with no separator added, so ROOT_URL must end with a
     * slash.
     */
    var ROOT_URL = "https://stickers.example/"
    var CAT_URL = "category_v_2_4.json"
    /**
     * Filled in the response listener by appending; nothing here clears it, so each completed
     * fetch adds to what is already there.
     */
    var categoryModels: ArrayList<CategoryModel> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)

        getImagesJSON()
    }


    /**
     * Volley delivers both listeners on the main thread, so the parsing and view updates below run
     * there. Any JSONException stops the parse at that point, and the adapter assignment inside
     * the same try is skipped.
     */
    private fun getImagesJSON() {
        //stringRequest
        val stringRequest = StringRequest(Request.Method.GET, ROOT_URL + CAT_URL,
            Response.Listener { s ->
                try {

                    //converting the string to json array object
                    val array = JSONArray(s)

                    //traversing through all the object
                    for (i in 0 until array.length()) {

                        //getting folder object from json array
                        val folder = array.getJSONObject(i)

                        // Each category needs "id", "name", "foldername" and a "stickerpack"
                        // array; a missing key makes getString or getJSONArray throw.
                        val catID = folder.getString("id")
                        val catName = folder.getString("name")
                        val catFoldername = folder.getString("foldername")
                        val stickersArray = folder.getJSONArray("stickerpack")
                        val stickerPackModels: ArrayList<StickerPackModel> = arrayListOf()

                        // The order of the packs is kept. A "stickerpack" array of three objects
                        // gives a three-element list in the same order.
                        for (j in 0 until stickersArray.length()) {
                            val stickerObj = stickersArray.getJSONObject(j)

                            val id = stickerObj.getString("id")
                            val cid = stickerObj.getString("catid")
                            val name = stickerObj.getString("name")
                            val foldername = stickerObj.getString("foldername")
                            // isPro is read as a string; a JSON boolean true comes back as "true".
                            val isPro = stickerObj.getString("isPro")

                            val model = StickerPackModel(id, cid, name, foldername, isPro)
                            stickerPackModels.add(model)
                        }

                        //adding the category to the category list
                        val catModel = CategoryModel(catID, catName, catFoldername, stickerPackModels)
                        categoryModels.add(catModel)
                    }

                    //creating recycler view adapter
                    val adapter = CustomCategoryAdapter(
                        categoryModels
                    ) { packIntent: Intent -> clickListner(packIntent) }

                    //setting adapter to recycler view
                    findViewById<RecyclerView>(R.id.categoryList).layoutManager =
                        LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    // The adapter is attached only after the whole array has parsed.
                    findViewById<RecyclerView>(R.id.categoryList).adapter = adapter
                } catch (e: JSONException) {
                    // Parse failures are logged only, so the user sees an empty screen with no
                    // message.
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { volleyError ->
                Toast.makeText(
                    applicationContext,
                    "Problem with Internet connection.",
                    Toast.LENGTH_SHORT
                ).show()

                // Volley also sends non-success HTTP statuses here, so the toast can appear even
                // when the connection works.
                volleyError.printStackTrace()
            })

        //creating a request queue
        val requestQueue = Volley.newRequestQueue(this)
        // One queue per fetch, so its threads end with the request.
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }

        //adding the string request to request queue
        requestQueue.add(stringRequest)
    }

    /**
     * Called by the adapter with a fully built Intent; this activity only starts it.
     */
    fun clickListner(packIntent: Intent) {
        startActivity(packIntent)
    }
}
