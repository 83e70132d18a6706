// Stand-in for the CropIwa library (com.steelkiwi.cropiwa): the crop frame's settings.
package com.steelkiwi.cropiwa.config

import com.steelkiwi.cropiwa.shape.CropIwaRectShape
import com.steelkiwi.cropiwa.shape.CropIwaShape

class CropIwaOverlayConfig {
    // The frame here has a fixed size, so it is never resized by touch.
    val isDynamicCrop = false
    internal var shape: CropIwaShape = CropIwaRectShape(this)
    internal var onApply: (() -> Unit)? = null

    fun setCropShape(shape: CropIwaShape): CropIwaOverlayConfig {
        this.shape = shape
        return this
    }

    fun apply() {
        onApply?.invoke()
    }
}
