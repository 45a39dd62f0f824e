/*
 * Presents the held loaded object through the NativeAd members: every property except icon is read
 * from it again on each access, and destroy passes straight through.
 */
package app.ads

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.internal.ads.k9

/**
 * The NativeAd over a raw loaded ad.
 */
class NativeAdHolder(private val ad: k9) : NativeAd() {
    override val headline get() = ad.headline
    override val body get() = ad.body
    override val callToAction get() = ad.callToAction
    /**
     * The icon is wrapped once, at construction; a null drawable leaves icon null.
     */
    override val icon: Image? = ad.icon?.let { drawable ->
        object : Image() {
            override val drawable: Drawable = drawable
        }
    }
    override val price get() = ad.price
    override val store get() = ad.store
    override val starRating get() = ad.starRating
    override val advertiser get() = ad.advertiser
    override val mediaContent get() = ad.mediaContent

    override fun destroy() = ad.destroy()
}
