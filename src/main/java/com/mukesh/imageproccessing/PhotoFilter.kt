/*
 * Applies one effect to a bitmap on the CPU, fits the result into the effect view, sets it as the
 * view's background and passes it to the listener. applyEffect waits through a one-shot layout
 * listener until the view has a size, then process dispatches on the Filter subclass. Most effects
 * go through each, which rewrites every pixel's RGB in an array, keeps alpha and writes back into
 * the mutable copy. Filters without a case, such as None, pass through unchanged.
 */
package com.mukesh.imageproccessing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.opengl.GLSurfaceView
import android.view.View
import com.mukesh.imageproccessing.filters.*
import java.util.Random
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Computes each effect on the CPU (no GL) and shows the result as the effect view's background.
 */
class PhotoFilter(
    private val effectView: GLSurfaceView,
    private val listener: OnProcessingCompletionListener
) {

    fun applyEffect(bitmap: Bitmap, filter: Filter) {
        val v = effectView
        if (v.width > 0 && v.height > 0) {
            // Effects write into this mutable ARGB_8888 copy with setPixels, so the caller's
            // bitmap stays as it was.
            val out = fit(process(bitmap.copy(Bitmap.Config.ARGB_8888, true), filter), v.width, v.height)
            v.background = BitmapDrawable(v.resources, out)
            listener.onProcessingComplete(out)
        } else v.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int
            ) {
                if (view.width == 0 || view.height == 0) return
                // Removed before posting so the effect runs once rather than on every later
                // layout.
                view.removeOnLayoutChangeListener(this)
                // Posted to run after this layout pass, when applyEffect takes the sized branch.
                view.post { applyEffect(bitmap, filter) }
            }
        })
    }

    /**
     * Contrast 2 gives lin(2, -128): 128 stays 128, and 200 becomes 272, clamped to 255. Posterize
     * maps 0..63, 64..127, 128..191 and 192..255 to 0, 85, 170 and 255.
     */
    private fun process(b: Bitmap, f: Filter): Bitmap = when (f) {
        is AutoFix -> autoFix(b, f.scale)
        is Brightness -> mat(b, lin(f.brightness, 0f))
        is Contrast -> mat(b, lin(f.contrast, 128 * (1 - f.contrast)))
        is CrossProcess -> mat(b, lin(1.2f, -15f, 1.1f, -5f, .8f, 40f))
        is Documentary -> vignette(mat(mat(b, sat(.2f)), lin(1.2f, -25f)), .6f)
        is DuoTone -> each(b) { _, r, g, bl ->
            val l = (.299f * r + .587f * g + .114f * bl) / 255
            // l is luminance from 0 to 1; at l = 0.25 each channel is three quarters secondColor
            // and one quarter firstColor.
            rgb(mix(f.secondColor, f.firstColor, l, 16), mix(f.secondColor, f.firstColor, l, 8), mix(f.secondColor, f.firstColor, l, 0))
        }
        is FillLight -> ch(b) { 255 * (it / 255f).pow(1 / (1 + f.strength)) }
        is FishEye -> fishEye(b, f.scale)
        is FlipHorizontally -> turn(b, Matrix().apply { setScale(-1f, 1f) })
        is FlipVertically -> turn(b, Matrix().apply { setScale(1f, -1f) })
        is Grain -> Random(7).let { rnd ->
            each(b) { _, r, g, bl ->
                val n = (rnd.nextFloat() - .5f) * f.strength * 80
                // The fixed seed 7 repeats the same noise; the same n, within strength * 40 of
                // zero, goes on all three channels.
                rgb(r + n, g + n, bl + n)
            }
        }
        is Grayscale -> mat(b, sat(0f))
        is Highlight -> ch(b) { (it / 255f - f.black) / (f.white - f.black) * 255 }
        is Lomoish -> vignette(mat(mat(b, sat(1.4f)), lin(1.3f, -38f)), .8f)
        is Negative -> mat(b, lin(-1f, 255f))
        is Posterize -> ch(b) { (it.toInt() / 64 * 85).toFloat() }
        is Rotate -> turn(b, Matrix().apply { setRotate(f.angle.toFloat()) })
        is Saturate -> mat(b, sat(1 + f.scale))
        is Sepia -> mat(b, floatArrayOf(.393f, .769f, .189f, 0f, 0f, .349f, .686f, .168f, 0f, 0f, .272f, .534f, .131f, 0f, 0f))
        is Sharpen -> sharpen(b, f.scale)
        is Temperature -> (f.scale - .5f).times(100).let { mat(b, lin(1f, it, 1f, 0f, 1f, -it)) }
        is Tint -> mat(b, lin(.5f, Color.red(f.tint) / 2f, .5f, Color.green(f.tint) / 2f, .5f, Color.blue(f.tint) / 2f))
        is Vignette -> vignette(b, f.scale)
        else -> b
    }

    // The processed image fitted (aspect kept) and centred in a w x h bitmap, transparent around.
    private fun fit(b: Bitmap, w: Int, h: Int): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        var dw = w
        // Full width first, with the height scaled to keep the aspect: 400x300 into 1080x1920
        // gives 1080x810.
        var dh = b.height * w / b.width
        // Too tall, so fit the height instead: 300x600 into 1080x1920 gives dh 2160, so 960x1920.
        if (dh > h) { dw = w * h / dh; dh = h }
        val l = (w - dw) / 2
        val t = (h - dh) / 2
        Canvas(out).drawBitmap(b, null, Rect(l, t, l + dw, t + dh), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    private fun px(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    // Replaces each pixel's colour by f(index, r, g, b), keeping its alpha.
    private inline fun each(b: Bitmap, f: (Int, Int, Int, Int) -> Int): Bitmap {
        val p = px(b)
        for (i in p.indices) {
            val c = p[i]
            // -0x1000000 keeps the source alpha; 0xFFFFFF drops the opaque alpha that Color.rgb
            // puts in f's result.
            p[i] = (c and -0x1000000) or (f(i, c shr 16 and 255, c shr 8 and 255, c and 255) and 0xFFFFFF)
        }
        b.setPixels(p, 0, b.width, 0, 0, b.width, b.height)
        return b
    }

    private inline fun ch(b: Bitmap, f: (Float) -> Float) =
        each(b) { _, r, g, bl -> rgb(f(r.toFloat()), f(g.toFloat()), f(bl.toFloat())) }

    private fun c(v: Float) = (v + .5f).toInt().coerceIn(0, 255)

    private fun rgb(r: Float, g: Float, b: Float) = Color.rgb(c(r), c(g), c(b))

    private fun mix(from: Int, to: Int, k: Float, sh: Int) = (from shr sh and 255) * (1 - k) + (to shr sh and 255) * k

    // Colour matrix rows r, g, b as in ColorMatrix (5 floats each; the alpha column is ignored).
    private fun mat(b: Bitmap, m: FloatArray) = each(b) { _, r, g, bl ->
        rgb(m[0] * r + m[1] * g + m[2] * bl + m[4], m[5] * r + m[6] * g + m[7] * bl + m[9], m[10] * r + m[11] * g + m[12] * bl + m[14])
    }

    /**
     * Each channel becomes k * value + offset; green and blue default to red's pair, so lin(-1,
     * 255) maps 200 to 55.
     */
    private fun lin(kr: Float, or: Float, kg: Float = kr, og: Float = or, kb: Float = kr, ob: Float = or) =
        floatArrayOf(kr, 0f, 0f, 0f, or, 0f, kg, 0f, 0f, og, 0f, 0f, kb, 0f, ob)

    private fun sat(s: Float) = ColorMatrix().apply { setSaturation(s) }.array

    /**
     * Returns a new bitmap; 90 or 270 degrees swap width and height.
     */
    private fun turn(b: Bitmap, m: Matrix) = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, false)

    private fun vignette(b: Bitmap, s: Float): Bitmap {
        val w = b.width
        val cx = w / 2f
        val cy = b.height / 2f
        return each(b) { i, r, g, bl ->
            val k = 1 - s * ((i % w - cx).pow(2) + (i / w - cy).pow(2)) / (cx * cx + cy * cy)
            rgb(r * k, g * k, bl * k)
        }
    }

    private fun autoFix(b: Bitmap, s: Float): Bitmap {
        var lo = 255
        var hi = 0
        // Transparent pixels are skipped; lo and hi span all channels together, keeping the colour
        // balance.
        for (c in px(b)) if (c ushr 24 != 0) {
            lo = min(lo, min(c shr 16 and 255, min(c shr 8 and 255, c and 255)))
            hi = max(hi, max(c shr 16 and 255, max(c shr 8 and 255, c and 255)))
        }
        // No visible pixels leave lo at 255 and hi at 0, so b returns unchanged. Otherwise, with
        // lo 50 and hi 200, 125 moves toward 127.5 by s: 126.25 at s = 0.5.
        return if (hi <= lo) b else ch(b) { it + ((it - lo) * 255 / (hi - lo) - it) * s }
    }

    // Sum of a channel over the four neighbours of pixel i, clamped at the edges.
    private fun nb(p: IntArray, w: Int, h: Int, i: Int, sh: Int): Int {
        val x = i % w
        val y = i / w
        return (p[y * w + max(x - 1, 0)] shr sh and 255) + (p[y * w + min(x + 1, w - 1)] shr sh and 255) +
            (p[max(y - 1, 0) * w + x] shr sh and 255) + (p[min(y + 1, h - 1) * w + x] shr sh and 255)
    }

    private fun sharpen(b: Bitmap, s: Float): Bitmap {
        // each rewrites its own array as it goes, so neighbours come from this unchanged snapshot.
        val p = px(b)
        val w = b.width
        val h = b.height
        // Value 100, neighbours all 80, s = 0.5: 100 + 0.5 * (400 - 320) = 140.
        return each(b) { i, r, g, bl ->
            rgb(r + s * (4 * r - nb(p, w, h, i, 16)), g + s * (4 * g - nb(p, w, h, i, 8)), bl + s * (4 * bl - nb(p, w, h, i, 0)))
        }
    }

    // Magnifies the centre: a pixel at normalised radius d takes the one at radius d^(1 + s).
    private fun fishEye(b: Bitmap, s: Float): Bitmap {
        val p = px(b)
        val w = b.width
        val h = b.height
        val cx = w / 2f
        val cy = h / 2f
        val q = IntArray(p.size) { i ->
            val dx = i % w - cx
            val dy = i / w - cy
            // The ratio is at most 1, so s > 0 samples nearer the centre and s = 0 changes
            // nothing.
            val k = (hypot(dx, dy) / hypot(cx, cy)).pow(s)
            p[(cy + dy * k).toInt().coerceIn(0, h - 1) * w + (cx + dx * k).toInt().coerceIn(0, w - 1)]
        }
        b.setPixels(q, 0, w, 0, 0, w, h)
        return b
    }
}
