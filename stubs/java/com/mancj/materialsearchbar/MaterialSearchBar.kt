// Stand-in for the MaterialSearchBar library (com.mancj.materialsearchbar): a search field that opens, confirms and closes.
package com.mancj.materialsearchbar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

class MaterialSearchBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnSearchActionListener {
        fun onSearchStateChanged(enabled: Boolean)
        fun onSearchConfirmed(text: CharSequence?)
        /**
         * This stub never calls onButtonClicked, unlike the library, which calls it when its
         * navigation or speech button is tapped.
         */
        fun onButtonClicked(buttonCode: Int)
    }

    private val searchEdit = EditText(context)
    private val closeButton = ImageView(context)
    private var listener: OnSearchActionListener? = null

    var isSearchEnabled = false
        private set

    val text: String
        get() = searchEdit.text.toString()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The bar itself takes the first focus, so the search opens only when the field is touched.
        isFocusableInTouchMode = true
        searchEdit.setSingleLine()
        searchEdit.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchEdit.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) enableSearch() }
        searchEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                enableSearch()
                listener?.onSearchConfirmed(text)
                true
            } else false
        }
        addView(searchEdit, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeButton.visibility = GONE
        closeButton.setOnClickListener { disableSearch() }
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setHint(hint: CharSequence?) {
        searchEdit.hint = hint
    }

    fun setOnSearchActionListener(listener: OnSearchActionListener) {
        this.listener = listener
    }

    fun enableSearch() {
        if (isSearchEnabled) return
        isSearchEnabled = true
        closeButton.visibility = VISIBLE
        listener?.onSearchStateChanged(true)
    }

    // Closes the search: the text is cleared and the listener told.
    fun disableSearch() {
        if (!isSearchEnabled) return
        isSearchEnabled = false
        searchEdit.setText("")
        searchEdit.clearFocus()
        closeButton.visibility = GONE
        listener?.onSearchStateChanged(false)
    }
}
