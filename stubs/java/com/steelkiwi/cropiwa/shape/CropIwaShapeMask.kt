// Stand-in for the CropIwa library (com.steelkiwi.cropiwa): the mask a shape applies to the cropped region.
package com.steelkiwi.cropiwa.shape

import android.graphics.Bitmap

interface CropIwaShapeMask {
    fun applyMaskTo(croppedRegion: Bitmap): Bitmap
}
