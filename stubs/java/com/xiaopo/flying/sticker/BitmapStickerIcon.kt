// Stand-in for the Sticker library (com.xiaopo.flying.sticker): an icon drawn at a corner of the selected sticker.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.drawable.Drawable

class BitmapStickerIcon(private val drawable: Drawable?, val gravity: Int) {
    var iconEvent: StickerIconEvent? = null
    var x = 0f
    var y = 0f

    fun draw(canvas: Canvas, radius: Float) {
        drawable ?: return
        drawable.setBounds((x - radius).toInt(), (y - radius).toInt(), (x + radius).toInt(), (y + radius).toInt())
        drawable.draw(canvas)
    }

    companion object {
        // Index of the corner in Sticker.mappedCorners().
        const val LEFT_TOP = 0
        const val RIGHT_TOP = 1
        const val LEFT_BOTTOM = 2
        const val RIGHT_BOTOM = 3
    }
}
