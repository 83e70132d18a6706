// Stand-in for the CropIwa library (com.steelkiwi.cropiwa): shows an image under a crop frame and saves the framed crop.
package com.steelkiwi.cropiwa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig
import java.io.File
import java.io.FileOutputStream

/**
 * This stub has no touch handling, so the image can't be panned or zoomed and the frame stays
 * where setImageUri put it, unlike the library's view.
 */
class CropIwaView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface CropSaveCompleteListener {
        fun onCroppedRegionSaved(uri: Uri)
    }

    interface ErrorListener {
        fun onError(e: Throwable?)
    }

    private val overlayConfig = CropIwaOverlayConfig().also { it.onApply = { invalidate() } }
    private var image: Bitmap? = null
    // The frame in the image's own pixels: a centred square of 80% of the shorter side.
    private val cropRect = RectF()
    private var saveListener: CropSaveCompleteListener? = null
    private var errorListener: ErrorListener? = null

    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setImageUri(uri: Uri) {
        val bitmap = if (uri.scheme == "file") BitmapFactory.decodeFile(uri.path)
        else context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        image = bitmap
        if (bitmap != null) {
            val side = 0.8f * minOf(bitmap.width, bitmap.height)
            cropRect.set(0f, 0f, side, side)
            cropRect.offset((bitmap.width - side) / 2, (bitmap.height - side) / 2)
        }
        invalidate()
    }

    fun configureOverlay(): CropIwaOverlayConfig = overlayConfig

    fun setCropSaveCompleteListener(listener: CropSaveCompleteListener) {
        saveListener = listener
    }

    fun setErrorListener(listener: ErrorListener) {
        errorListener = listener
    }

    /**
     * Here the crop, the save and the listener call all run on the calling thread before crop
     * returns, while the library crops and saves in the background.
     */
    fun crop(saveConfig: CropIwaSaveConfig) {
        try {
            val source = image ?: throw IllegalStateException("No image to crop")
            val r = Rect()
            cropRect.round(r)
            val region = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height())
                .copy(Bitmap.Config.ARGB_8888, true)
            val result = overlayConfig.shape.getMask().applyMaskTo(region)
            val uri = saveConfig.dstUri
            val out = if (uri.scheme == "file") FileOutputStream(File(uri.path!!))
            else context.contentResolver.openOutputStream(uri)!!
            out.use { result.compress(saveConfig.compressFormat, saveConfig.quality, it) }
            saveListener?.onCroppedRegionSaved(uri)
        } catch (e: Exception) {
            errorListener?.onError(e)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = image ?: return
        if (width == 0 || height == 0) return
        // The image is fitted and centred in the view.
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate((width - bitmap.width * scale) / 2, (height - bitmap.height * scale) / 2)
        canvas.drawBitmap(bitmap, matrix, imagePaint)

        val bounds = RectF()
        matrix.mapRect(bounds, cropRect)
        val shape = overlayConfig.shape
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(0x99000000.toInt())
        shape.clearArea(canvas, bounds, clearPaint)
        canvas.restoreToCount(layer)
        shape.drawBorders(canvas, bounds, borderPaint)
    }
}
