// Stand-in for the CropIwa library (com.steelkiwi.cropiwa): base of the crop frame shapes.
package com.steelkiwi.cropiwa.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig

abstract class CropIwaShape(config: CropIwaOverlayConfig?) {

    val overlayConfig: CropIwaOverlayConfig = config ?: CropIwaOverlayConfig()

    // Clears the framed area out of the dimmed overlay.
    abstract fun clearArea(canvas: Canvas?, cropBounds: RectF?, clearPaint: Paint?)

    abstract fun drawBorders(canvas: Canvas?, cropBounds: RectF?, paint: Paint?)

    abstract fun getMask(): CropIwaShapeMask
}
