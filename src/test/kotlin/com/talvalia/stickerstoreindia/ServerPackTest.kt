/*
 * Tests the server pack screen against StickerServer: the download into stored_assets, when a
 * download is skipped, adding a pack while its download runs, and sharing a single sticker.
 * openPack reaches the screen by tapping the catalog row that shows the pack's name, while detail
 * builds it straight from festivals extras. holdTasks parks every AsyncTask on its own thread
 * behind the one-count gate, so a test can act while the download is still pending and then
 * release it with countDown. Each test starts with StickerServer running and no stored packs, and
 * down empties the whitelist set.
 */
package com.talvalia.stickerstoreindia

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.activities.MainActivity
import com.talvalia.stickerstoreindia.activities.MyStickerDetailActivity
import com.talvalia.stickerstoreindia.activities.SplashActivity
import com.talvalia.stickerstoreindia.host.MediaStoreProvider
import com.talvalia.stickerstoreindia.host.StickerServer
import com.talvalia.stickerstoreindia.host.WhatsAppWhitelistProvider
import com.talvalia.stickerstoreindia.stickerOperations.addStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerPackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh latch for each test instance; one countDown frees every task held by holdTasks.
     */
    private val gate = CountDownLatch(1)

    @Before
    fun up() {
        StickerServer.start()
        prefs.allStickerPacks = ArrayList()
    }

    @After
    fun down() {
        StickerServer.stop()
        WhatsAppWhitelistProvider.added.clear()
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the string, or null.
     * Unlike texts(), it searches hidden views too.
     */
    private fun find(v: View, text: String): View? = when (v) {
        is TextView -> v.takeIf { it.text == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * The click goes to the label's parent, the row that holds it, and the detail screen is built
     * from the intent that click starts.
     */
    private fun openPack(name: String): MyStickerDetailActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.start).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idleUntil { find(main.window.decorView, name) != null }
        (find(main.window.decorView, name)!!.parent as View).performClick()
        return Robolectric.buildActivity(MyStickerDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Skips the catalog and leaves out the title extra.
     */
    private fun detail(pack: String) = Robolectric.buildActivity(MyStickerDetailActivity::class.java,
        Intent(app, MyStickerDetailActivity::class.java).putExtra("category", "festivals").putExtra("stickerpack", pack)).setup().get()

    /**
     * Each task gets its own thread, so the tasks neither run nor block the main looper until gate
     * is counted down.
     */
    private fun holdTasks() = ShadowPausedAsyncTask.overrideExecutor { r -> thread { gate.await(); r.run() } }

    private fun nextForResult(a: Activity): Intent {
        var next: ShadowActivity.IntentForResult? = null
        // Each poll takes the head result-start off the queue, so any with a code other than 999
        // are dropped while waiting.
        idleUntil { next = shadowOf(a).nextStartedActivityForResult; next?.requestCode == 999 }
        return next!!.intent
    }

    /** A tapped pack shows its name, tray and 3-column grid and stores its images. */
    @Test
    fun openPack() {
        val a = openPack("Holi Colours")
        val grid = a.findViewById<RecyclerView>(R.id.recyclerView)
        // The stub tray is read from a path relative to the working directory and compared by
        // pixels.
        val tray = BitmapFactory.decodeFile("stubs/catalog/festivals/holi/tray.png")
        // Waits for both the finished download and the tray bitmap on screen.
        idleUntil { a.isDownloaded && ((a.findViewById<ImageView>(R.id.trayIconView).drawable as? BitmapDrawable)?.bitmap?.sameAs(tray) ?: false) }
        assertEquals("Festivals", a.supportActionBar!!.title)
        assertTrue(texts(a.window.decorView).contains("Holi Colours"))
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(2, grid.adapter!!.itemCount)
        val dir = File(a.filesDir, "stored_assets/festivals/holi")
        assertTrue(dir.list()!!.toList().containsAll(listOf("1.webp", "2.webp", "tray.png")))
        assertTrue(BitmapFactory.decodeFile("$dir/tray.png").sameAs(tray))
    }

    /** Whitelisted or saved packs are not downloaded; a missing tray falls back to the first sticker. */
    @Test
    fun downloadRules() {
        Robolectric.buildContentProvider(WhatsAppWhitelistProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.whatsapp.provider.sticker_whitelist_check" })
        // The id checked is the category and pack joined by an underscore, so holi becomes
        // festivals_holi.
        WhatsAppWhitelistProvider.added += "festivals_holi"
        var a = detail("holi")
        idleUntil { a.isDownloaded }
        // A whitelisted pack cannot be added.
        assertFalse(a.findViewById<View>(R.id.saveSticker).isEnabled)
        WhatsAppWhitelistProvider.added.clear()
        // A stored pack that is not whitelisted keeps Add enabled, yet its stickers are not
        // downloaded to stored_assets.
        addStickerPack(StickerPack("festivals_holi", "Holi Colours", "Talvalia", "tray.png", "", "", "", ""))
        a = detail("holi")
        idleUntil { a.isDownloaded }
        assertTrue(a.findViewById<View>(R.id.saveSticker).isEnabled)
        assertFalse(File(a.filesDir, "stored_assets/festivals/holi/1.webp").exists())
        a = detail("notray")
        idleUntil { a.isDownloaded }
        val dir = File(a.filesDir, "stored_assets/festivals/notray")
        // notray has no tray, so the first sticker's bytes are expected in tray.png.
        assertTrue(File(dir, "tray.png").readBytes().contentEquals(File(dir, "1.webp").readBytes()))
    }

    /** Add pressed during the download saves the pack once it ends and asks WhatsApp; both results. */
    @Test
    fun addPack() {
        // Holding the tasks keeps the download pending, so the tap meets the waiting dialog.
        holdTasks()
        val a = openPack("Holi Colours")
        val add = a.findViewById<View>(R.id.saveSticker)
        add.performClick()
        val wait = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Wait. Downloading Images.", shadowOf(wait).message)
        assertFalse(add.isEnabled)
        // Releasing the download is expected to close the dialog and send the enable intent.
        gate.countDown()
        var sent = nextForResult(a)
        assertFalse(wait.isShowing)
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.action)
        assertEquals("festivals_holi", sent.getStringExtra("sticker_pack_id"))
        assertEquals("com.talvalia.stickerstoreindia.stickercontentprovider", sent.getStringExtra("sticker_pack_authority"))
        assertEquals("Holi Colours", sent.getStringExtra("sticker_pack_name"))
        val pack = getStickerPackById("festivals_holi")!!
        assertEquals(listOf("1.webp", "2.webp"), pack.stickers.map { it.imageFileName })
        // The saved copies are resized: the tray to 96 pixels wide and each sticker to 512.
        for ((file, size) in listOf(pack.trayImageFile to 96, "1.webp" to 512, "2.webp" to 512))
            assertEquals(size, BitmapFactory.decodeFile("${a.filesDir}/festivals_holi/$file").width)
        // A cancel that carries validation_error re-enables Add and logs the error under tag
        // check, while a later OK result disables Add and shows a Note dialog.
        shadowOf(a).receiveResult(sent, Activity.RESULT_CANCELED, Intent().putExtra("validation_error", "bad"))
        assertTrue(add.isEnabled)
        assertTrue(ShadowLog.getLogsForTag("check").any { it.msg == "Validation failed:bad" })
        add.performClick()
        sent = nextForResult(a)
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null)
        assertFalse(add.isEnabled)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Note"))
    }

    /** A sticker tap waits for the download, then Share puts it on white into MediaStore. */
    @Test
    fun shareSticker() {
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        holdTasks()
        val a = openPack("Holi Colours")
        val grid = a.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { grid.childCount == 2 }
        // Tapped before the download ends, the sticker only shows a wait toast.
        grid.getChildAt(0).performClick()
        assertEquals("Please wait...downloading all images.", ShadowToast.getTextOfLatestToast())
        gate.countDown()
        idleUntil { a.isDownloaded }
        // Without the permission, Share asks for it with WRITE_PERMISSION_NO_RESULT; once it is
        // granted, the same tap sends the image.
        for (granted in listOf(false, true)) {
            if (granted) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
            grid.getChildAt(0).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(dialog.getCustomView().findViewById<ImageView>(R.id.shareImage).drawable is BitmapDrawable)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
        }
        assertEquals(Constants.WRITE_PERMISSION_NO_RESULT, shadowOf(a).lastRequestedPermission.requestCode)
        // Drains every started activity, and sorting makes the check independent of their start
        // order.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.toList()
        assertEquals(listOf("android.content.pm.action.REQUEST_PERMISSIONS", Intent.ACTION_SEND), started.map { it.action }.sorted())
        val sent = started.single { it.action == Intent.ACTION_SEND }
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/png", sent.type)
        // The shared URI is expected to be item 1 of the media provider's external images.
        assertEquals("content://media/external/images/media/1", sent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        val shared = BitmapFactory.decodeFile(MediaStoreProvider.lastImage!!.path)
        // The corner is near white and the centre's green is under 20, so the sticker is drawn
        // over white.
        assertTrue(Color.red(shared.getPixel(0, 0)) > 240 && Color.green(shared.getPixel(0, 0)) > 240)
        assertTrue(Color.green(shared.getPixel(64, 64)) < 20)
    }

    /** A sticker whose download failed opens the dialog, and Share then sends nothing. */
    @Test
    fun shareFailedDownload() {
        holdTasks()
        val a = openPack("Holi Colours")
        val grid = a.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { grid.childCount == 2 }
        // Failing is switched on after the grid shows but before the held download runs, so only
        // the download fails.
        StickerServer.failing = true
        gate.countDown()
        idleUntil { a.isDownloaded }
        grid.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // With no image, Share starts no activity.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
