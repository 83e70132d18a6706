/*
 * Hosts two tabs that swap ExploreFragment and SavedFragment into one container, and sets a
 * matching action bar title. When the app is opened through an ACTION_SEND share, the shared
 * stream is imported as a sticker pack and the Saved tab opens. If write permission is missing,
 * the permission is requested and the import finishes in onRequestPermissionsResult. Activity
 * results go to the current savedFragment, and updateSavedFragment swaps in a fresh instance. The
 * options menu opens SettingsActivity.
 */
package com.talvalia.stickerstoreindia.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.talvalia.stickerstoreindia.Constants
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.fragments.ExploreFragment
import com.talvalia.stickerstoreindia.fragments.SavedFragment
import com.talvalia.stickerstoreindia.isPermissionGranted
import com.talvalia.stickerstoreindia.stickerOperations.importZipFileToStickerPack

class MainActivity : AppCompatActivity() {

    /**
     * Both are created again in every onCreate. updateSavedFragment may replace savedFragment, so
     * onActivityResult always reaches the instance that was opened last.
     */
    lateinit var exploreFragment: ExploreFragment
    lateinit var savedFragment: SavedFragment
    private val context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        exploreFragment = ExploreFragment()
        savedFragment = SavedFragment()

        // Share path: this handles a zip sent to the app from another app.
        if (Intent.ACTION_SEND == intent.action) {
            // Without permission, the import waits until onRequestPermissionsResult, which reads
            // the same launching intent.
            if (isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val extras = intent.extras
                if (extras!!.containsKey(Intent.EXTRA_STREAM)) {
                    val uri = extras.getParcelable<Parcelable>(Intent.EXTRA_STREAM) as Uri
                    // A recreated activity (after rotation, say) has already imported this zip.
                    if (uri != null && savedInstanceState == null) {
                        importZipFileToStickerPack(uri, context)
                    }
                }
            } else {
                // Asynchronous; the answer comes back in onRequestPermissionsResult under the same
                // request code.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Constants.WRITE_PERMISSION_REQ_CODE
                )
            }
            // The tab listener is only attached further down, so this selection fires no
            // onTabSelected; the title and fragment are set by hand below.
            findViewById<TabLayout>(R.id.tabView).getTabAt(1)?.select()
            supportActionBar?.setTitle("Saved Stickers")
            openFragment(savedFragment)
        } else {
            supportActionBar?.setTitle("Explore Stickers")
            openFragment(exploreFragment)
        }

        // Position 0 maps to Explore and 1 to Saved. Reselecting the current tab does nothing, so
        // the fragment is not reloaded.
        findViewById<TabLayout>(R.id.tabView).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        supportActionBar?.setTitle("Explore Stickers")
                        openFragment(exploreFragment)
                    }
                    1 -> {
                        supportActionBar?.setTitle("Saved Stickers")
                        openFragment(savedFragment)
                    }
                }
            }

        })
    }

    /**
     * replace removes whatever is in the container. With no back stack entry, Back leaves the
     * activity instead of returning to the previous tab. commit runs asynchronously.
     */
    private fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.disallowAddToBackStack()
        transaction.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded whatever its request code; SavedFragment decides what to act
        // on.
        savedFragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A new SavedFragment instance makes the saved list load again from scratch. If tab 1 was not
     * selected, select fires the listener, which also opens this same new instance.
     */
    fun updateSavedFragment() {
        savedFragment = SavedFragment()
        findViewById<TabLayout>(R.id.tabView).getTabAt(1)?.select()
        supportActionBar?.setTitle("Saved Stickers")
        openFragment(savedFragment)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Unlike onCreate, nothing here checks for a restored state before importing.
        if (requestCode == Constants.WRITE_PERMISSION_REQ_CODE) {
            // An empty result array, as when the request is cancelled, counts as denied.
            val isGranted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (isGranted) {

                val extras = intent.extras
                if (extras!!.containsKey(Intent.EXTRA_STREAM)) {
                    val uri = extras.getParcelable<Parcelable>(Intent.EXTRA_STREAM) as Uri
                    if (uri != null) {
                        importZipFileToStickerPack(uri, context)
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.main_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only main_settings is handled, and the call still goes to super afterwards.
        when (item?.itemId) {
            R.id.main_settings -> {
                val startIntent = Intent(this, SettingsActivity::class.java)
                startActivity(startIntent)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
