/*
 * Checks that the app starts up under Robolectric. It confirms the application object is
 * BaseApplication, that a notification channel with the configured id exists, and that the
 * launcher intent resolves to IntroActivity. It then builds IntroActivity from that same intent
 * and drains the main looper. Finally it checks the start button and the background image, and
 * prints the view tree through describe.
 */
package com.draronia.baseballking

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
        // getNotificationChannel returns null for an id that was never registered, so this fails
        // unless startup created the channel.
        assertNotNull(manager.getNotificationChannel(channelId))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(IntroActivity::class.java.name, launch.component!!.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, launch).setup().get()
        // Idling the main looper runs work that setup() posted, so the views are checked in their
        // settled state.
        shadowOf(Looper.getMainLooper()).idle()

        val start = intro.findViewById<Button>(R.id.start_btn)
        assertEquals(View.VISIBLE, start.visibility)
        assertEquals(app.getString(R.string.start), start.text.toString())
        val gif = intro.findViewById<ImageView>(R.id.intro_background)
        // The background drawable arrives asynchronously, so this waits through
        // TestState.idleUntil rather than checking once.
        assertTrue(TestState.idleUntil { gif.drawable != null })
        println("IntroActivity screen:\n" + describe(intro.window.decorView.findViewById(android.R.id.content), ""))
    }

    /**
     * Builds one line per view and recurses into ViewGroups, adding two spaces of indent per
     * level. Each line shows the class name, the resource entry name, any quoted TextView text and
     * the ImageView drawable class.
     */
    private fun describe(view: View, indent: String): String {
        // View.NO_ID is -1, and getResourceEntryName throws for ids it cannot resolve, so only
        // positive ids are looked up.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val image = (view as? ImageView)?.drawable?.let { " shows ${it.javaClass.simpleName}" } ?: ""
        val line = "$indent${view.javaClass.simpleName} $id$text$image\n"
        return line + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).joinToString("") { describe(group.getChildAt(it), "$indent  ") }
        } ?: "")
    }
}
