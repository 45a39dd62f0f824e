// Stand-in for the ad SDK's NativeAdView and MediaView (an ad service is not rebuilt): plain
// layouts that hold the asset views. The SDK tracks impressions and clicks on the registered view
// and plays the media; the stand-in has nothing to track or play.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null

    fun setNativeAd(nativeAd: NativeAd) {}
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setMediaContent(mediaContent: MediaContent?) {}
}
