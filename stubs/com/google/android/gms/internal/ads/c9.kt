// Stand-in for the ad SDK's internal loaded-ad callback (c9) and raw ad (k9); an ad service is
// not rebuilt. A k9 holds the assets it is given.
package com.google.android.gms.internal.ads

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent

abstract class c9 {
    abstract fun X2(nativeAd: k9)
}

class k9(
    val headline: String?,
    val body: String? = null,
    val callToAction: String? = null,
    val icon: Drawable? = null,
    val price: String? = null,
    val store: String? = null,
    val starRating: Double? = null,
    val advertiser: String? = null,
    val mediaContent: MediaContent? = null
) {
    var destroyed = false

    fun destroy() {
        destroyed = true
    }
}
