// Stand-in for the SpotsDialog library (dmax.dialog): a progress dialog showing a message.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar

/**
 * Shows the message above a plain ProgressBar instead of the library's animated spots; build
 * throws unless setContext was called first.
 */
class SpotsDialog private constructor(context: Context, message: CharSequence?, cancelable: Boolean) :
    AlertDialog(context) {

    init {
        setMessage(message)
        setView(ProgressBar(context))
        setCancelable(cancelable)
    }

    class Builder {
        private var ctx: Context? = null
        private var message: CharSequence? = null
        private var cancelable = true

        fun setContext(context: Context): Builder {
            ctx = context
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun build(): AlertDialog = SpotsDialog(ctx!!, message, cancelable)
    }
}
