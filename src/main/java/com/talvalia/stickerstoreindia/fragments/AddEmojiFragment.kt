/*
 * Lets the user place emoji stickers on top of a saved image and save the result back.
 * onCreateView only finds the views. onStart wires the category strip, the emoji grid, the sticker
 * corner icons and a one-time layout listener, which makes the sticker area square and loads
 * "custom.png" from internal storage as the first sticker. Picking a category swaps the grid's
 * adapter and shows the picker, and picking an emoji adds it as a new sticker and hides the
 * picker. Done renders the view to a bitmap, overwrites "custom.png" and notifies the host
 * activity; Cancel only notifies.
 */
package com.talvalia.stickerstoreindia.fragments

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvalia.stickerstoreindia.R
import com.talvalia.stickerstoreindia.adapters.CatListAdapter
import com.talvalia.stickerstoreindia.adapters.EmojiDataAdapter
import com.talvalia.stickerstoreindia.getBitmapFromAsset
import com.talvalia.stickerstoreindia.getTempBitmapFromInternalAssets
import com.talvalia.stickerstoreindia.saveTempBitmapToInternalAssets
import com.xiaopo.flying.sticker.BitmapStickerIcon
import com.xiaopo.flying.sticker.DeleteIconEvent
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.FlipHorizontallyEvent
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.ZoomIconEvent

import java.util.Arrays

/**
 * A simple [Fragment] subclass.
 * Use the [AddEmojiFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddEmojiFragment : Fragment() {
    lateinit var catList: RecyclerView
    lateinit var dataList: RecyclerView
    lateinit var relativeSticker: RelativeLayout
    lateinit var stickerView: StickerView
    /**
     * Set by the added and clicked callbacks. Whether it is initialized also tells the layout
     * listener that the base image is already on the view.
     */
    lateinit var currentSticker: Sticker
    lateinit var emojiLayout: LinearLayout
    lateinit var doneButton: Button
    lateinit var cancelButton: Button
    /**
     * The host activity, set in onAttach and cleared in onDetach. Because calls on it are
     * null-safe, a click that arrives after detach does nothing.
     */
    private var listener: OnAddEmojiInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Only binds the lateinit fields. All listeners are attached in onStart, which runs after this
     * method.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_emoji, container, false)
        relativeSticker = view.findViewById(R.id.relativeSticker)
        stickerView = view.findViewById(R.id.sticker_view)
        catList = view.findViewById(R.id.catList)
        emojiLayout = view.findViewById(R.id.emojiLayout)
        dataList = view.findViewById(R.id.dataList)
        doneButton = view.findViewById(R.id.doneButton)
        cancelButton = view.findViewById(R.id.cancelButton)
        return view
    }

    /**
     * The host gets this same call for both Done and Cancel. Only Done rewrites "custom.png"
     * before calling it.
     */
    interface OnAddEmojiInteractionListener {
        fun onAddEmojiDoneClicked()
    }

    /**
     * Can run more than once for the same view, so every adapter, icon and listener is created
     * again each time.
     */
    override fun onStart() {
        super.onStart()
        catList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        catList.adapter = CatListAdapter {
            categoryClicked(it)
        }
        dataList.layoutManager=GridLayoutManager(context,4)
        // Shows category 1 until the user picks another category, so the grid is never empty at
        // the start.
        dataList.adapter=EmojiDataAdapter(1){category,name->emojiClicked(category,name)}
        // Tapping the picker's own background hides it without adding anything.
        emojiLayout.setOnClickListener{emojiLayout.visibility=View.INVISIBLE}
        val deleteIcon =
            BitmapStickerIcon(ContextCompat.getDrawable(context!!, R.drawable.sticker_ic_close_white_18dp),
                BitmapStickerIcon.LEFT_TOP)
        deleteIcon.iconEvent = DeleteIconEvent()
        val zoomIcon =
            BitmapStickerIcon(ContextCompat.getDrawable(context!!, R.drawable.sticker_ic_scale_white_18dp),
                BitmapStickerIcon.RIGHT_BOTOM)
        zoomIcon.iconEvent = ZoomIconEvent()
        val flipIcon =
            BitmapStickerIcon(ContextCompat.getDrawable(context!!, R.drawable.sticker_ic_flip_white_18dp), BitmapStickerIcon.RIGHT_TOP)
        flipIcon.iconEvent = FlipHorizontallyEvent()
        // Puts delete at the top-left corner, zoom at the bottom-right and flip at the top-right
        // of the selected sticker.
        stickerView.icons = Arrays.asList(deleteIcon, zoomIcon, flipIcon)
        stickerView.setOnStickerOperationListener(object : StickerView.OnStickerOperationListener {
            override fun onStickerAdded(sticker: Sticker) {
                currentSticker=sticker
            }
            override fun onStickerClicked(sticker: Sticker) {currentSticker=sticker}
            override fun onStickerDeleted(sticker: Sticker) {}
            override fun onStickerDragFinished(sticker: Sticker) {}
            override fun onStickerZoomFinished(sticker: Sticker) {}
            override fun onStickerFlipped(sticker: Sticker) {}
            override fun onStickerDoubleTapped(sticker: Sticker) {}
        })
        stickerView.setConstrained(true)
        // Runs after layout, when the view's width is known, so the width can be used for the
        // height.
        stickerView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                var width = stickerView.width
                // Makes the area square, for example a width of 1080 gives a 1080 by 1080 view,
                // and the parent gets the same size.
                stickerView.layoutParams = RelativeLayout.LayoutParams(width,width)
                relativeSticker.layoutParams= RelativeLayout.LayoutParams(width,width)
                // Removes the listener at once. Changing the layout params above starts a new
                // layout pass, which would otherwise run this code and add the image again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    stickerView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                else
                    stickerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // onStart runs again when the user comes back to the app; the saved image is
                // already on the view then.
                if (this@AddEmojiFragment::currentSticker.isInitialized) return
                Log.d("check","${stickerView.width} ${stickerView.height}")
                // Reads the same file that the Done button writes, so each visit starts from the
                // last saved result.
                var bitmapDrawable = BitmapDrawable(resources, getTempBitmapFromInternalAssets(context!!, "custom.png"))
                var sticker=DrawableSticker(bitmapDrawable)
                currentSticker=sticker
                stickerView.addSticker(sticker)
            }
        })
        doneButton.setOnClickListener {
            // The bitmap includes the base image and every emoji sticker as they are drawn on the
            // view.
            var bitmap=stickerView.createBitmap()
            saveTempBitmapToInternalAssets(context!!, bitmap,"custom.png")
            listener?.onAddEmojiDoneClicked()
        }
        cancelButton.setOnClickListener {
            listener?.onAddEmojiDoneClicked()
        }

    }

    /**
     * The number comes from CatListAdapter's click. Each click builds a new adapter for that
     * category instead of changing the old one.
     */
    private fun categoryClicked(number: Int) {
        dataList.adapter=EmojiDataAdapter(number){category,name->emojiClicked(category,name)}
        emojiLayout.visibility=View.VISIBLE
    }
    private fun emojiClicked(category: Int, name: Int) {
        // The asset path is built from both numbers, for example category 3 and name 12 give
        // "category/3/12.png".
        var bitmap = getBitmapFromAsset(context!!, "category/$category/$name.png")
        var sticker=DrawableSticker(BitmapDrawable(resources, bitmap))
        stickerView.addSticker(sticker)
        emojiLayout.visibility=View.INVISIBLE
    }



    /**
     * Fails as soon as it is attached if the host does not implement
     * OnAddEmojiInteractionListener, so the listener is never missing while attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAddEmojiInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * newInstance takes no arguments and sets none, so the fragment carries no arguments bundle.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         * @return A new instance of fragment AddEmojiFragment.
         */
        @JvmStatic
        fun newInstance() =
            AddEmojiFragment().apply { }
    }
}
