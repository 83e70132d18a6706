/*
 * Shows the app starting with StickerServer running: the splash screen, then the main screen once
 * its category list fills. It prints where each screenshot is saved, along with the main screen's
 * title and its visible texts.
 */
package com.talvalia.stickerstoreindia

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.activities.MainActivity
import com.talvalia.stickerstoreindia.activities.SplashActivity
import com.talvalia.stickerstoreindia.host.StickerServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's start: run by `mvn test -Dtest=StartApp` (README); Robolectric is the host. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StickerServer.start()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            println("Splash screen: " + screenshot(splash, "splash"))
            splash.findViewById<android.view.View>(R.id.start).performClick()
            val next: Intent = shadowOf(splash).nextStartedActivity
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            val list = main.findViewById<RecyclerView>(R.id.categoryList)
            // Waits for items and laid-out rows, so the screenshot and the texts show a filled
            // list.
            idleUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
            println("${main.supportActionBar?.title}: " + texts(main.window.decorView).joinToString(" | "))
            println("Main screen: " + screenshot(main, "main"))
        } finally {
            // Stopped in finally, so a failed step still shuts the server down.
            StickerServer.stop()
        }
    }
}
