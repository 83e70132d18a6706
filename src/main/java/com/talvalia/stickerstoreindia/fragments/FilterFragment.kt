/*
 * Shows a sticker image in a GL preview, lets the user pick one of 24 effects from a horizontal
 * list, and on done writes the filtered image back over the same temp file. onStart loads
 * "custom.png" and runs a first pass with no effect. Every finished pass lands in the completion
 * listener, which stores the output in result and rebuilds effectBitmap, a white view-sized canvas
 * with the original scaled and centered. Effect picks filter copies of effectBitmap, so effects
 * never stack. The done handler uses resizedWidth and resizedHeight from the latest pass to crop
 * result and mask it with the original's alpha.
 */
package com.talvalia.stickerstoreindia.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.EffectsAdapter
import com.talvalia.stickerstoreindia.getTempBitmapFromInternalAssets
import com.talvalia.stickerstoreindia.saveTempBitmapToInternalAssets
import com.mukesh.imageproccessing.OnProcessingCompletionListener
import com.mukesh.imageproccessing.PhotoFilter
import com.mukesh.imageproccessing.filters.AutoFix
import com.mukesh.imageproccessing.filters.Brightness
import com.mukesh.imageproccessing.filters.Contrast
import com.mukesh.imageproccessing.filters.CrossProcess
import com.mukesh.imageproccessing.filters.Documentary
import com.mukesh.imageproccessing.filters.DuoTone
import com.mukesh.imageproccessing.filters.FillLight
import com.mukesh.imageproccessing.filters.FishEye
import com.mukesh.imageproccessing.filters.FlipHorizontally
import com.mukesh.imageproccessing.filters.FlipVertically
import com.mukesh.imageproccessing.filters.Grain
import com.mukesh.imageproccessing.filters.Grayscale
import com.mukesh.imageproccessing.filters.Highlight
import com.mukesh.imageproccessing.filters.Lomoish
import com.mukesh.imageproccessing.filters.Negative
import com.mukesh.imageproccessing.filters.None
import com.mukesh.imageproccessing.filters.Posterize
import com.mukesh.imageproccessing.filters.Rotate
import com.mukesh.imageproccessing.filters.Saturate
import com.mukesh.imageproccessing.filters.Sepia
import com.mukesh.imageproccessing.filters.Sharpen
import com.mukesh.imageproccessing.filters.Temperature
import com.mukesh.imageproccessing.filters.Tint
import com.mukesh.imageproccessing.filters.Vignette

class FilterFragment : Fragment() {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so the buttons' null-safe calls do
     * nothing once the fragment is detached.
     */
    private var listener: OnFilterInteractionListener? = null

    lateinit var effectsRecyclerView: RecyclerView

    lateinit var effectView: GLSurfaceView

    lateinit var doneButton: Button
    lateinit var cancelButton: Button

    /**
     * Starts as the loaded image; each completed pass replaces it with a copy scaled to fit the
     * view, which the done handler then uses as the alpha mask.
     */
    lateinit var original: Bitmap
    /**
     * Output of the latest finished pass, read only by the done handler; being lateinit, it must
     * be set by a completed pass before done is tapped.
     */
    lateinit var result: Bitmap

    lateinit var photoFilter: PhotoFilter
    /**
     * Size of the fitted image inside effectBitmap, computed in the completion listener and reused
     * by the done handler to crop result; both stay zero until the first pass finishes.
     */
    var resizedWidth = 0
    var resizedHeight = 0

    /**
     * View-sized white canvas with the fitted original drawn centered; it is the unfiltered base
     * that every effect pick starts from.
     */
    lateinit var effectBitmap: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_filter, container, false)
        effectsRecyclerView = view.findViewById(R.id.effectsRecyclerView)
        effectView = view.findViewById(R.id.effectView)
        doneButton = view.findViewById(R.id.doneButton)
        cancelButton = view.findViewById(R.id.cancelButton)
        return view
    }

    override fun onStart() {
        super.onStart()

        // Re-read on every start; the !! makes a null context or a missing or unreadable file
        // throw here.
        original =
            getTempBitmapFromInternalAssets(
                this.context!!,
                "custom.png"
            )!!

        // Mutable ARGB_8888 copy handed to the first pass, so the filter never works on original
        // itself.
        var bitmapIn=original.copy(Bitmap.Config.ARGB_8888, true)

        // PhotoFilter renders into effectView, and the listener below runs after each applyEffect
        // call, including the initial one.
        photoFilter = PhotoFilter(effectView, object :
            OnProcessingCompletionListener {
            override fun onProcessingComplete(bitmap: Bitmap) {
                result = bitmap

                // Fit the original into the effect view's size, centered on white
                effectBitmap = Bitmap.createBitmap(
                    effectView.width,
                    effectView.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(effectBitmap)
                resizedWidth = effectBitmap.width
                // Fit to width first, then shrink to height if needed; for example, a 200x400
                // original in a 300x300 view gives 300x600, which is too tall, so the width
                // becomes 300*300/600 = 150 and the height 300.
                resizedHeight =
                    original.height * effectBitmap.width / original.width
                if (resizedHeight > effectBitmap.height) {
                    resizedWidth =
                        resizedWidth * effectBitmap.height / resizedHeight
                    resizedHeight = effectBitmap.height
                }
                canvas.drawColor(Color.WHITE)
                // original is overwritten with the scaled version, so later passes rescale the
                // already fitted copy.
                original = Bitmap.createScaledBitmap(
                    original,
                    resizedWidth,
                    resizedHeight,
                    false
                )
                // Offsets center the image; in the example above x = (300-150)/2 = 75 and y = 0,
                // leaving white bars on the left and right.
                canvas.drawBitmap(
                    original,
                    ((effectBitmap.width - resizedWidth) / 2).toFloat(),
                    ((effectBitmap.height - resizedHeight) / 2).toFloat(),
                    Paint()
                )
            }
        })

        // Initial pass with the no-op effect; its completion first builds effectBitmap and sets
        // result, which clickListner and the done button depend on.
        photoFilter.applyEffect(bitmapIn, None())

        effectsRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The adapter reports each tapped position to clickListner.
        effectsRecyclerView.adapter  = EffectsAdapter { pos -> clickListner(pos) }

        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Crop the filtered image and keep only the original's opaque pixels
                val save = Bitmap.createBitmap(result, (result.width-resizedWidth)/2, (result.height-resizedHeight)/2, resizedWidth, resizedHeight)
                val canvas = Canvas(save)
                val paint = Paint()
                // DST_IN keeps the filtered pixels but multiplies their alpha by original's, so
                // areas transparent in the sticker stay transparent; both bitmaps are resizedWidth
                // by resizedHeight, so they line up at 0,0.
                paint.setXfermode(
                    PorterDuffXfermode(
                        PorterDuff.Mode.DST_IN
                    )
                )

                canvas.drawBitmap(original, 0f, 0f, paint)
                // Overwrites the same file onStart read, so whatever runs after the callback sees
                // the filtered image.
                saveTempBitmapToInternalAssets(this@FilterFragment.context!!, save, "custom.png")
                listener?.onFilterDoneClicked()
            }
        })

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Cancel fires the same callback as done but skips the save, leaving custom.png
                // unchanged.
                listener?.onFilterDoneClicked()
            }
        })


    }


    // Applies the effect at the given position of the effects list
    private fun clickListner(pos:Int){
        // Each effect gets its own mutable copy, so effectBitmap stays the unfiltered base.
        // Nothing to apply to until the first processing round has made effectBitmap.
        if (!::effectBitmap.isInitialized) return
        val bitmap=effectBitmap.copy(Bitmap.Config.ARGB_8888, true)
        // Positions 0 to 23 map to effects in this fixed order; any other position matches no
        // branch and applies nothing.
        when (pos) {
            0 -> {
                // Re-running the no-op effect on the base restores the unfiltered preview.
                photoFilter.applyEffect(bitmap, None())
            }

            1 -> {
                photoFilter.applyEffect(bitmap, AutoFix())
            }
            2 -> {
                photoFilter.applyEffect(bitmap, Highlight())
            }
            3 -> {
                photoFilter.applyEffect(bitmap, Brightness())
            }
            4 -> {
                photoFilter.applyEffect(bitmap, Contrast())
            }
            5 -> {
                photoFilter.applyEffect(bitmap, CrossProcess())
            }
            6 -> {
                photoFilter.applyEffect(bitmap, Documentary())
            }
            7 -> {
                photoFilter.applyEffect(bitmap, DuoTone())
            }
            8 -> {
                photoFilter.applyEffect(bitmap, FillLight())
            }
            9 -> {
                photoFilter.applyEffect(bitmap, FishEye())
            }
            10 -> {
                photoFilter.applyEffect(bitmap, FlipHorizontally())
            }
            11 -> {
                photoFilter.applyEffect(bitmap, FlipVertically())
            }
            12 -> {
                photoFilter.applyEffect(bitmap, Grain());
            }
            13 -> {
                photoFilter.applyEffect(bitmap, Grayscale())
            }
            14 -> {
                photoFilter.applyEffect(bitmap, Lomoish())
            }
            15 -> {
                photoFilter.applyEffect(bitmap, Negative())
            }
            16 -> {
                photoFilter.applyEffect(bitmap, Posterize())
            }
            17 -> {
                photoFilter.applyEffect(bitmap, Rotate())
            }
            18 -> {
                photoFilter.applyEffect(bitmap, Saturate())
            }
            19 -> {
                photoFilter.applyEffect(bitmap, Sepia())
            }
            20 -> {
                photoFilter.applyEffect(bitmap, Sharpen())
            }
            21 -> {
                photoFilter.applyEffect(bitmap, Temperature())
            }
            22 -> {
                photoFilter.applyEffect(bitmap, Tint())
            }
            23 -> {
                photoFilter.applyEffect(bitmap, Vignette())
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the callback interface; any other host makes attaching throw.
        if (context is OnFilterInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Single callback, fired by both the done and the cancel button.
     */
    interface OnFilterInteractionListener {
        fun onFilterDoneClicked()
    }

    companion object {
        /**
         * Takes no arguments, because the fragment reads its image from custom.png in onStart
         * rather than from a bundle.
         */
        @JvmStatic
        fun newInstance() = FilterFragment()
    }
}
