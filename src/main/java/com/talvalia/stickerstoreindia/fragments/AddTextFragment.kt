/*
 * Lets the user lay text stickers over a saved image, recolor them and change their font, then
 * write the combined picture back to the same file. onCreateView only looks up the views, and
 * onStart does all the wiring: list adapters, corner icons, the sticker listener, and a one-time
 * layout listener that squares the sticker area and loads "custom.png" as an image sticker. The
 * field currentSticker is the shared state: the add and click callbacks set it, and colorClicked,
 * fontClicked and the edit icon read it. The hosting activity must implement
 * OnAddTextInteractionListener, which onAttach checks, and both Done and Cancel report back
 * through it.
 */
package com.talvalia.stickerstoreindia.fragments

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.ColorAdapter
import com.talvalia.stickerstoreindia.adapters.FontAdapter
import com.talvalia.stickerstoreindia.getColorCodes
import com.talvalia.stickerstoreindia.getFontFileNames
import com.talvalia.stickerstoreindia.getTempBitmapFromInternalAssets
import com.talvalia.stickerstoreindia.saveTempBitmapToInternalAssets
import com.xiaopo.flying.sticker.BitmapStickerIcon
import com.xiaopo.flying.sticker.DeleteIconEvent
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.FlipHorizontallyEvent
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.StickerIconEvent
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.TextSticker
import com.xiaopo.flying.sticker.ZoomIconEvent

/**
 * A simple [Fragment] subclass.
 * Use the [AddTextFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AddTextFragment : Fragment() {
    lateinit var stickerView: StickerView
    lateinit var colorListView: RecyclerView
    lateinit var fontListView: RecyclerView
    lateinit var addText: Button
    /**
     * Assigned only by onStickerAdded, onStickerClicked and the layout listener; the layout
     * listener tests isInitialized on it to tell whether the saved image has already been placed.
     */
    lateinit var currentSticker: Sticker
    lateinit var doneButton: Button
    lateinit var cancelButton: Button
    /**
     * Parent of the sticker view, resized to the same square so the two stay matched.
     */
    lateinit var relativeSticker : RelativeLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Only finds views here; listeners and adapters are attached in onStart, so they are set again
     * each time the fragment starts.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_add_text, container, false)
        relativeSticker=view.findViewById(R.id.relativeSticker)

        stickerView = view.findViewById(R.id.sticker_view)
        colorListView = view.findViewById(R.id.colorListView)
        fontListView = view.findViewById(R.id.fontListView)
        addText = view.findViewById(R.id.addText)
        doneButton = view.findViewById(R.id.doneButton)
        cancelButton = view.findViewById(R.id.cancelButton)

        return view
    }



    override fun onStart() {
        super.onStart()

        //set color adapter
        colorListView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Each color code string goes to colorClicked, which runs it through Color.parseColor.
        fun setColorCodes() {
            val colorCodes = getColorCodes(context!!)
            colorListView.adapter = ColorAdapter(colorCodes) {
                colorClicked(it)
            }
        }
        setColorCodes()

        //set font
        fontListView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        // Each entry is a file name that fontClicked later looks up under the custom_fonts asset
        // folder.
        fun setFontListAdapterView() {
            val fontList = getFontFileNames(context!!)
            fontListView.adapter = FontAdapter(fontList) {
                fontClicked(it)
            }
        }
        setFontListAdapterView()

        // The four icons are built once per onStart and the same instances are reused in every
        // icon list below, so only which corners appear changes.
        val deleteIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.sticker_ic_close_white_18dp
            ),
            BitmapStickerIcon.LEFT_TOP
        )
        deleteIcon.iconEvent = DeleteIconEvent()

        val zoomIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.sticker_ic_scale_white_18dp
            ),
            BitmapStickerIcon.RIGHT_BOTOM
        )
        zoomIcon.iconEvent = ZoomIconEvent()

        val flipIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.sticker_ic_flip_white_18dp
            ),
            BitmapStickerIcon.RIGHT_TOP
        )
        flipIcon.iconEvent = FlipHorizontallyEvent()

        val editIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.pencil
            ),
            BitmapStickerIcon.LEFT_BOTTOM
        )
        // Acts only when the finger lifts, and only for text stickers, reopening the dialog in
        // edit mode on the sticker already on the view.
        editIcon.iconEvent = object : StickerIconEvent {
            override fun onActionDown(stickerView: StickerView?, event: MotionEvent?) {

            }

            override fun onActionUp(stickerView: StickerView?, event: MotionEvent?) {
                if (currentSticker is TextSticker) {
                    showEditTextDialog(currentSticker as TextSticker, true)

                }
            }

            override fun onActionMove(stickerView: StickerView?, event: MotionEvent?) {

            }

        }

        // Starting icon set; the listener below swaps it per sticker type.
        stickerView.icons = listOf(deleteIcon, zoomIcon, flipIcon, editIcon)

        // Keeps currentSticker pointing at the most recently added or tapped sticker and shows the
        // color and font lists only for text stickers, matching colorClicked and fontClicked,
        // which ignore any other sticker. Image stickers lose the edit icon because the dialog can
        // only change text.
        stickerView.setOnStickerOperationListener(object : StickerView.OnStickerOperationListener {
            override fun onStickerAdded(sticker: Sticker) {
                currentSticker = sticker

                if (sticker is TextSticker) {
                    stickerView.icons = listOf(deleteIcon, zoomIcon, flipIcon, editIcon)
                    colorListView.visibility = View.VISIBLE
                    fontListView.visibility = View.VISIBLE
                } else {
                    stickerView.icons = listOf(deleteIcon, zoomIcon, flipIcon)
                    colorListView.visibility = View.INVISIBLE
                    fontListView.visibility = View.INVISIBLE
                }

            }

            override fun onStickerClicked(sticker: Sticker) {

                currentSticker = sticker

                if (sticker is TextSticker) {
                    stickerView.icons = listOf(deleteIcon, zoomIcon, flipIcon, editIcon)
                    colorListView.visibility = View.VISIBLE
                    fontListView.visibility = View.VISIBLE
                } else {
                    stickerView.icons = listOf(deleteIcon, zoomIcon, flipIcon)
                    colorListView.visibility = View.INVISIBLE
                    fontListView.visibility = View.INVISIBLE
                }
            }

            override fun onStickerDeleted(sticker: Sticker) {


            }

            override fun onStickerDragFinished(sticker: Sticker) {

            }

            override fun onStickerZoomFinished(sticker: Sticker) {

            }

            override fun onStickerFlipped(sticker: Sticker) {

            }

            override fun onStickerDoubleTapped(sticker: Sticker) {

            }
        })

        stickerView.isConstrained = true

        stickerView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Make the sticker area square once its width is known, then load the saved image
                stickerView.layoutParams = RelativeLayout.LayoutParams(stickerView.width, stickerView.width)
                relativeSticker.layoutParams = RelativeLayout.LayoutParams(stickerView.width, stickerView.width)
                // The listener is removed on the first pass because the layout params set above
                // trigger another layout. Without this, every pass would resize again and add
                // another copy of the saved image. Below JELLY_BEAN only the older method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    stickerView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                } else {
                    stickerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                // onStart runs again when the user comes back to the app; the saved image is
                // already on the view then.
                if (this@AddTextFragment::currentSticker.isInitialized) return
                // Reached only on the first pass; for example, a view 1080 px wide has just been
                // set to 1080 by 1080.
                Log.d("check","${stickerView.width} ${stickerView.height}")
                // Reads the same file name that the Done button writes, so each save becomes the
                // starting image the next time the image is loaded here.
                val savedBitmap = getTempBitmapFromInternalAssets(context!!,"custom.png")
                val sticker = DrawableSticker(BitmapDrawable(resources, savedBitmap))
                currentSticker = sticker
                stickerView.addSticker(sticker)
            }
        })

        // The new sticker starts as black "Sticker" text but joins the view only when the dialog
        // is confirmed with non-empty text; Cancel leaves it unused.
        addText.setOnClickListener {
            val textSticker = TextSticker(context!!)
            textSticker.setText("Sticker")
            textSticker.setTextColor(Color.BLACK)
            textSticker.resizeText()

            showEditTextDialog(textSticker, false)


        }

        // Draws the view and its stickers into one bitmap and overwrites custom.png before telling
        // the host.
        doneButton.setOnClickListener {
            val bitmap = stickerView.createBitmap()
            saveTempBitmapToInternalAssets(context!!, bitmap,"custom.png")
            listener?.onAddTextDoneClicked()
        }

        // Tells the host without saving, so custom.png keeps whatever it held before.
        cancelButton.setOnClickListener {
            listener?.onAddTextDoneClicked()
        }


    }

    /**
     * isAdded true means the sticker is already on the view, so only its text and size change and
     * a redraw is enough; false means it is added on confirmation.
     */
    private fun showEditTextDialog(textSticker: TextSticker, isAdded: Boolean) {
        val builder = AlertDialog.Builder(context!!)
        if (isAdded) {
            builder.setTitle("Edit Text")
        } else {
            builder.setTitle("Add Text")
        }
        // Use an EditText view to get user input.
        val layout = LinearLayout(context!!)
        layout.orientation = LinearLayout.VERTICAL

        val textBox = EditText(context!!)
        textBox.setLines(1)

        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(50,0,50,10)
        textBox.layoutParams = lp
        textBox.hint="Pack Name"
        textBox.inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
        layout.addView(textBox)
        builder.setView(layout)


        // The OK handler is attached after show() instead of here because a builder-set listener
        // would close the dialog on every click; hooking the shown button lets an empty entry keep
        // the dialog open. getButton returns the button only after show().
        builder.setPositiveButton("OK", null)
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only a zero-length entry is refused; text made of spaces passes.
            if (TextUtils.isEmpty(textBox.text)) {
                textBox.error = "Name is required!"
            } else {
                dialog.dismiss()
                textSticker.setText(textBox.text.toString())
                // Recomputes the text size after the text changes, so longer words still fit the
                // sticker bounds.
                textSticker.resizeText()
                if (!isAdded) {
                    stickerView.addSticker(textSticker)
                } else {
                    stickerView.invalidate()
                }
            }

        }
    }

    /**
     * Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for anything it cannot read. The changed sticker is passed back to
     * replace and the view redrawn so the new color shows.
     */
    private fun colorClicked(colorCode: String) {
        if (currentSticker is TextSticker) {
            (currentSticker as TextSticker).setTextColor(Color.parseColor(colorCode))
            stickerView.replace(currentSticker)
            stickerView.invalidate()
        }
    }

    /**
     * The asset path is built from the clicked name, so "a.ttf" becomes "custom_fonts/a.ttf";
     * Typeface.createFromAsset throws if no such asset exists.
     */
    private fun fontClicked(typeface: String) {
        if (currentSticker is TextSticker) {

            val tf = Typeface.createFromAsset(context!!.assets, "custom_fonts/$typeface")
            (currentSticker as TextSticker).setTypeface(tf)
            (currentSticker as TextSticker).resizeText()
            stickerView.replace(currentSticker)
            stickerView.invalidate()
        }

    }


    /**
     * The host must implement this; both the Done and Cancel buttons call onAddTextDoneClicked.
     */
    interface OnAddTextInteractionListener {
        fun onAddTextDoneClicked()
    }

    /**
     * Fails at attach time rather than on the first button press when the host lacks the
     * interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAddTextInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to a detached activity; the buttons use ?.
        // calls, so a press after this does nothing.
        listener = null
    }




    companion object {

        /**
         * Takes no arguments; the fragment reads all its input from custom.png and the assets.
         */
        @JvmStatic
        fun newInstance(): AddTextFragment {
            return AddTextFragment()
        }
    }

    /**
     * Set in onAttach and read only through null-safe calls in the button handlers.
     */
    private var listener: OnAddTextInteractionListener? = null

}
