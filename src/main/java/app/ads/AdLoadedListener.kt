package app.ads

import androidx.fragment.app.Fragment
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Tells NativeAdBinder which fragment shows the ad.
 */
class AdLoadedListener(val fragment: Fragment) : NativeAd.OnNativeAdLoadedListener
