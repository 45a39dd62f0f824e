/*
 * Takes a loaded native ad in X2, wraps it in a NativeAdHolder and shows it in the
 * ProductionFragment reached through the listener. If that fragment has no live activity, the ad
 * is destroyed and nothing is shown. Otherwise the holder is stored on the fragment and an ad
 * layout is inflated. Each asset view is then filled or hidden, and the view is registered with
 * the ad before it replaces the container's contents.
 */
package app.ads

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.fragments.ProductionFragment
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.internal.ads.c9
import com.google.android.gms.internal.ads.k9
import com.zalvavio.videoreverse.R

/**
 * The listener is only used through a cast to AdLoadedListener, so any other
 * OnNativeAdLoadedListener makes X2 throw ClassCastException.
 */
class NativeAdBinder(val listener: NativeAd.OnNativeAdLoadedListener) : c9() {
	override fun X2(nativeAd: k9) {
		val nativeAdHolder = NativeAdHolder(nativeAd)

		val fragment = (listener as AdLoadedListener).fragment as ProductionFragment
		// Checking activity for null first keeps requireActivity from throwing
		// IllegalStateException on a detached fragment.
		if (fragment.activity == null || fragment.requireActivity().isDestroyed) {
			// The fragment is detached or its activity is already destroyed, dispose the ad
			nativeAdHolder.destroy()
			return
		}
		fragment.nativeAd = nativeAdHolder

		// Show the ad.
		val adView: NativeAdView = (fragment.layoutInflater.inflate(R.layout.ads_nativeads, null) as NativeAdView)

		// Set the media view.
		adView.mediaView = adView.findViewById(R.id.ad_media)

		// Set other ad assets.
		adView.headlineView = adView.findViewById(R.id.ad_headline)
		adView.bodyView = adView.findViewById(R.id.ad_body)
		adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
		adView.iconView = adView.findViewById(R.id.ad_app_icon)
		adView.priceView = adView.findViewById(R.id.ad_price)
		adView.starRatingView = adView.findViewById(R.id.ad_stars)
		adView.storeView = adView.findViewById(R.id.ad_store)
		adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

		(adView.headlineView as TextView).text = nativeAdHolder.headline

		// If the inflated layout has no ad_media view, findViewById returns null and this throws
		// NullPointerException.
		adView.mediaView!!.setMediaContent(nativeAdHolder.mediaContent)

		// Assets the ad does not provide are hidden.
		if (nativeAdHolder.body == null) {
			// Body, call to action, price, store, rating and advertiser are hidden with INVISIBLE
			// so they keep their space, while the icon uses GONE and gives its space up.
			adView.bodyView?.visibility = View.INVISIBLE
		} else {
			adView.bodyView?.visibility = View.VISIBLE
			(adView.bodyView as TextView).text = nativeAdHolder.body
		}

		if (nativeAdHolder.callToAction == null) {
			adView.callToActionView?.visibility = View.INVISIBLE
		} else {
			adView.callToActionView?.visibility = View.VISIBLE
			(adView.callToActionView as Button).text = nativeAdHolder.callToAction
		}

		if (nativeAdHolder.icon == null) {
			adView.iconView?.visibility = View.GONE
		} else {
			(adView.iconView as ImageView).setImageDrawable(nativeAdHolder.icon!!.drawable)
			adView.iconView?.visibility = View.VISIBLE
		}

		if (nativeAdHolder.price == null) {
			adView.priceView?.visibility = View.INVISIBLE
		} else {
			adView.priceView?.visibility = View.VISIBLE
			(adView.priceView as TextView).text = nativeAdHolder.price
		}

		if (nativeAdHolder.store == null) {
			adView.storeView?.visibility = View.INVISIBLE
		} else {
			adView.storeView?.visibility = View.VISIBLE
			(adView.storeView as TextView).text = nativeAdHolder.store
		}

		if (nativeAdHolder.starRating == null) {
			adView.starRatingView?.visibility = View.INVISIBLE
		} else {
			(adView.starRatingView as RatingBar).rating = nativeAdHolder.starRating!!.toFloat()
			adView.starRatingView?.visibility = View.VISIBLE
		}

		if (nativeAdHolder.advertiser == null) {
			adView.advertiserView?.visibility = View.INVISIBLE
		} else {
			(adView.advertiserView as TextView).text = nativeAdHolder.advertiser
			adView.advertiserView?.visibility = View.VISIBLE
		}

		// Register the populated view with the ad.
		adView.setNativeAd(nativeAdHolder)

		// Show the ad view in the container.
		fragment.binding?.container?.removeAllViews()
		// Clearing the container first leaves only one ad view in it; both calls are skipped when
		// binding or container is null.
		fragment.binding?.container?.addView(adView)
	}
}
