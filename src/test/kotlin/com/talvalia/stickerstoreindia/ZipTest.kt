/*
 * Tests sharing a pack as a zip from three screens, and importing such a zip through an
 * ACTION_SEND intent to MainActivity. shared checks every share the same way: one
 * ACTION_SEND_MULTIPLE URI to a copy under the app's folder on external storage, byte-equal to
 * filesDir/<id>/<id>.zip and holding <id>.json and the pack's files. asked confirms a permission
 * request by its code and consumes the request activity, and grant both grants the permission and
 * delivers the callback by hand. Each test starts with StickerServer running and no stored packs.
 */
package com.talvalia.stickerstoreindia

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talvalia.stickerstoreindia.WhatsAppCode.Sticker
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.activities.MainActivity
import com.talvalia.stickerstoreindia.activities.MyStickerDetailActivity
import com.talvalia.stickerstoreindia.activities.SavedStickerDetailActivity
import com.talvalia.stickerstoreindia.activities.SplashActivity
import com.talvalia.stickerstoreindia.host.StickerServer
import com.talvalia.stickerstoreindia.stickerOperations.addStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.convertBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.convertTrayBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.deleteStickerPackById
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZipTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The files a zip of the pack made by savePack must hold besides mine.json.
     */
    private val mine = arrayOf("tray.png", "1.webp", "2.webp", "3.webp")

    @Before
    fun up() {
        StickerServer.start()
        prefs.allStickerPacks = ArrayList()
    }

    @After
    fun down() = StickerServer.stop()

    private fun find(v: View, text: String): View? = when (v) {
        is TextView -> v.takeIf { it.text == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    private fun savePack() {
        // A 64x48 red bitmap, not square, is the source for the tray and all three stickers.
        val red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // trayImageFile is the name that the tray conversion returns.
        val pack = StickerPack("mine", "My Pack", "me", convertTrayBitmapToWebP(app, red, "mine", "tray.png"), "", "", "", "")
        pack.stickers = (1..3).map { Sticker(convertBitmapToWebP(app, red, "mine", "$it.png"), listOf()) }
        addStickerPack(pack)
    }

    private fun savedList(): Pair<MainActivity, RecyclerView> {
        // MainActivity is built directly, without the splash, and the wait ends when every stored
        // pack has a row.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tabView).getTabAt(1)!!.select()
        var list: RecyclerView? = null
        idleUntil { list = main.findViewById(R.id.savedList); list?.childCount == prefs.allStickerPacks.size }
        return main to list!!
    }

    private fun grant(a: Activity) {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // grantPermissions only changes the permission state, so onRequestPermissionsResult is
        // called here by hand with the request code the screens use.
        a.onRequestPermissionsResult(Constants.WRITE_PERMISSION_REQ_CODE, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
    }

    private fun asked(a: Activity, code: Int) {
        assertEquals(code, shadowOf(a).lastRequestedPermission.requestCode)
        // Consumes the permission activity so that the next started intent is the share.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).nextStartedActivity.action)
    }

    private fun shared(a: Activity, id: String, vararg files: String): File {
        // The share starts after background work, so the test waits for its start first.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val sent = shadowOf(a).nextStartedActivity
        val copy = File(Environment.getExternalStorageDirectory(), "${a.getString(R.string.app_name)}/$id.zip")
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals(listOf(Uri.fromFile(copy)), sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        val zip = File(a.filesDir, "$id/$id.zip")
        assertArrayEquals(zip.readBytes(), copy.readBytes())
        // Zip entry names are compared as a set, so their order is ignored.
        assertEquals(setOf("$id.json", *files), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
        assertTrue(File(a.filesDir, "$id/$id.json").readText().contains("\"identifier\":\"$id\""))
        return copy
    }

    /** A server pack's screen asks for the storage permission, then shares the pack as a zip. */
    @Test
    fun sharePackZip() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.start).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idleUntil { find(main.window.decorView, "Holi Colours") != null }
        (find(main.window.decorView, "Holi Colours")!!.parent as View).performClick()
        val a = Robolectric.buildActivity(MyStickerDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { a.isDownloaded }
        a.findViewById<View>(R.id.sharePack).performClick()
        asked(a, Constants.WRITE_PERMISSION_REQ_CODE)
        // Before the grant nothing is written to the pack's folder, so the zip is built only
        // afterwards.
        assertFalse(File(a.filesDir, "festivals_holi").exists())
        grant(a)
        shared(a, "festivals_holi", "tray.png", "1.webp", "2.webp")
        // A second tap shares again without asking, because the permission is held.
        a.findViewById<View>(R.id.sharePack).performClick()
        shared(a, "festivals_holi", "tray.png", "1.webp", "2.webp")
    }

    /** The Saved list and the saved pack's screen share the same zip, asking for the permission first. */
    @Test
    fun otherEntryPoints() {
        savePack()
        val (main, list) = savedList()
        list.getChildAt(0).findViewById<View>(R.id.sharePack).performClick()
        // The Saved list asks with WRITE_PERMISSION_NO_RESULT and builds no zip; its next tap
        // after the grant shares directly.
        asked(main, Constants.WRITE_PERMISSION_NO_RESULT)
        assertFalse(File(app.filesDir, "mine/mine.zip").exists())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        list.getChildAt(0).findViewById<View>(R.id.sharePack).performClick()
        shared(main, "mine", *mine)
        // Removing the zip and denying the permission make the detail screen ask and build the zip
        // again.
        File(app.filesDir, "mine/mine.zip").delete()
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        list.getChildAt(0).findViewById<View>(R.id.stickerLayout).performClick()
        val d = Robolectric.buildActivity(SavedStickerDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        d.findViewById<View>(R.id.sharePack).performClick()
        // The detail screen asks with WRITE_PERMISSION_REQ_CODE and continues after grant.
        asked(d, Constants.WRITE_PERMISSION_REQ_CODE)
        grant(d)
        shared(d, "mine", *mine)
        d.findViewById<View>(R.id.sharePack).performClick()
        shared(d, "mine", *mine)
    }

    /** A zip shared from one install imports whole into a fresh one and shows on the Saved tab, and only once when the screen is recreated. */
    @Test
    fun importRoundTrip() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        savePack()
        val (main, list) = savedList()
        list.getChildAt(0).findViewById<View>(R.id.sharePack).performClick()
        val copy = shared(main, "mine", *mine)
        // The pack's file bytes are kept to compare with the imported copies.
        val files = mine.associateWith { File(app.filesDir, "mine/$it").readBytes() }
        // Clearing the packs and every file leaves only the external zip, like a fresh install.
        prefs.allStickerPacks = ArrayList()
        app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        // The import ends before the screen is recreated, so its result never meets a saved state.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The shared copy arrives as EXTRA_STREAM of an ACTION_SEND intent.
        val c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy))).setup()
        val imp = c.get()
        idleUntil { find(imp.window.decorView, "My Pack") != null }
        // The import is expected to leave the Saved Stickers screen showing.
        assertEquals("Saved Stickers", imp.supportActionBar!!.title)
        assertEquals(listOf("1.webp", "2.webp", "3.webp"), getStickerPackById("mine")!!.stickers.map { it.imageFileName })
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, File(app.filesDir, "mine/$name").readBytes()) }
        // With the pack deleted, recreate must not import it again; a second import would bring
        // mine back.
        deleteStickerPackById(app, "mine")
        c.recreate()
        assertNull(getStickerPackById("mine"))
    }

    /** Without the permission the import waits for the grant; an entry leaving the target is skipped; an empty pack file imports nothing and leaves no copy behind. */
    @Test
    fun importAfterGrant() {
        val zip = File(app.cacheDir, "in.zip")
        // The zip holds a one-sticker pack file, that sticker with content a, and an entry ../evil
        // that points above its folder.
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, text) in listOf("p.json" to """{"identifier":"p","name":"P","trayImageFile":"","stickers":[{"imageFileName":"1.webp"}]}""",
                    "1.webp" to "a", "../evil" to "b")) {
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray())
            }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip))).setup().get()
        // The import first asks for the permission and stores nothing before it is granted.
        asked(main, Constants.WRITE_PERMISSION_REQ_CODE)
        assertNull(getStickerPackById("p"))
        grant(main)
        idleUntil { find(main.window.decorView, "P") != null }
        assertEquals("a", File(app.filesDir, "p/1.webp").readText())
        // The ../evil entry is not written.
        assertFalse(File(app.filesDir, "evil").exists())
        val empty = File(app.cacheDir, "empty.zip")
        // q.json exists but is empty, so no pack can be read from it.
        ZipOutputStream(empty.outputStream()).use { it.putNextEntry(ZipEntry("q.json")) }
        // Tasks run at once, so the import ends within setup.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(empty))).setup()
        // Only p from the first import remains.
        assertEquals(listOf("p"), prefs.allStickerPacks.map { it.identifier })
        // No temp_unzip_ folder or zip is left in filesDir afterwards.
        assertTrue(app.filesDir.list()!!.none { it.startsWith("temp_unzip_") || it.endsWith(".zip") })
    }
}
