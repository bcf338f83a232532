// Stand-in for Google AdMob (not served here; an ad service is not rebuilt). A load answers no fill
// unless a test has called MobileAds.fillAdsForTest(true); a filled ad, once shown, reports what a
// watched ad reports. Callbacks arrive through the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    internal var fill = false

    /** Only a test calls this: true makes every later load fill. */
    @JvmStatic
    fun fillAdsForTest(fill: Boolean) {
        this.fill = fill
    }

    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = RewardedVideoAd()

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdLeftApplication() {}
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        MobileAds.post {
            if (MobileAds.fill) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }
}

class InterstitialAd(private val context: Context) {
    var adListener: AdListener? = null
    var adUnitId: String? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        MobileAds.post {
            isLoaded = MobileAds.fill
            if (isLoaded) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    /** A loaded ad opens, is watched and closed. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        MobileAds.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
