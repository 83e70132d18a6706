// Stand-in for the Sticker library (com.xiaopo.flying.sticker): base of the items a StickerView places.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.Matrix

abstract class Sticker {
    // Maps the sticker's own box (0, 0, width, height) onto the view.
    val matrix = Matrix()

    abstract val width: Int
    abstract val height: Int

    abstract fun draw(canvas: Canvas)

    // Corners in view coordinates: left top, right top, left bottom, right bottom.
    fun mappedCorners(): FloatArray {
        val w = width.toFloat()
        val h = height.toFloat()
        val points = floatArrayOf(0f, 0f, w, 0f, 0f, h, w, h)
        matrix.mapPoints(points)
        return points
    }

    fun mappedCenter(): FloatArray {
        val point = floatArrayOf(width / 2f, height / 2f)
        matrix.mapPoints(point)
        return point
    }

    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return point[0] in 0f..width.toFloat() && point[1] in 0f..height.toFloat()
    }
}
