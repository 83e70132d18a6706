package com.talvalia.stickerstoreindia.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**Click callback that dismisses the given dialog*/
internal class DismissDialog(val dialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
    /**
     * Ignores the dialog passed in and dismisses the one given at construction.
     */
    override fun invoke(p1: MaterialDialog) {
        dialog.dismiss()
    }

}
