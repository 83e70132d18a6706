// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads): SDK set-up.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    private var appId: String? = null

    @JvmStatic
    fun initialize(context: Context?, applicationCode: String?) {
        appId = applicationCode
    }
}
