package com.mukesh.imageproccessing

import android.graphics.Bitmap

/**
 * Receives the effect view sized bitmap that PhotoFilter.applyEffect produced.
 */
interface OnProcessingCompletionListener {
    fun onProcessingComplete(bitmap: Bitmap)
}
