// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads): ad event callbacks.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdClosed() {}
}
