// Stand-in for the CropIwa library (com.steelkiwi.cropiwa): where and how a crop is saved.
package com.steelkiwi.cropiwa.config

import android.graphics.Bitmap
import android.net.Uri

class CropIwaSaveConfig private constructor(
    internal val dstUri: Uri,
    internal val compressFormat: Bitmap.CompressFormat,
    internal val quality: Int
) {
    class Builder(private val dstUri: Uri) {
        private var format = Bitmap.CompressFormat.PNG
        private var quality = 90

        fun setCompressFormat(format: Bitmap.CompressFormat): Builder {
            this.format = format
            return this
        }

        fun setQuality(quality: Int): Builder {
            this.quality = quality
            return this
        }

        fun build() = CropIwaSaveConfig(dstUri, format, quality)
    }
}
