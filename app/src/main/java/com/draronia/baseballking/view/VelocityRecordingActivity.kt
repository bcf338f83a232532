/*
 * Records a newly measured velocity in the ranking, then opens VelocityResultActivity. The work is
 * a chain of callbacks. onCreate starts RemoteConfigUtils, handleInit fetches the configs, and
 * setConfigInfo checks whether the ranking period is still open. If it is, FirestoreManager looks
 * up this user's document, and handleCheckUserInfo uploads the velocity only when it beats the
 * stored one. When handleUploadUserInfoResult is called, it opens the result screen. Failed steps
 * show a toast and then either open the result screen or, if init failed, just finish.
 */
package com.draronia.baseballking.view

import android.os.Bundle
import android.widget.Toast

import com.draronia.baseballking.R
import com.draronia.baseballking.network.FirestoreManager
import com.draronia.baseballking.util.AdsUtils
import com.draronia.baseballking.util.ImageUtils
import com.draronia.baseballking.util.RemoteConfigUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.view_inerface.CheckUserInfoView
import com.draronia.baseballking.view.view_inerface.RemoteConfigView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

import org.jetbrains.anko.startActivity

class VelocityRecordingActivity : BaseActivity(), CheckUserInfoView, RemoteConfigView {
    /**
     * This is null when the intent has no extras and 0 when the extras lack the "velocity" key.
     */
    private val velocity: Int? by lazy {
        intent.extras?.getInt("velocity", 0)
    }
    /**
     * This stays 0 unless the user's document was read, so the result screen then falls back to
     * the new velocity.
     */
    private var storedVelocity: Int = 0
    /**
     * This stays 0 when the config has no end timestamp, and that 0 is what the result screen
     * receives.
     */
    private var rankingEndTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_velocity_recording)
        AdsUtils.initBannerAds(findViewById(R.id.velocity_recording_google_ads))
        ImageUtils.setGifImg(applicationContext, R.raw.indicator_dot, findViewById(R.id.velocity_recording_indicator))
        RemoteConfigUtils.init(this)
    }

    override fun onBackPressed() {
        // not support press back button
    }

    override fun handleCheckUserInfo(isExist: Boolean, myDocument: DocumentSnapshot?) {
        if (isExist) {
            if (velocity != null && myDocument != null) {
                // getLong returns null when the field is absent, and the !! then throws.
                storedVelocity = myDocument.getLong(FirestoreManager.VELOCITY)!!.toInt()
                // For example, a new 130 against a stored 125 is uploaded, while a new 120 skips
                // the upload and the result screen shows 125.
                if (velocity!! > storedVelocity) {
                    FirestoreManager.updateMyVelocity(this, myDocument, velocity!!)
                } else {
                    startResultActivity()
                }
            }
        } else {
            // With no existing record, nothing is written and the result screen opens without an
            // update.
            startResultActivity()
            Toast.makeText(this, getString(R.string.can_not_update_record_because_not_connect_server), Toast.LENGTH_SHORT).show()
        }
    }

    override fun handleInit(isSuccess: Boolean) {
        if (isSuccess) {
            RemoteConfigUtils.getConfigs(this)
        } else {
            Toast.makeText(
                this,
                getString(R.string.can_not_use_ranking_because_ranking_calculation),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    override fun setConfigInfo(map: Map<String, FirebaseRemoteConfigValue>) {
        // A missing or 0 end timestamp is handled like a ranking that has already ended.
        (map[RemoteConfigUtils.END_TIMESTAMP]?.asLong() ?: 0L).let {
            val now = System.currentTimeMillis()
            rankingEndTime = it
            // For example, with an end time of 1000 ms, a current time of 900 ms goes on to the
            // rank check and 1100 ms goes to the result screen.
            if (it != 0L && now < rankingEndTime) {
                FirestoreManager.checkMyRankExist(this, UserInfoUtils.id)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.can_not_use_ranking_because_ranking_calculation),
                    Toast.LENGTH_SHORT
                ).show()
                startResultActivity()
            }
        }
    }

    override fun handleUploadUserInfoResult(isSuccess: Boolean) {
        if (!isSuccess) Toast.makeText(this, getString(R.string.can_not_update_record_because_not_connect_server), Toast.LENGTH_SHORT).show()
        // The result screen opens whether or not the upload succeeded. The toast only tells the
        // user that it failed.
        startResultActivity()
    }

    fun startResultActivity() {
        finish()
        startActivity<VelocityResultActivity>(
            "velocity" to velocity,
            "storedVelocity" to (if (storedVelocity > velocity!!) storedVelocity else velocity),
            "rankingEndTime" to rankingEndTime
        )
    }
}
