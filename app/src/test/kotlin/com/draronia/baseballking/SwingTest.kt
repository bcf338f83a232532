/*
 * Covers the swing loop: the main screen's countdown and sensor start, the acceleration listener
 * that turns samples into one speed, and the recording screen that keeps the best speed while the
 * league runs. It also covers the result screen with its ranking, retry, reward-ad and share
 * bonuses. Speeds travel between screens as intent extras, and the league end comes from the
 * end_timestamp remote config server value. Sensor events are built by hand and fed straight to
 * the listener, and looper time is advanced with idleFor for the timed UI steps.
 */
package com.draronia.baseballking

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draronia.baseballking.listener.AccelometerListener
import com.draronia.baseballking.listener.SwingListener
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.MainActivity
import com.draronia.baseballking.view.RankingActivity
import com.draronia.baseballking.view.VelocityRecordingActivity
import com.draronia.baseballking.view.VelocityResultActivity
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SwingTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A shadow linear-acceleration sensor: added to the SensorManager in the first test and used
     * as the source of every hand-built event.
     */
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private val serverConfig get() = FirebaseRemoteConfig.getInstance().serverValues

    @Before
    fun setUp() {
        TestState.reset()
        UserInfoUtils.id = "01012345678"
        UserInfoUtils.nickname = "강타자"
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Magnitudes as the listener sees them (after its 0.2 factor), 20 ms apart on the clock it reads, after an accuracy report. */
    private fun swing(listener: AccelometerListener, vararg magnitudes: Float, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        listener.onAccuracyChanged(sensor, accuracy)
        for (magnitude in magnitudes) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(magnitude * 5, 0f, 0f)).build())
            Thread.sleep(20)
        }
        TestState.idle()
    }

    /**
     * Builds a started listener whose callback only collects each reported speed, so a test can
     * count reports and compare their sizes.
     */
    private fun recorder(): Pair<AccelometerListener, MutableList<Int>> {
        val results = mutableListOf<Int>()
        val listener = AccelometerListener()
        listener.start = true
        listener.listener = object : SwingListener {
            override fun onResulted(velocity: Int, distance: Float) {
                results.add(velocity)
            }
        }
        return listener to results
    }

    /**
     * A league end one day (86,400,000 ms) from now, as the string the server value holds.
     */
    private fun future() = (System.currentTimeMillis() + 86_400_000L).toString()

    @Test
    fun swingCountsDownVibratesAndOpensRecordingWithSpeed() {
        serverConfig["show_notice"] = "1"
        serverConfig["msg_notice"] = "이번 주 공지"
        serverConfig["show_prize"] = "1"
        TestState.putStorageFile("prize/prize_img_mdpi.png")
        // With the notice and prize switches set and the prize image stored, the main screen shows
        // both.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestState.idle()
        assertEquals("이번 주 공지", main.findViewById<TextView>(R.id.show_notice_msg).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.prize_img).visibility)

        val sensorManager = main.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensorManager).addSensor(sensor)
        main.findViewById<Button>(R.id.swing_start_btn).performClick()
        val count = main.findViewById<TextView>(R.id.start_count_text)
        assertEquals("3", count.text.toString())
        // Back during the countdown is swallowed; the activity keeps running.
        main.onBackPressed()
        assertFalse(main.isFinishing)

        assertTrue(TestState.idleUntil { count.text.toString() == app.getString(R.string.throw_phone) })
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Reaching the throw prompt vibrates once for 1000 ms, and 500 ms later the count text is
        // hidden.
        assertEquals(1000L, vibrator.milliseconds)
        idleFor(500)
        assertEquals(View.GONE, count.visibility)

        // The start button registered exactly one sensor listener, the AccelometerListener driven
        // below.
        val listener = shadowOf(sensorManager).listeners.single() as AccelometerListener
        // Three samples at 14 then one at 2 make one complete swing, which hands its speed to the
        // recording screen and finishes main.
        swing(listener, 14f, 14f, 14f, 2f)
        val recording = shadowOf(main).nextStartedActivity
        assertEquals(VelocityRecordingActivity::class.java.name, recording.component!!.className)
        assertTrue(recording.getIntExtra("velocity", 0) > 0)
        assertTrue(main.isFinishing)
    }

    @Test
    fun swingWithoutSensorShowsNotSupportedDialog() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No sensor was added to the shadow SensorManager here, so start shows the unsupported
        // dialog instead of counting down.
        main.findViewById<Button>(R.id.swing_start_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.not_support_sensor_notice), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun accelometerRulesGateStartEndAndReportOnce() {
        val (gated, gatedResults) = recorder()
        // Only high accuracy arms the listener; the same swing under medium accuracy reports
        // nothing.
        swing(gated, 14f, 14f, 2f, accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        assertTrue(gatedResults.isEmpty())

        val (weak, weakResults) = recorder()
        // Peaks of 12 never start a swing, while 14 does.
        swing(weak, 12f, 12f, 2f)
        assertTrue(weakResults.isEmpty())

        val (short, shortResults) = recorder()
        // Two swings back to back on one listener still give one report.
        swing(short, 14f, 14f, 14f, 2f, 14f, 14f, 14f, 2f)
        assertEquals(1, shortResults.size)
        // a new listener measures the next swing from zero, also where the decimal separator is a comma
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        val (next, nextResults) = recorder()
        try {
            short.listener = next.listener
            // The same AccelometerListener object is reused with only its callback swapped, and it
            // reports again.
            swing(short, 14f, 14f, 14f, 2f)
        } finally {
            // Restored in finally so later tests format numbers with the default locale.
            Locale.setDefault(locale)
        }
        assertEquals(1, nextResults.size)
        assertTrue(nextResults[0] < shortResults[0] * 3)

        // no drop below 5: the swing ends once velocity x elapsed time passes 1.3
        val (long, longResults) = recorder()
        // 40 samples 20 ms apart span about 800 ms with no drop, so only the velocity-times-time
        // rule can end this swing.
        swing(long, *FloatArray(40) { 14f })
        assertEquals(1, longResults.size)
        assertTrue(longResults[0] > shortResults[0])
    }

    @Test
    fun recordingKeepsTheHigherSpeedBeforeLeagueEnd() {
        serverConfig["end_timestamp"] = future()
        // The stored 50000 is below the new 80000, so the document takes 80000 and the result
        // screen gets it as storedVelocity.
        TestState.addDocument("ranking", mapOf("id" to "01012345678", "velocity" to 50000))
        val higher = Intent(app, VelocityRecordingActivity::class.java).putExtra("velocity", 80000)
        val activity = Robolectric.buildActivity(VelocityRecordingActivity::class.java, higher).setup().get()
        TestState.idle()
        // documents() returns whole numbers as Long, even for values seeded as Int, hence 80000L.
        assertEquals(80000L, TestState.documents("ranking").single()["velocity"])
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(VelocityResultActivity::class.java.name, result.component!!.className)
        assertEquals(80000, result.getIntExtra("storedVelocity", 0))

        val lower = Intent(app, VelocityRecordingActivity::class.java).putExtra("velocity", 30000)
        val second = Robolectric.buildActivity(VelocityRecordingActivity::class.java, lower).setup().get()
        TestState.idle()
        // A slower 30000 leaves the stored 80000 alone; the result screen still receives both
        // speeds and the league end time.
        assertEquals(80000L, TestState.documents("ranking").single()["velocity"])
        val next = shadowOf(second).nextStartedActivity
        assertEquals(30000, next.getIntExtra("velocity", 0))
        assertEquals(80000, next.getIntExtra("storedVelocity", 0))
        assertEquals(serverConfig["end_timestamp"]!!.toLong(), next.getLongExtra("rankingEndTime", 0))
    }

    @Test
    fun recordingAfterLeagueEndWritesNothing() {
        // One second past the end: the screen toasts and writes nothing, but still opens the
        // result screen.
        serverConfig["end_timestamp"] = (System.currentTimeMillis() - 1000).toString()
        TestState.addDocument("ranking", mapOf("id" to "01012345678", "velocity" to 50000))
        val intent = Intent(app, VelocityRecordingActivity::class.java).putExtra("velocity", 80000)
        val activity = Robolectric.buildActivity(VelocityRecordingActivity::class.java, intent).setup().get()
        TestState.idle()
        assertEquals(app.getString(R.string.can_not_use_ranking_because_ranking_calculation), ShadowToast.getTextOfLatestToast())
        assertEquals(50000L, TestState.documents("ranking").single()["velocity"])
        assertEquals(VelocityResultActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // An end of 0 also writes nothing and passes 0 on as rankingEndTime.
        serverConfig["end_timestamp"] = "0"
        val unset = Robolectric.buildActivity(VelocityRecordingActivity::class.java, intent).setup().get()
        TestState.idle()
        assertEquals(50000L, TestState.documents("ranking").single()["velocity"])
        assertEquals(0L, shadowOf(unset).nextStartedActivity.getLongExtra("rankingEndTime", -1))
    }

    /**
     * Builds the result screen from the three extras and advances the main looper 2.1 s, so the
     * counted-up speed has reached its final text before any assert.
     */
    private fun result(velocity: Int, stored: Int, endTime: Long): ActivityController<VelocityResultActivity> {
        val intent = Intent(app, VelocityResultActivity::class.java).putExtra("velocity", velocity)
            .putExtra("storedVelocity", stored).putExtra("rankingEndTime", endTime)
        val controller = Robolectric.buildActivity(VelocityResultActivity::class.java, intent).setup()
        TestState.idle()
        idleFor(2100)
        return controller
    }

    @Test
    fun resultCountsUpSpeedAndOpensRankingOrSwing() {
        val activity = result(97200, 123456, future().toLong()).get()
        // 97200 shows as 9.7 and the best record 123456 as 12.3, both divided by 10,000 to one
        // decimal.
        assertEquals("9.7", activity.findViewById<TextView>(R.id.show_velocity_result).text.toString())
        assertEquals(String.format(app.getString(R.string.my_best_record_is), "12.3"),
            activity.findViewById<TextView>(R.id.show_msg).text.toString())

        activity.findViewById<Button>(R.id.show_ranking).performClick()
        assertEquals(RankingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.swing_again).performClick()
        val again = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, again.flags)

        // After the league end the ranking button starts nothing and only toasts.
        val ended = result(97200, 97200, System.currentTimeMillis() - 1000).get()
        ended.findViewById<Button>(R.id.show_ranking).performClick()
        assertNull(shadowOf(ended).nextStartedActivity)
        assertEquals(app.getString(R.string.can_not_use_ranking_because_ranking_calculation), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rewardAdAddsTenOnceAndNoFillSaysSo() {
        TestState.addDocument("ranking", mapOf("id" to "01012345678", "velocity" to 60000))
        val empty = result(50000, 60000, future().toLong()).get()
        // Without ad fill the reward button reports that the ad failed to load.
        empty.findViewById<Button>(R.id.get_reward_speed).performClick()
        TestState.idle()
        assertEquals(app.getString(R.string.failed_to_load_ads), ShadowToast.getTextOfLatestToast())

        MobileAds.fillAdsForTest(true)
        val controller = result(50000, 60000, future().toLong())
        val activity = controller.get()
        activity.findViewById<Button>(R.id.get_reward_speed).performClick()
        TestState.idle()
        // The reward applies across a pause and resume of the screen, followed by 3.1 s of looper
        // time.
        controller.pause().resume()
        TestState.idle()
        idleFor(3100)
        // The reward adds 10 km/h (100000) to this result's 50000, not to the stored 60000: 50000
        // + 100000 = 150000, shown as 15.0.
        assertEquals(150000L, TestState.documents("ranking").single()["velocity"])
        assertEquals("15.0", activity.findViewById<TextView>(R.id.show_velocity_result).text.toString())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        // A second try on the same screen only toasts that the reward was already taken.
        activity.findViewById<Button>(R.id.get_reward_speed).performClick()
        assertEquals(app.getString(R.string.already_get_reward), ShadowToast.getTextOfLatestToast())

        // after the league end the reward cannot be uploaded: the progress goes and the reward can be tried again
        val endedController = result(50000, 60000, System.currentTimeMillis() - 1000)
        val ended = endedController.get()
        ended.findViewById<Button>(R.id.get_reward_speed).performClick()
        TestState.idle()
        endedController.pause().resume()
        TestState.idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(app.getString(R.string.can_not_use_ranking_because_ranking_calculation), ShadowToast.getTextOfLatestToast())
        // The stored 150000 from the earlier reward is untouched, and a new click opens the
        // progress dialog again.
        assertEquals(150000L, TestState.documents("ranking").single()["velocity"])
        ended.findViewById<Button>(R.id.get_reward_speed).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun kakaoShareAddsOneKmForEachOfFiveShares() {
        TestState.addDocument("ranking", mapOf("id" to "01012345678", "velocity" to 50000))
        TestState.putStorageFile("share_img_kakao.png")
        // Stored and shown speed are both 50000, that is 5.0 km/h, which the share text quotes
        // along with the nickname.
        val controller = result(50000, 50000, future().toLong())
        val activity = controller.get()
        activity.findViewById<Button>(R.id.share_velocity).performClick()
        TestState.idle()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The shared message sits in the chooser's wrapped intent as EXTRA_TEXT.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("강타자님의 최고속력은 5.0 km/h"))
        assertEquals(String.format(app.getString(R.string.kakao_share_text), 1),
            activity.findViewById<TextView>(R.id.share_velocity_helper).text.toString())

        controller.pause().resume()
        TestState.idle()
        // Coming back from the share through a pause and resume adds 1 km/h: 50000 + 10000 =
        // 60000.
        assertEquals(60000L, TestState.documents("ranking").single()["velocity"])

        repeat(5) {
            activity.findViewById<Button>(R.id.share_velocity).performClick()
            TestState.idle()
            controller.pause().resume()
            TestState.idle()
        }
        // Five more shares would reach 110000, but the total stops at 100000: only five shares
        // count, and the helper text's number reads 5.
        assertEquals(100000L, TestState.documents("ranking").single()["velocity"])
        assertEquals(String.format(app.getString(R.string.kakao_share_text), 5),
            activity.findViewById<TextView>(R.id.share_velocity_helper).text.toString())
    }
}
