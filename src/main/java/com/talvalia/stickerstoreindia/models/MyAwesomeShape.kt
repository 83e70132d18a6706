/*
 * A crop shape for the CropIwa overlay, drawn from bitmap assets numbered by pos. The overlay
 * calls clearArea and drawBorders, and both load "line_shapes/<pos>.png", stretch it to the crop
 * bounds and draw it at their top-left corner. getMask hands the cropper a mask that loads
 * "shapes/<pos>.png" and erases the cropped bitmap wherever that image is opaque. Nothing is
 * cached, so every draw and every mask reloads and copies its asset.
 */
package com.talvalia.stickerstoreindia.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.talvalia.stickerstoreindia.getBitmapFromAsset
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig
import com.steelkiwi.cropiwa.shape.CropIwaShape
import com.steelkiwi.cropiwa.shape.CropIwaShapeMask

/**
 * [CropIwaShape] whose outline and mask are drawn from the bitmap assets chosen by [pos].
 */
class MyAwesomeShape(val context: Context, pos: Int, config: CropIwaOverlayConfig?) : CropIwaShape(config) {

    private var clipPath: Path
    val pos: Int = pos

    init {
        clipPath = Path()
    }

    override fun clearArea(canvas: Canvas?, cropBounds: RectF?, clearPaint: Paint?) {
        // The asset is copied into a mutable ARGB_8888 bitmap and scaled without filtering;
        // cropBounds!! throws if the bounds are null, and toInt truncates, so bounds of 300.7 by
        // 200.2 give a 300 by 200 bitmap.
        val temp = getBitmapFromAsset(context, "line_shapes/$pos.png").copy(Bitmap.Config.ARGB_8888, true)

        val result = Bitmap.createScaledBitmap(
                temp,
                cropBounds!!.width().toInt(),
                cropBounds.height().toInt(),
                false)

        // Draws with the library's clear paint instead of erasing a rectangle.
        canvas?.drawBitmap(result, cropBounds.left, cropBounds.top, clearPaint)
    }

    override fun drawBorders(canvas: Canvas?, cropBounds: RectF?, paint: Paint?) {
        val temp = getBitmapFromAsset(context, "line_shapes/$pos.png").copy(Bitmap.Config.ARGB_8888, true)

        val result = Bitmap.createScaledBitmap(
                temp,
                cropBounds!!.width().toInt(),
                cropBounds.height().toInt(),
                false)

        canvas?.drawBitmap(result, cropBounds.left, cropBounds.top, paint)
        // With dynamic crop on, the bounding rectangle is stroked over the outline.
        if (overlayConfig.isDynamicCrop) {
            canvas?.drawRect(cropBounds, paint)
        }
    }

    /**
     * A fresh mask holding context and pos is built on every call.
     */
    override fun getMask(): CropIwaShapeMask {
        return OvalShapeMask(context, pos)
    }

    private class OvalShapeMask(val context: Context, val pos: Int) : CropIwaShapeMask {
        override fun applyMaskTo(croppedRegion: Bitmap): Bitmap {
            // croppedRegion must be mutable, since the Canvas constructor rejects immutable
            // bitmaps.
            croppedRegion.setHasAlpha(true)

            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val c = Canvas(croppedRegion)

            val temp = getBitmapFromAsset(context, "shapes/$pos.png").copy(Bitmap.Config.ARGB_8888, true)

            val result = Bitmap.createScaledBitmap(
                    temp,
                    croppedRegion.width,
                    croppedRegion.height,
                    false)

            // Cut the shape bitmap's opaque pixels out of the cropped region
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            c.drawBitmap(result, 0f, 0f, p)

            // The same bitmap is returned, modified in place.
            return croppedRegion
        }

    }

}
