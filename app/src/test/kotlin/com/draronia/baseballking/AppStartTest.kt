package com.draronia.baseballking

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.draronia.baseballking.view.IntroActivity
import com.draronia.baseballking.view.base.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentStartsIntroThroughBaseApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApplication)
        val channelId = app.getString(R.string.notification_channel_id)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(channelId))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(IntroActivity::class.java.name, launch.component!!.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val start = intro.findViewById<Button>(R.id.start_btn)
        assertEquals(View.VISIBLE, start.visibility)
        assertEquals(app.getString(R.string.start), start.text.toString())
        assertNotNull(intro.findViewById<ImageView>(R.id.intro_background))
    }
}
