/*
 * Shows the velocity from a swing and lets the user raise their ranking velocity with a rewarded
 * ad (+100000) or a Kakao share (+10000). onClick only starts the ad or share flows and records
 * the pending reward in rewardOption. onResume then acts on that option: it checks or updates the
 * Firestore record, and the results return through handleCheckUserInfo and
 * handleUploadUserInfoResult. velocity, rewardOption and getReward are shared by all these
 * callbacks, so velocity is the swing result plus every reward applied so far.
 */
package com.draronia.baseballking.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.draronia.baseballking.R
import com.draronia.baseballking.network.FirestoreManager
import com.draronia.baseballking.util.AdsUtils
import com.draronia.baseballking.util.StorageUtils
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.view_inerface.CheckUserInfoView
import com.draronia.baseballking.view.view_inerface.VelocityResultView
import com.google.firebase.firestore.DocumentSnapshot
import com.kakao.kakaolink.v2.KakaoLinkResponse
import com.kakao.kakaolink.v2.KakaoLinkService
import com.kakao.message.template.ButtonObject
import com.kakao.message.template.ContentObject
import com.kakao.message.template.FeedTemplate
import com.kakao.message.template.LinkObject
import com.kakao.network.ErrorResult
import com.kakao.network.callback.ResponseCallback

import kotlinx.android.synthetic.main.activity_velocity_result.*

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

import ru.bullyboo.text_animation.TextCounter

/**
 * Values of rewardOption, the reward waiting to be handled. Each constant has a distinct value.
 */
const val REWARD_AD = 1
const val REWARD_KAKAO = 2
const val REWARD_KAKAO_UPLOADING = 3
const val REWARD_NONE = 4

class VelocityResultActivity : BaseActivity(), View.OnClickListener, VelocityResultView, CheckUserInfoView {

    /**
     * Taken from the launching intent. It is 0 when extras exist without the key and null when
     * there are no extras, and then the !! in onCreate throws.
     */
    private val rankingEndTime: Long? by lazy {
        intent.extras?.getLong("rankingEndTime", 0)
    }
    /**
     * Read first in onCreate, so this time and isRankingEnded stay fixed for the life of the
     * activity.
     */
    private val currentTime: Long by lazy {System.currentTimeMillis()}
    /**
     * Only used for the "best record" line in showVelocityText; it does not change when rewards
     * are applied.
     */
    private val storedVelocity: Int? by lazy {
        intent.extras?.getInt("storedVelocity", 0)
    }

    /**
     * Set by AD_REWARDED; reset when the ranking has ended or the record check fails, so the ad
     * reward can be tried again.
     */
    private var getReward : Boolean = false
    private var isRankingEnded : Boolean = false
    /**
     * Counts successful Kakao shares up to 5; only shares below that limit set a Kakao reward.
     */
    private var shareCount = 0
    /**
     * Each applied reward adds to this, so the next reward is compared with, and animated from,
     * the already rewarded value.
     */
    private var velocity = 0

    /**
     * 1: 광고 보상 처리 대기
     * 2: 카카오 공유 보상 처리 대기
     * 3: 카카오 공유 보상 업로드 중
     * 4: 없음
     */
    private var rewardOption : Int = REWARD_NONE

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_velocity_result)
        velocity = intent.extras?.getInt("velocity", 0)!!
        // Example: with no rankingEndTime key the value is 0, so any current time counts as ended
        // and ranking features are refused.
        isRankingEnded = currentTime >= rankingEndTime!!
        // Shown before the interstitial is set up so that the result stays covered until the ad
        // callback.
        executeProgress()

        // The result stays hidden behind the progress dialog until the interstitial callback
        // reports FAILED_TO_LOAD or AD_CLOSED. Other flags leave it hidden.
        AdsUtils.initInterstitialAds(this) { flag ->
            when(flag) {
                AdsUtils.FAILED_TO_LOAD, AdsUtils.AD_CLOSED -> {
                    dismissProgress()
                    showVelocityText(velocity)
                }
            }
        }

        show_ranking.setOnClickListener(this)
        swing_again.setOnClickListener(this)
        share_velocity.setOnClickListener(this)
        get_reward_speed.setOnClickListener(this)
        share_velocity_helper.text = String.format(getString(R.string.kakao_share_text), shareCount)
    }

    override fun onClick(v: View?) {

        when(v!!.id) {

            R.id.show_ranking -> {
                // Uses the flag fixed in onCreate, so a ranking that ends while this screen is
                // open is not noticed here.
                if(isRankingEnded) {
                    Toast.makeText(this, getString(R.string.can_not_use_ranking_because_ranking_calculation), Toast.LENGTH_SHORT).show()
                }
                else {
                    startActivity<RankingActivity>()
                }
            }

            R.id.swing_again -> {
                val intent = intentFor<MainActivity>()
                // CLEAR_TASK together with NEW_TASK empties the back stack, so MainActivity starts
                // as the only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            R.id.share_velocity -> {
                executeProgress()
                // Fetches the share image URL; on failure the dialog is dismissed and nothing is
                // shared or shown.
                StorageUtils.getImage(StorageUtils.KAKAO_SHARE_URL) { isSuccess, url ->
                    dismissProgress()
                    if(isSuccess) {
                        setShareImgUrl(url.toString())
                    }
                }
            }

            R.id.get_reward_speed -> {
                // getReward becomes true as soon as the ad reports AD_REWARDED, so a second tap is
                // refused even before the upload finishes.
                if (getReward) {
                    Toast.makeText(this, getString(R.string.already_get_reward), Toast.LENGTH_SHORT).show()
                }
                else {
                    executeProgress()
                    // The reward is not applied in this callback; onResume applies it after the ad
                    // screen closes and this activity resumes.
                    AdsUtils.initRewardAds(this) { flag ->
                        when(flag) {
                            AdsUtils.AD_REWARDED -> {
                                getReward = true
                                rewardOption = REWARD_AD
                            }
                            AdsUtils.AD_CLOSED -> {
                                // Once the reward is earned, AD_CLOSED keeps the progress dialog
                                // up so that onResume can pick up REWARD_AD.
                                if(!getReward) {
                                    dismissProgress()
                                    rewardOption = REWARD_NONE
                                }
                            }
                            AdsUtils.FAILED_TO_LOAD -> {
                                Toast.makeText(this, getString(R.string.failed_to_load_ads), Toast.LENGTH_SHORT).show()
                                dismissProgress()
                                rewardOption = REWARD_NONE
                            }

                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Once the ranking has ended, a pending ad reward cannot be uploaded: progress is
        // dismissed and the reward is cleared so that it can be tried again.
        if(isRankingEnded && rewardOption == REWARD_AD) {
            dismissProgress()
            rewardOption = REWARD_NONE
            getReward = false
            Toast.makeText(this, getString(R.string.can_not_use_ranking_because_ranking_calculation), Toast.LENGTH_SHORT).show()
        }
        else if(!isRankingEnded) {
            // REWARD_NONE and REWARD_KAKAO_UPLOADING have no branch and do nothing here.
            when (rewardOption) {
                REWARD_AD -> {
                    executeProgress()
                    // rewardOption stays REWARD_AD until handleCheckUserInfo or
                    // handleUploadUserInfoResult sets it again.
                    FirestoreManager.checkMyRankExist(this, UserInfoUtils.id) // 기존에 업로드한 랭킹 정보가 있는지 체크
                }
                REWARD_KAKAO -> {
                    executeProgress()
                    // The option moves to REWARD_KAKAO_UPLOADING before the async check. onResume
                    // has no branch for it, so a later resume cannot start a second upload, and
                    // handleUploadUserInfoResult adds 10000 only for that option.
                    rewardOption = REWARD_KAKAO_UPLOADING
                    FirestoreManager.checkMyVelocity(this, UserInfoUtils.id, { isSuccess, documentSnapshot ->
                        if(isSuccess) {
                            documentSnapshot?.getLong(FirestoreManager.VELOCITY)?.let {
                                // Example: velocity 120, stored 5000 → 10120 > 5000, so the record
                                // is updated to 10120. With stored 20000 nothing is uploaded; the
                                // bonus is only animated and added locally, and the option stays
                                // REWARD_KAKAO_UPLOADING.
                                if (velocity + 10000 > it) {
                                    FirestoreManager.updateMyVelocity(this, documentSnapshot, velocity + 10000)
                                }
                                else {
                                    dismissProgress()
                                    showKakaoRewardedVelocityText(velocity)
                                    // Added after the animation call, which expects the value
                                    // before the bonus.
                                    velocity += 10000
                                }
                            }
                        }
                        else {
                            dismissProgress()
                            Toast.makeText(this, getString(R.string.can_not_update_record_because_not_connect_server), Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }

    override fun handleCheckUserInfo(isExist: Boolean, myDocument: DocumentSnapshot?) {

        when(isExist) {
            true -> {
                myDocument?.getLong(FirestoreManager.VELOCITY)?.let {
                    // Example: velocity 150, stored 90000 → 100150 is uploaded. With stored 200000
                    // the upload is skipped and the bonus is applied locally only.
                    if (velocity + 100000 > it) {
                        FirestoreManager.updateMyVelocity(this, myDocument, velocity + 100000)
                    }
                    else {
                        dismissProgress()
                        rewardOption = REWARD_NONE
                        showRewardedVelocityText(velocity)
                        // Incremented after the animation starts from the old value, like the
                        // upload path in handleUploadUserInfoResult.
                        velocity += 100000
                    }
                }
            }
            else -> {
                // Clearing getReward here lets the user watch another ad for the reward.
                dismissProgress()
                rewardOption = REWARD_NONE
                getReward = false
                Toast.makeText(this, getString(R.string.can_not_update_record_because_not_connect_server), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun handleUploadUserInfoResult(isSuccess: Boolean) {

        when(isSuccess) {

            // rewardOption is left as it was, so a pending REWARD_AD is checked and uploaded again
            // on the next onResume.
            false -> {
                Toast.makeText(this, getString(R.string.can_not_update_record_because_not_connect_server), Toast.LENGTH_SHORT).show()
            }

            else -> {
                // REWARD_AD is reset to REWARD_NONE here. REWARD_KAKAO_UPLOADING is left unchanged
                // until another share success or failure sets the option again.
                when(rewardOption) {
                    REWARD_AD -> {
                        rewardOption = REWARD_NONE
                        showRewardedVelocityText(velocity)
                        velocity += 100000
                    }
                    REWARD_KAKAO_UPLOADING -> {
                        showKakaoRewardedVelocityText(velocity)
                        velocity += 10000
                    }
                }
                // Refreshes the best-record line with the new velocity; the safe call skips it if
                // the view is not there.
                show_msg?.let {
                    it.text = String.format(getString(R.string.my_best_record_is), StringUtils.getReplacedVelocity(velocity))
                }
            }
        }
        // Runs for both outcomes, closing the dialog opened by onResume.
        dismissProgress()
    }

    override fun setShareImgUrl(url: String?) {
        dismissProgress()
        // A null URL skips sharing and shows the generic error toast instead.
        url?.let {
            // Every link target points to this app's store listing, built from packageName.
            val linkObject =
                LinkObject.newBuilder()
                    .setAndroidExecutionParams("market://details?id=$packageName")
                    .setMobileWebUrl("https://play.google.com/store/apps/details?id=$packageName")
                    .setWebUrl("https://play.google.com/store/apps/details?id=$packageName").build()

            val template = FeedTemplate.newBuilder(
                ContentObject.newBuilder(
                    getString(R.string.app_name),
                    url,
                    linkObject
                ).setDescrption(UserInfoUtils.nickname + "님의 최고속력은 " + StringUtils.getReplacedVelocity(velocity) + " km/h 입니다. 도전하시겠습니까?").build()
            ).addButton(ButtonObject("도전하기", linkObject)).build()

            KakaoLinkService.getInstance()
                .sendDefault(this, template, object : ResponseCallback<KakaoLinkResponse>() {
                    override fun onSuccess(result: KakaoLinkResponse) {
                        when {
                            // Example: shareCount 4 → 5 and REWARD_KAKAO is set; when shareCount
                            // is already 5, a share earns nothing and the counter stays at 5.
                            shareCount < 5 -> {
                                // Applied by onResume once the user comes back from Kakao.
                                rewardOption = REWARD_KAKAO
                                share_velocity_helper.text = String.format(getString(R.string.kakao_share_text), ++shareCount)
                            }
                        }
                    }
                    override fun onFailure(errorResult: ErrorResult?) {
                        Log.e("Kakao Error Result", errorResult.toString())
                        Toast.makeText(this@VelocityResultActivity, "공유 시도중 문제가 발생하였습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
                        // Clears any pending option, whatever its value was before.
                        rewardOption = REWARD_NONE
                    }
                })
        } ?: run {
            Toast.makeText(this, "문제가 발생하였습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showVelocityText(velocity : Int) {

        show_velocity_result?.let {
            // The unit label is hidden until the result is first shown, so it appears together
            // with the number.
            show_velocity_unit_km_per_hour.visibility = View.VISIBLE
            // Counts up from 0 to the converted velocity over 2000 ms, rounding to one place.
            TextCounter
                .newBuilder()
                .setTextView(show_velocity_result)
                .setType(6)
                .from(0.0)
                .to(StringUtils.getReplacedVelocity(velocity))
                .setRound(1)
                .setDuration(2000)
                .setMode(9)
                .build()
                .start()

            show_msg.visibility = View.VISIBLE
            // Shows the stored best record from the intent, not the value just thrown.
            show_msg.text = String.format(getString(R.string.my_best_record_is), StringUtils.getReplacedVelocity(storedVelocity!!))
        }
    }

    /**
     * Callers pass velocity before adding the bonus; it counts from that value to value + 100000
     * over 3000 ms.
     */
    private fun showRewardedVelocityText(velocity: Int) {
        show_velocity_result?.let {
            TextCounter
                .newBuilder()
                .setTextView(show_velocity_result)
                .setType(6)
                .from(StringUtils.getReplacedVelocity(velocity))
                .to(StringUtils.getReplacedVelocity(velocity + 100000))
                .setRound(1)
                .setDuration(3000)
                .setMode(9)
                .build()
                .start()
        }
    }

    /**
     * Same as showRewardedVelocityText but for the Kakao bonus: value to value + 10000 over 1500
     * ms.
     */
    private fun showKakaoRewardedVelocityText(velocity: Int) {
        show_velocity_result?.let {
            TextCounter
                .newBuilder()
                .setTextView(show_velocity_result)
                .setType(6)
                .from(StringUtils.getReplacedVelocity(velocity))
                .to(StringUtils.getReplacedVelocity(velocity + 10000))
                .setRound(1)
                .setDuration(1500)
                .setMode(9)
                .build()
                .start()
        }
    }
}
