// Stand-in for the Sticker library (com.xiaopo.flying.sticker): a sticker showing one line of text.
package com.xiaopo.flying.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import kotlin.math.ceil

/**
 * Draws one padded line of text with its own paint; resizeText grows the box to fit the text,
 * whereas the library's resizeText shrinks the text size to fit fixed bounds.
 */
class TextSticker(context: Context) : Sticker() {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32f, context.resources.displayMetrics)
    }
    private val padding = paint.textSize / 4
    private var content = ""
    private var boxWidth = 0
    private var boxHeight = 0

    override val width: Int
        get() = boxWidth

    override val height: Int
        get() = boxHeight

    fun setText(text: String?): TextSticker {
        content = text ?: ""
        return this
    }

    fun setTextColor(color: Int): TextSticker {
        paint.color = color
        return this
    }

    fun setTypeface(typeface: Typeface?): TextSticker {
        paint.typeface = typeface
        return this
    }

    // Sizes the sticker's box to hold the current text in the current font.
    fun resizeText(): TextSticker {
        val metrics = paint.fontMetrics
        boxWidth = ceil(paint.measureText(content) + 2 * padding).toInt()
        boxHeight = ceil(metrics.descent - metrics.ascent + 2 * padding).toInt()
        return this
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.concat(matrix)
        canvas.drawText(content, padding, padding - paint.fontMetrics.ascent, paint)
        canvas.restore()
    }
}
