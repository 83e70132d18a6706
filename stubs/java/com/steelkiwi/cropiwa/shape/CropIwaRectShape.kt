// Stand-in for the CropIwa library (com.steelkiwi.cropiwa): the rectangular crop frame.
package com.steelkiwi.cropiwa.shape

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig

class CropIwaRectShape(config: CropIwaOverlayConfig?) : CropIwaShape(config) {

    override fun clearArea(canvas: Canvas?, cropBounds: RectF?, clearPaint: Paint?) {
        canvas?.drawRect(cropBounds!!, clearPaint!!)
    }

    override fun drawBorders(canvas: Canvas?, cropBounds: RectF?, paint: Paint?) {
        canvas?.drawRect(cropBounds!!, paint!!)
    }

    // A rectangle keeps the whole cropped region.
    override fun getMask(): CropIwaShapeMask = object : CropIwaShapeMask {
        override fun applyMaskTo(croppedRegion: Bitmap) = croppedRegion
    }
}
