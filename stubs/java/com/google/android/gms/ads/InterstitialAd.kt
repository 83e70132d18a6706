// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads): a full-screen ad; no ad ever loads here.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(private val context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var request: AdRequest? = null

    // There is no ad service to answer the request, so nothing is ever loaded.
    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    fun show() {}
}
