/*
 * Robolectric tests that drive the browse screens against the local StickerServer: the splash
 * buttons, MainActivity's Explore and Saved tabs, the category list, search, icon download and
 * caching, and server errors. up starts the server before each test, and down stops it along with
 * any HttpServer made by serve. The helpers click a view and return the intent it started, build
 * MainActivity from the splash Start intent, and idle the main looper until lists have rows.
 */
package com.talvalia.stickerstoreindia

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.tabs.TabLayout
import com.mancj.materialsearchbar.MaterialSearchBar
import com.sun.net.httpserver.HttpServer
import com.talvalia.stickerstoreindia.activities.ExploreActivity
import com.talvalia.stickerstoreindia.activities.MainActivity
import com.talvalia.stickerstoreindia.activities.MyStickerDetailActivity
import com.talvalia.stickerstoreindia.activities.SettingsActivity
import com.talvalia.stickerstoreindia.activities.SplashActivity
import com.talvalia.stickerstoreindia.fragments.ExploreFragment
import com.talvalia.stickerstoreindia.fragments.SavedFragment
import com.talvalia.stickerstoreindia.host.StickerServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseTest {
    /**
     * Expected list texts: each category name followed by its two pack names, in order.
     */
    private val all = listOf("Festivals", "Diwali Lights", "Holi Colours", "Cricket", "Batting Stars", "Bowling Heroes")
    /**
     * Set only by serve, so it stays null in tests that never call it.
     */
    private var local: HttpServer? = null

    @Before
    fun up() = StickerServer.start()

    @After
    fun down() {
        StickerServer.stop()
        local?.stop(0)
    }

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun click(activity: android.app.Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        // nextStartedActivity removes the intent it returns, so each click sees only what it
        // started, or null.
        return shadowOf(activity).nextStartedActivity
    }

    private fun main(): MainActivity {
        // Start must open MainActivity; building from the same intent keeps its extras.
        val next = click(splash(), R.id.start)!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun loaded(activity: android.app.Activity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.categoryList)
        // The list has no rows until the category fetch is bound.
        idleUntil { list.childCount > 0 }
        return list
    }

    private fun titles(list: RecyclerView): List<String> {
        // Runs queued main-thread work first, so a just-applied search has rebound the rows.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_title).text.toString() }
    }

    /**
     * Only attached children count, so this sees the icons currently laid out.
     */
    private fun icons(list: RecyclerView): List<ImageView> = (0 until list.childCount).flatMap {
        val row = list.getChildAt(it).findViewById<RecyclerView>(R.id.item_horizontal_list)
        (0 until row.childCount).map { i -> row.getChildAt(i).findViewById<ImageView>(R.id.item_image) }
    }

    private fun tab(main: MainActivity, i: Int) {
        main.findViewById<TabLayout>(R.id.tabView).getTabAt(i)!!.view.performClick()
        // Idled so the fragment swap and the title change are applied before asserting.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun serve(body: String): String {
        // Port 0 takes any free loopback port, which the returned URL carries; each call replaces
        // local.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Length 0 sends a chunked body; every path answers with the same text.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
        server.start()
        local = server
        return "http://127.0.0.1:${server.address.port}/"
    }

    /** The application sets up Prefs and Fresco; Start opens MainActivity on Explore with the server's categories. */
    @Test
    fun startListsServerCategories() {
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(StickerApplication.prefs.allStickerPacks.isEmpty())
        val main = main()
        assertEquals("Explore Stickers", main.supportActionBar!!.title)
        assertEquals(0, main.findViewById<TabLayout>(R.id.tabView).selectedTabPosition)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is ExploreFragment)
        assertEquals(all, texts(loaded(main)))
    }

    /** Coming back to the app tells the list that its categories were cleared for the refetch; each fetch's threads end with it. */
    @Test
    fun returnToExplore() {
        // Counts live Volley dispatcher threads; the count taken before the test is the baseline.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher || it is CacheDispatcher } }
        val before = dispatchers()
        val c = Robolectric.buildActivity(MainActivity::class.java, click(splash(), R.id.start)).setup()
        val list = loaded(c.get())
        // Leaving and returning while the list is loaded starts the refetch.
        c.pause().stop().restart().start()
        // Before resume, the list must either have a pending adapter update for the cleared
        // categories or already agree with the adapter's item count.
        assertTrue(list.hasPendingAdapterUpdates() || list.childCount == list.adapter!!.itemCount)
        c.resume()
        assertEquals(all, texts(loaded(c.get())))
        // Waits until the fetches' dispatcher threads have quit, back to the baseline.
        idleUntil { dispatchers() <= before }
    }

    /** Rate sends the market intent, and without a market app shows a toast. */
    @Test
    fun rate() {
        val splash = splash()
        val market = click(splash, R.id.rate)!!
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.talvalia.stickerstoreindia", market.dataString)
        // checkActivities(true) makes starting an intent with no matching activity fail, so the
        // second tap finds no market app and starts nothing.
        shadowOf(splash.application).checkActivities(true)
        assertNull(click(splash, R.id.rate))
        // The expected toast text starts with a space.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())
    }

    /** Share opens the "Choose One" chooser over a text with the store link. */
    @Test
    fun shareApp() {
        val chooser = click(splash(), R.id.share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Choose One", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser carries the real send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The check includes the space after the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.talvalia.stickerstoreindia "))
    }

    /** Settings opens from the splash button and from MainActivity's menu, and shows its title. */
    @Test
    fun settings() {
        val open = click(splash(), R.id.settings)!!
        assertEquals(SettingsActivity::class.java.name, open.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, open).setup().get()
        assertTrue(texts(settings.window.decorView).contains("Settings"))
        val main = main()
        shadowOf(main).clickMenuItem(R.id.main_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Pack icons are downloaded, shown and cached for the next bind; a tap opens the pack. */
    @Test
    fun exploreIcons() {
        val main = main()
        val list = loaded(main)
        // Two packs per category give four icons; each gets a drawable once its download is shown.
        idleUntil { icons(list).size == 4 && icons(list).all { it.drawable != null } }
        for (p in listOf("festivals/diwali", "festivals/holi", "cricket/batting", "cricket/bowling")) {
            // Cached as stored_assets/<category>/<pack>/<pack>_icon.png, for example
            // festivals/diwali/diwali_icon.png.
            assertTrue(p, File(main.filesDir, "stored_assets/$p/${p.substringAfter('/')}_icon.png").isFile)
        }
        (icons(list)[1].parent as View).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(MyStickerDetailActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("Festivals", "festivals", "holi"), listOf("title", "category", "stickerpack").map { open.getStringExtra(it) })
        // With the server gone, any icons that still appear can only come from the cached files.
        StickerServer.stop()
        val old = icons(list)
        // Child 0 of the search bar is its text field; confirming an empty search rebinds both
        // categories.
        val edit = main.findViewById<MaterialSearchBar>(R.id.searchBar).getChildAt(0) as EditText
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Festivals", "Cricket"), titles(list))
        // it !in old proves the views were recreated, so the drawables were set again.
        assertTrue(icons(list).size == 4 && icons(list).all { it.drawable != null && it !in old })
    }

    /** A failing server shows the toast; a category lacking a key leaves the list blank, on both browse screens. */
    @Test
    fun browseErrors() {
        StickerServer.failing = true
        val main = main()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Problem with Internet connection." }
        // A failed fetch leaves the adapter unset rather than empty.
        assertNull(main.findViewById<RecyclerView>(R.id.categoryList).adapter)
        ShadowToast.reset()
        val explore = Robolectric.buildActivity(ExploreActivity::class.java).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Problem with Internet connection." }
        assertNull(explore.findViewById<RecyclerView>(R.id.categoryList).adapter)
        StickerServer.failing = false
        // The second category lacks stickerpack, so only the first is parsed and the list still
        // gets no adapter.
        val url = serve("""[{"id":"1","name":"Festivals","foldername":"festivals","stickerpack":[]},{"id":"2","name":"Cricket"}]""")
        // The tab round trip makes the fragment fetch again from the new URL.
        main.exploreFragment.ROOT_URL = url
        tab(main, 1)
        tab(main, 0)
        idleUntil { main.exploreFragment.categoryModels.size == 1 }
        assertNull(main.findViewById<RecyclerView>(R.id.categoryList).adapter)
        val controller = Robolectric.buildActivity(ExploreActivity::class.java)
        // Set before setup, so the fetch made while the activity is created already uses it.
        controller.get().ROOT_URL = url
        val older = controller.setup().get()
        idleUntil { older.categoryModels.size == 1 }
        assertNull(older.findViewById<RecyclerView>(R.id.categoryList).adapter)
    }

    /** A confirmed search shows categories whose name or a pack name holds the text, ignoring case; closing shows all. */
    @Test
    fun search() {
        val main = main()
        val list = loaded(main)
        val bar = main.findViewById<MaterialSearchBar>(R.id.searchBar)
        val edit = bar.getChildAt(0) as EditText
        // Each search replaces the text and confirms it with the search action.
        fun find(text: String): List<String> {
            edit.setText(text)
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            return titles(list)
        }
        // 's' hits Festivals by its name and Cricket through its pack names, ignoring case.
        assertEquals(listOf("Festivals", "Cricket"), find("s"))
        // HOLI matches only the pack Holi Colours, so Festivals alone is shown.
        assertEquals(listOf("Festivals"), find("HOLI"))
        assertEquals(listOf("Cricket"), find("crick"))
        // Nothing holds kite, so the list is empty rather than unfiltered.
        assertEquals(listOf<String>(), find("kite"))
        // Child 1 of the search bar closes the search and restores every category.
        bar.getChildAt(1).performClick()
        assertEquals(listOf("Festivals", "Cricket"), titles(list))
    }

    /** The tabs swap the fragment in the container and the title. */
    @Test
    fun tabs() {
        val main = main()
        tab(main, 1)
        assertEquals("Saved Stickers", main.supportActionBar!!.title)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is SavedFragment)
        tab(main, 0)
        assertEquals("Explore Stickers", main.supportActionBar!!.title)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is ExploreFragment)
    }

    /** ExploreActivity, registered in the manifest, lists the server's categories. */
    @Test
    fun exploreActivity() {
        val explore = Robolectric.buildActivity(ExploreActivity::class.java).setup().get()
        // getActivityInfo throws NameNotFoundException unless the manifest declares the activity.
        explore.packageManager.getActivityInfo(ComponentName(explore, ExploreActivity::class.java), 0)
        assertEquals(all, texts(loaded(explore)))
    }
}
