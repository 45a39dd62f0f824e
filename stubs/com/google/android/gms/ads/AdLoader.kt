// Stand-in for the ad SDK's loader (an ad service is not rebuilt). It serves no ad by itself: the
// latest request waits until a test or a run hands one to serve().
package com.google.android.gms.ads

import com.google.android.gms.internal.ads.c9
import com.google.android.gms.internal.ads.k9

object AdLoader {
    /**
     * The latest request; a new one replaces it, as each ad answers one request.
     */
    private var waiting: c9? = null

    /**
     * Only keeps the callback; the SDK's loadAd sends an ad request.
     */
    fun loadAd(callback: c9) {
        waiting = callback
    }

    fun serve(ad: k9) {
        waiting?.also { waiting = null }?.X2(ad)
    }
}

interface MediaContent
