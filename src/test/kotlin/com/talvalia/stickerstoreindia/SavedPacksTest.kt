/*
 * Drives the Saved tab and the saved-pack screen under Robolectric: listing packs with previews
 * and whitelist state, creating a pack, adding one to WhatsApp, deleting packs, and picking,
 * sharing and editing stickers. Each test starts with no stored packs, StickerServer running and a
 * whitelist provider registered, and down stops the server and empties the whitelist set. save
 * writes real WebP files and records the pack, and savedTab walks through splash, main and the
 * Saved tab. Dialog steps press the latest MaterialDialog's positive button and then drain the
 * main looper.
 */
package com.talvalia.stickerstoreindia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.tabs.TabLayout
import com.talvalia.stickerstoreindia.WhatsAppCode.Sticker
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.activities.CreateActivity
import com.talvalia.stickerstoreindia.activities.MainActivity
import com.talvalia.stickerstoreindia.activities.MyStickerDetailActivity
import com.talvalia.stickerstoreindia.activities.SavedStickerDetailActivity
import com.talvalia.stickerstoreindia.activities.SplashActivity
import com.talvalia.stickerstoreindia.adapters.SavedListAdapter
import com.talvalia.stickerstoreindia.host.MediaStoreProvider
import com.talvalia.stickerstoreindia.host.StickerServer
import com.talvalia.stickerstoreindia.host.WhatsAppWhitelistProvider
import com.talvalia.stickerstoreindia.stickerOperations.addStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.convertBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.convertTrayBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById
import com.talvalia.stickerstoreindia.stickerOperations.updateStickerPack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SavedPacksTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One opaque red source for every sticker and tray, so savedPackScreen can compare a tray
     * pixel with Color.RED.
     */
    private val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Before
    fun up() {
        // With no stored packs, list positions follow the order of save calls, e.g. trio at 0 and
        // duo at 1.
        prefs.allStickerPacks = ArrayList()
        StickerServer.start()
        // Pack ids the tests put into WhatsAppWhitelistProvider.added are then expected to read as
        // whitelisted through this authority.
        Robolectric.buildContentProvider(WhatsAppWhitelistProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.whatsapp.provider.sticker_whitelist_check" })
    }

    @After
    fun down() {
        StickerServer.stop()
        WhatsAppWhitelistProvider.added.clear()
    }

    /**
     * The name is the id with underscores turned to spaces, so party_pack shows as party pack.
     * With files false, only the names 1.webp to n.webp are recorded and no sticker file is
     * written; n = 0 gives no stickers. addStickerPack runs last, after the stickers and tray
     * exist.
     */
    private fun save(id: String, n: Int, files: Boolean = true) = StickerPack(id, id.replace('_', ' '), "me", "tray.png", "", "", "", "").apply {
        stickers = (1..n).map { Sticker(if (files) convertBitmapToWebP(app, red, id, "$it.png") else "$it.webp", listOf()) }
        convertTrayBitmapToWebP(app, red, id, "tray.png")
        addStickerPack(this)
    }

    /**
     * Waits for the category list before tapping tab 1, so the main screen's first load is done,
     * and then waits for a saved row. A pack must be saved first or the wait times out.
     */
    private fun savedTab(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.start).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        waitFor { main.findViewById<RecyclerView>(R.id.categoryList).childCount > 0 }
        main.findViewById<TabLayout>(R.id.tabView).getTabAt(1)!!.view.performClick()
        waitFor { list(main).childCount > 0 }
        return main
    }

    /**
     * Each round advances the main looper clock by 50 ms, so delayed posts run too, and then
     * checks done.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
    private fun list(main: Activity) = main.findViewById<RecyclerView>(R.id.savedList)
    private fun row(main: Activity, i: Int) = list(main).findViewHolderForAdapterPosition(i) as SavedListAdapter.ItemViewHolder
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun confirm() = dialog().getActionButton(WhichButton.POSITIVE).performClick().also { idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun openSaved(main: Activity, i: Int) = row(main, i).stickerLayout.performClick().let {
        Robolectric.buildActivity(SavedStickerDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }
    /**
     * The flags must equal exactly CLEAR_TASK or NEW_TASK, so any extra flag fails the check, and
     * a must be finishing. The infix or binds tighter than ==.
     */
    private fun mainRestarted(a: Activity) = shadowOf(a).nextStartedActivity.let {
        it.component!!.className == MainActivity::class.java.name && it.flags == Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK && a.isFinishing
    }

    @Test
    fun savedListShowsPacksPreviewsAndWhitelist() {
        save("party_pack", 4); save("solo", 1)
        WhatsAppWhitelistProvider.added += "party_pack"
        val main = savedTab()
        val adapter = list(main).adapter as SavedListAdapter
        // Whitelist flags and previews both load asynchronously, so the wait covers row 0's flag
        // and its third preview.
        waitFor { adapter.whitelistFlags[0] && row(main, 0).image3.drawable != null }
        assertEquals(listOf("party pack", "solo"), (0..1).map { row(main, it).sticker_text.text.toString() })
        assertEquals(listOf(true, false), adapter.whitelistFlags)
        // A freshly created and bound holder has no leftover drawables, so only what a one-sticker
        // pack sets shows: image1.
        val solo = adapter.createViewHolder(list(main), 0).also { adapter.bindViewHolder(it, 1) }
        waitFor { solo.image1.drawable != null }
        assertTrue(solo.image2.drawable == null && solo.image3.drawable == null)
    }

    /** A whitelist check still queued when the user leaves the Saved tab runs to its result. */
    @Test
    fun whitelistCheckAfterLeaving() {
        save("solo", 1)
        WhatsAppWhitelistProvider.added += "solo"
        val held = ArrayList<Runnable>()
        // Runnables are held instead of run, so the whitelist check is still pending when tab 0 is
        // tapped.
        ShadowPausedAsyncTask.overrideExecutor { held += it }
        val main = savedTab()
        val adapter = list(main).adapter as SavedListAdapter
        main.findViewById<TabLayout>(R.id.tabView).getTabAt(0)!!.view.performClick()
        idle()
        held.forEach { it.run() }
        idle()
        assertEquals(listOf(true), adapter.whitelistFlags)
    }

    @Test
    fun createNewPackFromDialog() {
        // Nine file-less packs fill positions 0 to 8, so the new pack lands at 9 and the list must
        // scroll to show it.
        repeat(9) { save("p$it", 0, false) }
        val main = savedTab()
        // The second identical name is expected to be refused with the toast checked last, which
        // leaves 10 items.
        repeat(2) {
            main.findViewById<View>(R.id.createNewPack).performClick()
            dialog().getInputField().setText("My Pack")
            confirm()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The id is the entered name with its space turned into an underscore.
        val pack = getStickerPackById("My_Pack")!!
        assertEquals(listOf("My Pack", Constants.PUBLISHER_NAME, 0), listOf(pack.name, pack.publisher, pack.stickers.size))
        assertEquals(10, list(main).adapter!!.itemCount)
        assertEquals(9, (list(main).layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
        assertEquals("My Pack", row(main, 9).sticker_text.text.toString())
        assertTrue(ShadowToast.showedToast("Please change pack name. My Pack already exists."))
    }

    @Test
    fun addToWhatsAppFromListAndDetail() {
        save("trio", 3); save("duo", 2)
        val main = savedTab()
        // duo has only 2 stickers, so nothing is sent for it.
        row(main, 1).addToWhatsApp.performClick()
        assertTrue(ShadowToast.showedToast("Need 3 or more Stickers in the Sticker pack. Please add some Stickers."))
        row(main, 0).addToWhatsApp.performClick()
        val sent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.action)
        assertEquals(listOf("trio", "com.talvalia.stickerstoreindia.stickercontentprovider", "trio"),
            listOf("sticker_pack_id", "sticker_pack_authority", "sticker_pack_name").map { sent.getStringExtra(it) })
        // Whitelisting trio before the OK result lets the check after that result flip flag 0 to
        // true.
        WhatsAppWhitelistProvider.added += "trio"
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null)
        waitFor { (list(main).adapter as SavedListAdapter).whitelistFlags[0] }

        ShadowToast.reset()
        val duo = openSaved(main, 1).get()
        // The head of the activities started for a result must be unchanged after the refused tap,
        // which proves nothing new was started.
        val last = shadowOf(duo).peekNextStartedActivityForResult()
        duo.findViewById<View>(R.id.saveSticker).performClick()
        assertTrue(ShadowToast.showedToast("Need 3 or more Stickers in the Sticker pack. Please add some Stickers."))
        assertSame(last, shadowOf(duo).peekNextStartedActivityForResult())
        // With the whitelist emptied, trio's screen should offer Add; the wait lets its whitelist
        // task finish before the tap.
        WhatsAppWhitelistProvider.added.clear()
        val trio = openSaved(main, 0).get()
        waitFor { trio.whiteListCheckAsyncTask.status == AsyncTask.Status.FINISHED }
        trio.findViewById<View>(R.id.saveSticker).performClick()
        val again = shadowOf(trio).nextStartedActivityForResult.intent
        assertEquals(listOf("trio", "trio"), listOf(again.getStringExtra("sticker_pack_id"), again.getStringExtra("sticker_pack_name")))
        shadowOf(trio).receiveResult(again, Activity.RESULT_OK, null)
        val button = trio.findViewById<ImageButton>(R.id.saveSticker)
        assertEquals(R.drawable.added, shadowOf(button.drawable).createdFromResId)
        assertFalse(button.isEnabled)
    }

    @Test
    fun deletePackFromListAndDetailScreens() {
        // gone has 3 real stickers and kept has none, so kept moves to row 0 once gone is removed.
        save("gone", 3); save("kept", 0)
        val main = savedTab()
        // Previews are drawn first, so the later check proves the rebound row clears all three for
        // a sticker-less pack.
        waitFor { row(main, 0).image3.drawable != null }
        row(main, 0).deletePack.performClick()
        confirm()
        assertNull(getStickerPackById("gone"))
        assertFalse(File(app.filesDir, "gone").exists())
        assertEquals("kept", row(main, 0).sticker_text.text.toString())
        assertTrue(listOf(row(main, 0).image1, row(main, 0).image2, row(main, 0).image3).all { it.drawable == null })

        val saved = openSaved(main, 0).get()
        saved.findViewById<View>(R.id.deletePack).performClick()
        confirm()
        assertTrue(getStickerPackById("kept") == null && !File(app.filesDir, "kept").exists() && mainRestarted(saved))

        // Given category festivals and pack diwali, the server screen is expected to delete the
        // saved pack festivals_diwali and its folder, then restart main.
        save("festivals_diwali", 4)
        val server = Robolectric.buildActivity(MyStickerDetailActivity::class.java, Intent(app, MyStickerDetailActivity::class.java)
            .putExtra("title", "Festivals").putExtra("category", "festivals").putExtra("stickerpack", "diwali")).setup().get()
        waitFor { server.isDownloaded }
        server.findViewById<View>(R.id.deletePack).performClick()
        confirm()
        assertTrue(getStickerPackById("festivals_diwali") == null && !File(app.filesDir, "festivals_diwali").exists() && mainRestarted(server))
    }

    @Test
    fun savedPackScreen() {
        save("party_pack", 3)
        val ctl = openSaved(savedTab(), 0)
        val a = ctl.get()
        val grid = a.findViewById<RecyclerView>(R.id.recyclerView)
        val tray = a.findViewById<ImageView>(R.id.trayIconView)
        // 3 stickers give 4 cells, and position 3, past the last sticker, is the cell that
        // choose(3, ...) taps.
        waitFor { grid.childCount == 4 && (tray.drawable as? BitmapDrawable)?.bitmap?.getPixel(48, 48) == Color.RED }
        assertEquals("party pack", a.findViewById<TextView>(R.id.stickerTextView).text.toString())
        // Idling after each tap lets the dialog open and its choice be processed.
        fun choose(pos: Int, item: Int) {
            grid.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
            idle()
            dialog().getRecyclerView().findViewHolderForAdapterPosition(item)!!.itemView.performClick()
            idle()
        }
        // A null file means extra_file_name must be absent.
        fun editor(file: String?) = shadowOf(a).nextStartedActivity.let {
            it.component!!.className == CreateActivity::class.java.name && it.getStringExtra("identifier") == "party_pack" &&
                it.getStringExtra("extra_file_name") == file
        }
        val custom = File(app.filesDir, "temp_files/custom.png")

        choose(3, 0)
        val pick = shadowOf(a).nextStartedActivityForResult
        // The started intent wraps the actual pick in its EXTRA_INTENT extra.
        val inner = pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_PICK, "image/*", Constants.REQ_CREATE_IMAGE_PICK), listOf(inner.action, inner.type, pick.requestCode))
        val image = File(app.cacheDir, "picked.png").apply { outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // A cancelled pick must leave the head of started activities unchanged.
        val started = shadowOf(a).peekNextStartedActivity()
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertSame(started, shadowOf(a).peekNextStartedActivity())
        // A picked file is expected to be copied to temp_files/custom.png before the editor opens.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(custom.exists() && editor(null))

        // The second option is expected to remove custom.png and open the editor.
        choose(3, 1)
        assertTrue(!custom.exists() && editor(null))

        // The permission and a media provider let the share write its image, which is checked
        // below as non-empty.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        confirm()
        val shared = shadowOf(a).nextStartedActivity
        assertTrue(shared.action == Intent.ACTION_SEND && shared.type == "image/png" && MediaStoreProvider.lastImage!!.length() > 0)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dialog().getCustomView().findViewById<View>(R.id.editSticker).performClick()
        assertTrue(editor("party_pack/1.webp"))

        // Unlike the 4 cells shown for 3 stickers, 30 stickers give exactly 30 cells. Pause and
        // resume are what make the screen read the stored pack again.
        updateStickerPack(getStickerPackById("party_pack")!!.apply { stickers = (1..30).map { Sticker("$it.webp", listOf()) } })
        ctl.pause().resume()
        assertEquals(30, grid.adapter!!.itemCount)
    }
}
