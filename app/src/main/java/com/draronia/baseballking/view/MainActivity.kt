/*
 * Drives the swing screen: tapping start runs a three-second countdown on a Timer, registers a
 * linear-acceleration listener, and then enables measuring so the listener can report a result.
 * The countdown state lives in startCount, whose setter carries all the side effects, so every
 * assignment to it, including the reset in initCountTimer, moves the flow forward. A result from
 * onResulted closes this screen and opens VelocityRecordingActivity with the velocity. Separately,
 * remote config values decide whether a density-matched prize image and a notice message are
 * shown.
 */
package com.draronia.baseballking.view

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.draronia.baseballking.R
import com.draronia.baseballking.listener.AccelometerListener
import com.draronia.baseballking.listener.SwingListener
import com.draronia.baseballking.util.AdsUtils
import com.draronia.baseballking.util.ImageUtils
import com.draronia.baseballking.util.RemoteConfigUtils
import com.draronia.baseballking.util.StorageUtils
import com.draronia.baseballking.util.VibrateUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.view_inerface.RemoteConfigView
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity(), SwingListener, RemoteConfigView {
    /**
     * Created anew each time the count is reset to 3; onDestroy checks whether it was ever set
     * before unregistering it.
     */
    internal lateinit var accelometerListener: AccelometerListener
    private val sensorManager by lazy { getSystemService(Context.SENSOR_SERVICE) as SensorManager}
    /**
     * Null when the device lacks this sensor, in which case the start button shows a dialog
     * instead of counting down.
     */
    internal val linearAccelerometerSensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) }
    internal lateinit var countTimer: Timer
    internal lateinit var countTimerTask: TimerTask

    /**
     * False from the moment the count is set to 3 until it reaches 0, so back presses are ignored
     * during the countdown.
     */
    internal var isPossibleBack = true
    // Countdown before the swing: at 3 the sensor listener is registered, at 0 measuring starts
    internal var startCount = 3
        set(value) {
            field = value
            if (field == 0) {
                // Decrements run on the timer thread, so view changes are posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    isPossibleBack = true
                    start_count_text.text = getString(R.string.throw_phone)
                    // Stops further ticks so the count does not go below zero.
                    countTimer.cancel()
                    VibrateUtils.vibrate(this@MainActivity, 1000)
                    // The overlay is hidden and measuring enabled half a second after the
                    // vibration begins.
                    Handler(Looper.getMainLooper()).postDelayed({
                        background_alpha_img.visibility = View.GONE
                        start_count_text.visibility = View.GONE
                        accelometerListener.start = true
                    }, 500L)
                }
            } else {
                Handler(Looper.getMainLooper()).post { start_count_text.text = field.toString() }
                // Only reached through initCountTimer's reset, so each start press builds and
                // registers a fresh listener at the fastest sensor rate.
                if (field == 3) {
                    isPossibleBack = false
                    accelometerListener = AccelometerListener()
                    accelometerListener.listener = this@MainActivity
                    sensorManager.registerListener(accelometerListener, linearAccelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST)
                }
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AdsUtils.initBannerAds(velocity_ready_google_ads)
        RemoteConfigUtils.init(this)

        swing_start_btn.setOnClickListener {
            if (linearAccelerometerSensor == null)
                showNonSensorNoticeDialog()
            else {
                initCountTimer()
                // The first tick comes after one second, then one per second, so the count shows
                // 3, then 2, 1 and 0 at about three seconds.
                countTimer.schedule(countTimerTask, 1000, 1000L)
                background_alpha_img.visibility = View.VISIBLE
                start_count_text.visibility = View.VISIBLE
                start_count_text.text = startCount.toString()
                swing_start_btn.visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        if (::accelometerListener.isInitialized)
            sensorManager.unregisterListener(accelometerListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (isPossibleBack)
            super.onBackPressed()
    }

    /**
     * If finishing or starting the next screen throws, the start button is shown again and the
     * listener unregistered so another swing can be tried.
     */
    override fun onResulted(velocity: Int, distance: Float) {
        try {
            finish()
            startActivity<VelocityRecordingActivity>("velocity" to velocity)
        } catch (exception: Exception) {
            Toast.makeText(this, getString(R.string.swing_distance_too_short), Toast.LENGTH_SHORT).show()
            swing_start_btn.visibility = View.VISIBLE
            swing_start_btn.text = getString(R.string.start)
            sensorManager.unregisterListener(accelometerListener)
        }
    }

    internal fun initCountTimer() {
        countTimer = Timer()
        countTimerTask = object : TimerTask() {
            override fun run() {
                startCount--
            }
        }
        // Assigning 3 goes through the setter, which blocks back and registers the listener before
        // the first tick.
        startCount = 3
    }

    private fun setPrizeImage() {
        // Matches exact screen densities only; any other value, such as 2.625, falls to the
        // xxxhdpi image.
        val prizeImgFileName = when (resources.displayMetrics.density) {
            1f -> {
                "mdpi.png"
            }
            1.5f -> {
                "hdpi.png"
            }
            2f -> {
                "xhdpi.png"
            }
            3f -> {
                "xxhdpi.png"
            }
            else -> {
                "xxxhdpi.png"
            }
        }
        executeProgress()
        // Progress is dismissed whether or not the download succeeds; the image is set only on
        // success.
        StorageUtils.getImage(StorageUtils.PRIZE_IMG_URL + prizeImgFileName) { isSuccess: Boolean, uri: String? ->
            if (isSuccess) {
                ImageUtils.setImg(applicationContext, uri.toString(), prize_img)
            }
            dismissProgress()
        }
    }

    internal fun showNonSensorNoticeDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.not_support_sensor))
            .setMessage(getString(R.string.not_support_sensor_notice))
            .setPositiveButton(getString(R.string.confirm)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun handleInit(isSuccess: Boolean) {
        // Configs are requested only when initialization reports success; their values arrive in
        // setConfigInfo.
        if (isSuccess) RemoteConfigUtils.getConfigs(this)
    }

    override fun setConfigInfo(map: Map<String, FirebaseRemoteConfigValue>) {
        // A value of "0" hides the view and any other value shows it; a missing key leaves
        // visibility as it is.
        map[RemoteConfigUtils.SHOW_PRIZE]?.let {
            if (it.asString() == "0") prize_img.visibility = View.GONE
            else {
                prize_img.visibility = View.VISIBLE
                setPrizeImage()
            }
        }
        map[RemoteConfigUtils.SHOW_NOTICE]?.let {
            if (it.asString() == "0") {
                show_notice_msg.visibility = View.GONE
            } else {
                show_notice_msg.visibility = View.VISIBLE
                // The notice text is replaced only when a message value is present.
                map[RemoteConfigUtils.MSG_NOTICE]?.let { msg -> show_notice_msg.text = msg.asString() }
            }
        }
    }
}
