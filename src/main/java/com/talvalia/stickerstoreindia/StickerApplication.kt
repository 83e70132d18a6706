/*
 * Creates the shared Prefs holder when the process starts, before any activity runs, and then
 * initializes Fresco for image loading.
 */
package com.talvalia.stickerstoreindia

import androidx.multidex.MultiDexApplication
import com.facebook.drawee.backends.pipeline.Fresco

class StickerApplication: MultiDexApplication() {

    companion object{
        lateinit var prefs: Prefs
    }
    override fun onCreate() {

        prefs= Prefs(applicationContext)
        super.onCreate()
        Fresco.initialize(this)
    }
}
