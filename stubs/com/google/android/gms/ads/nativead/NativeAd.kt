// Stand-in for the ad SDK's NativeAd (an ad service is not rebuilt): only the members the app calls.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val icon: Image?
    abstract val price: String?
    abstract val store: String?
    abstract val starRating: Double?
    abstract val advertiser: String?
    abstract val mediaContent: MediaContent?

    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable?
    }

    /**
     * Declares no onNativeAdLoaded method, unlike the SDK's listener.
     */
    interface OnNativeAdLoadedListener
}
