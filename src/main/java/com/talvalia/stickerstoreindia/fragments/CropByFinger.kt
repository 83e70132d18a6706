/*
 * Lets the user trace a freehand outline over the image stored as "custom.png" and writes the
 * cut-out back under the same name. init() waits for the first layout. Then initcanvas() loads the
 * image into a view-sized alteredBitmap, whose canvas takes all drawing, and the image is fitted
 * and centred on it. onTouch() records finger points into cropModelArrayList and redraws clipPath.
 * On release crop() closes the path and finds its bounding box. save() clears everything outside
 * the path, cuts out that box, stores the result and notifies the host through
 * OnCropByFingerInteractionListener.
 */
package com.talvalia.stickerstoreindia.fragments

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.getTempBitmapFromInternalAssets
import com.talvalia.stickerstoreindia.saveTempBitmapToInternalAssets

/**
 * The host must implement OnCropByFingerInteractionListener, which onAttach checks; the fragment
 * is also the touch listener of cropImageView.
 */
class CropByFinger : Fragment(), View.OnTouchListener {

    lateinit var cropImageView: ImageView
    lateinit var doneButton: Button
    lateinit var cancelButton: Button
    /**
     * The image as loaded from "custom.png", unscaled; save() falls back to it when no outline has
     * area.
     */
    lateinit var bmp: Bitmap
    lateinit var canvas: Canvas
    lateinit var paint: Paint
    lateinit var cpaint: Paint
    var clipPath: Path? = null
    /**
     * View-sized bitmap that canvas draws into and cropImageView shows; save() replaces it with
     * the cropped result.
     */
    lateinit var alteredBitmap: Bitmap
    var downx: Float = 0f
    var downy: Float = 0f
    var upx: Float = 0f
    var upy: Float = 0f
    /**
     * Bounding box of the outline in view coordinates, reset to the touch-down point on
     * ACTION_DOWN and widened by crop().
     */
    var smallx: Float = 0f
    var smally: Float = 0f
    var largex: Float = 0f
    var largey: Float = 0f
    var viewWidth: Int = 0
    var viewHeight: Int = 0
    lateinit var size: Point
    /**
     * Where the current outline started; every move rebuilds clipPath from this point.
     */
    var tdownx: Float = 0f
    var tdowny: Float = 0f
    /**
     * Points from ACTION_MOVE events in order, from which the path and the bounding box are built;
     * cleared only after layout and on a tap.
     */
    lateinit var cropModelArrayList: ArrayList<CropModel>
    lateinit var temporary_bitmap: Bitmap
    lateinit var display: Display
    /**
     * Milliseconds: a release sooner than this after the touch-down counts as a tap.
     */
    var CLICK_ACTION_THRESHHOLD = 100
    var lastTouchDown: Long = 0

    private var listener: OnCropByFingerInteractionListener? = null
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_crop_by_finger, container, false)

        cropImageView = view.findViewById(R.id.cropImageView)
        doneButton = view.findViewById(R.id.doneButton)
        cancelButton = view.findViewById(R.id.cancelButton)

        return view
    }

    override fun onStart() {
        super.onStart()
        // init() runs on every start, so returning to the fragment reloads the image and shows the
        // help dialog again.
        init()
        cropImageView.setOnTouchListener(this)
        MaterialDialog(context!!).title(text = "Help")
            .message(text = "Draw an outline with your finger around area you want to use as a Sticker")
            .positiveButton(text = "Done") { dialog ->
                dialog.dismiss()
            }.show()
        // Done saves and then notifies the host; Cancel notifies the host without writing
        // anything.
        doneButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                save()
            }
        })
        cancelButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.onCropByFingerDoneClicked()
            }
        })
    }

    private fun save() {
        // An outline with no area (a touch that never moved) cuts nothing, like no outline.
        if (clipPath != null && largex - smallx >= 1 && largey - smally >= 1) {
            val paint = Paint()
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = -0xbdbdbe
            // crop() gave the path INVERSE_WINDING, so this CLEAR fill erases every pixel outside
            // the outline, the translucent tint included, before the SRC_IN pass.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            canvas.drawPath(clipPath!!, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(alteredBitmap, 0f, 0f, paint)

            // Touch points can fall outside the bitmap: smallx -12 becomes 0, and largex 1100 on a
            // 1080-wide bitmap becomes 1080, giving width 1080 - 0; crop() already keeps largey
            // below viewHeight.
            if (smally < 0)
                smally = 0f
            if (smallx < 0)
                smallx = 0f
            if (largex > alteredBitmap.width)
                largex = alteredBitmap.width.toFloat()
            val width = (largex - smallx)
            val height = (largey - smally)
            Log.d("check", "$smallx $smally $largex $largey")
            Log.d("check", "$smallx $smally $width $height")
            // The rectangle comes from the bounds gathered in crop(), kept inside alteredBitmap
            // above; createBitmap throws on one outside it or under 1 px each way.
            alteredBitmap = Bitmap.createBitmap(alteredBitmap, smallx.toInt(), smally.toInt(), width.toInt(), height.toInt())
        } else
            alteredBitmap = bmp

        // The progress dialog is shown before and dismissed after the save, which runs on the
        // calling thread; a failure to show it is printed and ignored.
        try {
            pDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Overwrites the file initcanvas() reads, so the next load sees the cropped image.
        saveTempBitmapToInternalAssets(
            context!!,
            alteredBitmap,
            "custom.png"
        )

        if (pDialog!!.isShowing)
            pDialog!!.dismiss()

        listener?.onCropByFingerDoneClicked()
    }

    private fun init() {

        // A new dialog and point list are made here; the rest waits for layout, since
        // cropImageView is 0 by 0 before that and alteredBitmap is sized from it.
        pDialog = ProgressDialog(context)
        cropModelArrayList = ArrayList<CropModel>()

        val vto = cropImageView.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                viewWidth = cropImageView.width
                viewHeight = cropImageView.height


                // The listener removes itself after its first call, so later layout passes do not
                // reload and redraw the image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    cropImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                else
                    cropImageView.viewTreeObserver.removeGlobalOnLayoutListener(this)

                // The drawing starts again, so an outline traced before the user left goes with it.
                clipPath = null
                cropModelArrayList.clear()
                initcanvas()

                // Fit the bitmap into the view keeping its aspect ratio, centred
                var nh = (bmp.height * viewWidth / bmp.width)
                var nw = viewWidth
                if (nh > viewHeight) {
                    nw = (nw * viewHeight / nh)
                    nh = viewHeight
                }

                val shiftx = (viewWidth - nw) shr 1
                val shifty = (viewHeight - nh) shr 1
                val b = Bitmap.createScaledBitmap(bmp, nw, nh, false)
                canvas.drawBitmap(b, shiftx.toFloat(), shifty.toFloat(), null)

                cropImageView.setImageBitmap(alteredBitmap)
            }
        })
    }

    /**
     * Reads "custom.png" again on every call and throws if it is null; alteredBitmap takes the
     * view size and the image's config, so viewWidth and viewHeight must already be positive.
     */
    private fun initcanvas() {

        bmp = getTempBitmapFromInternalAssets(context!!, "custom.png")!!

        alteredBitmap = Bitmap.createBitmap(viewWidth, viewHeight, bmp.config)
        canvas = Canvas(alteredBitmap)
        paint = Paint()
        paint.color = Color.BLACK
        paint.strokeWidth = 2f
        // The 2-px black stroke used to draw the outline while tracing.
        paint.style = Paint.Style.STROKE
    }

    /**
     * Called by onTouch only after a touch-down, so clipPath is set; close() joins the last point
     * back to the start.
     */
    fun crop() {
        clipPath!!.close()
        clipPath!!.fillType = Path.FillType.INVERSE_WINDING
        // Example: down at (200,300), then moves to (150,320) and (400,900) in a 1600-high view
        // gives smallx 150, smally 300, largex 400, largey 900; the release point added in onTouch
        // is not in the list and does not count.
        for (i in cropModelArrayList.indices) {

            if (cropModelArrayList[i].x < smallx)
                smallx = cropModelArrayList[i].x
            if (cropModelArrayList[i].y < smally)
                smally = cropModelArrayList[i].y

            if (cropModelArrayList[i].x > largex)
                largex = cropModelArrayList[i].x
            if (cropModelArrayList[i].y > largey)
                // Points at or beyond viewHeight never raise the lower bound.
                if (cropModelArrayList[i].y < viewHeight)
                    largey = cropModelArrayList[i].y

        }
        temporary_bitmap = alteredBitmap

        cpaint = Paint()
        cpaint.isAntiAlias = true
        // Tints the area outside the outline with the accent colour at alpha 100 of 255, showing
        // what save() will remove.
        cpaint.color = ContextCompat.getColor(context!!, R.color.colorAccent)
        cpaint.alpha = 100

        canvas.drawPath(clipPath!!, cpaint)
        canvas.drawBitmap(temporary_bitmap, 0f, 0f, cpaint)
    }

    /**
     * Returns true for every event so the view keeps receiving the move and up events of the
     * gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downx = event.x
                downy = event.y

                // Each touch-down starts a new path and restarts the bounds at this point.
                clipPath = Path()
                clipPath!!.moveTo(downx, downy)
                tdownx = downx
                tdowny = downy

                smallx = downx
                smally = downy
                largex = downx
                largey = downy

                lastTouchDown = System.currentTimeMillis()
            }
            MotionEvent.ACTION_MOVE -> {
                upx = event.x
                upy = event.y
                cropModelArrayList.add(CropModel(upx, upy))

                // The whole path is rebuilt from the start point and stroked again on every move,
                // drawn over what canvas already holds.
                clipPath = Path()
                clipPath!!.moveTo(tdownx, tdowny)
                for (i in cropModelArrayList.indices)
                    clipPath!!.lineTo(cropModelArrayList[i].x, cropModelArrayList[i].y)

                canvas.drawPath(clipPath!!, paint)

                cropImageView.invalidate()
                downx = upx
                downy = upy
            }
            MotionEvent.ACTION_UP -> {
                // A short tap resets the drawing to the original image and drops the outline, so
                // save() keeps the whole image
                if (System.currentTimeMillis() - lastTouchDown < CLICK_ACTION_THRESHHOLD) {
                    // Repeats the reload and fit-and-centre steps of the layout listener in
                    // init().
                    clipPath = null
                    cropModelArrayList.clear()
                    initcanvas()

                    var nh = (bmp.height * viewWidth / bmp.width)
                    var nw = viewWidth
                    if (nh > viewHeight) {
                        nw = (nw * viewHeight / nh)
                        nh = viewHeight
                    }

                    val shiftx = (viewWidth - nw) shr 1
                    val shifty = (viewHeight - nh) shr 1
                    val b = Bitmap.createScaledBitmap(bmp, nw, nh, false)
                    canvas.drawBitmap(b, shiftx.toFloat(), shifty.toFloat(), null)

                    cropImageView.setImageBitmap(alteredBitmap)
                } else if (event.x != tdownx || event.y != tdowny) {
                    upx = event.x
                    upy = event.y

                    canvas.drawLine(downx, downy, upx, upy, paint)
                    clipPath!!.lineTo(upx, upy)

                    cropImageView.invalidate()
                    crop()
                }

            }
        }
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host Activity must implement the callback interface or attaching throws.
        if (context is OnCropByFingerInteractionListener)
            listener = context
        else
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        // Callbacks made after detach go nowhere, since every call uses listener?.
        listener = null
    }

    /**
     * The single callback is used both after a save and on cancel.
     */
    interface OnCropByFingerInteractionListener {
        fun onCropByFingerDoneClicked()
    }

    companion object {
        @JvmStatic
        fun newInstance() = CropByFinger()
    }
}
