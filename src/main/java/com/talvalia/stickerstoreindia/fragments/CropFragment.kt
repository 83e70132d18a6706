/*
 * Lets the user crop the image stored at temp_files/custom.png in the app's files directory, then
 * hands control back to the host activity. Views are bound in onCreateView, and onStart loads the
 * image and wires up the crop view, the buttons and the shape picker. Pressing done crops the
 * image and writes it as a PNG over the same file. A successful save, a crop error and cancel all
 * end in the same host callback. The host must implement OnCropInteractionListener; it is captured
 * in onAttach and cleared in onDetach.
 */
package com.talvalia.stickerstoreindia.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.ShapesAdapter
import com.talvalia.stickerstoreindia.models.MyAwesomeShape
import com.steelkiwi.cropiwa.CropIwaView
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig
import com.steelkiwi.cropiwa.shape.CropIwaRectShape
import java.io.File

class CropFragment : Fragment() {

    /**
     * Assigned in onCreateView, so onStart depends on that method having run first.
     */
    lateinit var cropView: CropIwaView
    lateinit var doneButton: Button
    lateinit var cancelButton: Button
    lateinit var shapesRecyclerView: RecyclerView

    /**
     * Calls go through ?. so nothing is delivered while the fragment is detached.
     */
    private var listener: OnCropInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_crop, container, false)
        shapesRecyclerView = view.findViewById(R.id.shapesRecyclerView)
        cropView = view.findViewById(R.id.crop_view)
        doneButton = view.findViewById(R.id.doneButton)
        cancelButton = view.findViewById(R.id.cancelButton)

        return view
    }

    override fun onStart() {
        super.onStart()

        //Set image to crop
        val fileUri = Uri.fromFile(File(activity!!.filesDir, "temp_files/custom.png"))
        // The source image is read from the app's private files directory, and done writes back to
        // this same path.
        cropView.setImageUri(fileUri)
        cropView.setCropSaveCompleteListener(
            object : CropIwaView.CropSaveCompleteListener {
                // The uri is ignored, since the host already knows the output path; the callback
                // only signals that cropping finished.
                override fun onCroppedRegionSaved(uri: Uri) {
                    listener?.onCropDoneClicked()
                }
            }
        )

        // On failure the host is still notified after the toast, so the crop screen closes just as
        // it does on success.
        cropView.setErrorListener(object : CropIwaView.ErrorListener {
            override fun onError(e: Throwable?) {
                Toast.makeText(activity, "Error while cropping.", Toast.LENGTH_SHORT).show()
                listener?.onCropDoneClicked()
            }
        })


        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cropped image overwrites the source file
                var fileCropedUri = Uri.fromFile(File(activity!!.filesDir, "temp_files/custom.png"))
                // The result does not come back from this call; it arrives through the save or
                // error listener registered above, as a PNG at quality 100.
                cropView.crop(
                    CropIwaSaveConfig.Builder(fileCropedUri)
                        .setCompressFormat(Bitmap.CompressFormat.PNG)
                        .setQuality(100)
                        .build()
                )
            }
        })

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Skips cropping, so the file keeps its original image; the host gets the same
                // callback as for done and cannot tell the two apart.
                listener?.onCropDoneClicked()
            }
        })

        //Set recycler view
        shapesRecyclerView?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The adapter passes the clicked item's position to clickListner.
        shapesRecyclerView.adapter = ShapesAdapter { clickListner(it) }

    }


    /**
     * Position 0 selects a plain rectangle; any other position, such as 3, builds
     * MyAwesomeShape(context, 3, overlay) and applies it to the overlay.
     */
    private fun clickListner(pos: Int) {
        if (pos == 0) {
            //Just a rectangle shape
            cropView.configureOverlay().setCropShape(
                CropIwaRectShape(cropView.configureOverlay())
            ).apply()
        } else {
            //Custom shape
            var shape = MyAwesomeShape(context!!, pos, cropView.configureOverlay())
            cropView.configureOverlay().setCropShape(shape).apply()
        }

    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that does not implement the interface throws, so only a host that implements
        // it can attach this fragment.
        if (context is OnCropInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnCropInteractionListener {
        fun onCropDoneClicked()
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CropFragment()
    }
}
