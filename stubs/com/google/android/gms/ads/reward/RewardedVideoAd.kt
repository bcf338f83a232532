// Stand-in for AdMob's rewarded video ads (see MobileAds.kt): a filled ad, once shown, reports
// opened, started, completed, rewarded, then closed.
package com.google.android.gms.ads.reward

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

interface RewardItem {
    val type: String
    val amount: Int
}

interface RewardedVideoAdListener {
    fun onRewarded(reward: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd internal constructor() {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adUnitId: String, request: AdRequest) {
        MobileAds.post {
            isLoaded = MobileAds.fill
            if (isLoaded) rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            else rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // All callbacks arrive together in one main-looper task, and the reward is always type
        // "reward" with amount 1, not the ad unit's settings.
        MobileAds.post {
            rewardedVideoAdListener?.run {
                onRewardedVideoAdOpened()
                onRewardedVideoStarted()
                onRewardedVideoCompleted()
                onRewarded(object : RewardItem {
                    override val type = "reward"
                    override val amount = 1
                })
                onRewardedVideoAdClosed()
            }
        }
    }
}
