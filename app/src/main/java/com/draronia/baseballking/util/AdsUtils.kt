/*
 * Loads Google Mobile Ads banner, interstitial and rewarded video ads with one shared request, and
 * reports interstitial and rewarded outcomes to callers as the integer codes declared here. Both
 * interstitial overloads show the ad themselves as soon as it has loaded. Successive interstitial
 * calls alternate between two unit IDs through a flag held in the object, and both overloads share
 * that flag. Rewarded loading also shows the ad once loaded, and passes load, close, reward and
 * failure events to the callback.
 */
package com.draronia.baseballking.util

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

object AdsUtils {

    /**
     * Built on first use and then reused by every load call in this object.
     */
    private val adRequest: AdRequest by lazy {
        AdRequest.Builder().build()
    }

    /**
     * Status values passed to onResult callbacks. AD_REWARDED comes only from the rewarded
     * listener, and the one-argument interstitial overload reports none of them.
     */
    const val ON_LOADED = 1
    const val FAILED_TO_LOAD = 2
    const val AD_CLOSED = 3
    const val AD_REWARDED = 4

    private const val INTERSTITIAL_ADS_ID = "ca-app-pub-0000000000000000/0000000001"
    private const val VIDEO_ADS_ID = "ca-app-pub-0000000000000000/0000000002"
    private const val REWARD_ADS_ID = "ca-app-pub-0000000000000000/0000000003"

    /**
     * Starts false, so the first interstitial call uses INTERSTITIAL_ADS_ID, the second
     * VIDEO_ADS_ID and the third the interstitial ID again, whichever overload is called.
     */
    private var isShowVideo = false

    /**
     * Failures are only logged under the "AdsErrorCode" tag, and the banner has no success
     * callback.
     */
    fun initBannerAds(view: AdView) {
        view.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Log.d("AdsErrorCode", "$errorCode")
            }
        }
        view.loadAd(adRequest)
    }

    fun initInterstitialAds(context: Context) : InterstitialAd {
        val interstitialAd = InterstitialAd(context).apply {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Calling show from onAdLoaded makes the ad appear when loading finishes, so
                    // the caller never calls show.
                    this@apply.show()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                }
            }
        }
        // The unit ID has to be set before loadAd below, and the flag flips so the next call gets
        // the other ID.
        if (isShowVideo) {
            interstitialAd.adUnitId = VIDEO_ADS_ID
            isShowVideo = false
        } else {
            interstitialAd.adUnitId = INTERSTITIAL_ADS_ID
            isShowVideo = true
        }
        interstitialAd.loadAd(adRequest)
        return interstitialAd
    }

    fun initInterstitialAds(context: Context, onResult: (status: Int) -> Unit) : InterstitialAd {
        val interstitialAd = InterstitialAd(context).apply {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // ON_LOADED is delivered before show is called, so the callback runs before
                    // the ad opens.
                    onResult(ON_LOADED)
                    this@apply.show()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    onResult(FAILED_TO_LOAD)
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    onResult(AD_CLOSED)
                }
            }
        }
        if (isShowVideo) {
            interstitialAd.adUnitId = VIDEO_ADS_ID
            isShowVideo = false
        } else {
            interstitialAd.adUnitId = INTERSTITIAL_ADS_ID
            isShowVideo = true
        }
        interstitialAd.loadAd(adRequest)
        return interstitialAd
    }

    fun initRewardAds(context: Context, onResult: (status: Int) -> Unit) : RewardedVideoAd {
        val rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
        // The listener is attached before loadAd so that no load event is missed.
        rewardedVideoAd.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdClosed() {
                onResult(AD_CLOSED)
            }

            override fun onRewardedVideoAdLeftApplication() {

            }

            override fun onRewardedVideoAdLoaded() {
                // A caller can receive ON_LOADED followed later by AD_REWARDED and AD_CLOSED, or
                // FAILED_TO_LOAD alone.
                onResult(ON_LOADED)
                rewardedVideoAd.show()
            }

            override fun onRewardedVideoAdOpened() {

            }

            override fun onRewardedVideoCompleted() {

            }

            override fun onRewarded(reward: RewardItem?) {
                onResult(AD_REWARDED)
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                onResult(FAILED_TO_LOAD)
            }

            override fun onRewardedVideoStarted() {

            }
        }
        // The unit ID goes with the load call here, instead of being set on the ad object as for
        // interstitials.
        rewardedVideoAd.loadAd(REWARD_ADS_ID, adRequest)
        return rewardedVideoAd
    }

}
