/*
 * Runs three Robolectric checks on screens reached outside the swing flow: a push data message
 * that becomes a notification, the web page that shows HTML handed over in an intent extra, and
 * the swing guide dialog that may only be closed from its last page. Each test builds its
 * component through Robolectric and inspects it through shadows, so no device or network is
 * involved. The dialog test also listens on the default EventBus for the dismissal event.
 */
package com.draronia.baseballking

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.draronia.baseballking.view.GuideActivity
import com.draronia.baseballking.view.IntroActivity
import com.draronia.baseballking.view.OnlyWebviewActivity
import com.draronia.baseballking.view.SwingGuideDialogFragment
import com.google.firebase.messaging.RemoteMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushWebGuideTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun pushDataMessageBecomesNotificationOpeningIntro() {
        val service = Robolectric.buildService(FirebaseCloudMessageService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A message with an empty data bundle must post nothing; the single() below then proves
        // that the second message adds exactly one notification.
        service.onMessageReceived(RemoteMessage(Bundle()))
        assertTrue(manager.allNotifications.isEmpty())

        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "새 리그")
            putString("message", "이번 달 리그가 시작되었습니다")
        }))
        val notification = manager.allNotifications.single()
        assertEquals(app.getString(R.string.notification_channel_id), notification.channelId)
        assertEquals("새 리그", notification.extras.getString("android.title"))
        assertEquals("이번 달 리그가 시작되었습니다", notification.extras.getCharSequence("android.text").toString())
        // savedIntent is the Intent wrapped by the PendingIntent, so the tap target can be checked
        // without sending it.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(IntroActivity::class.java.name, open.component!!.className)
        // On a phone, FLAG_CANCEL_CURRENT alone and the unrequested notification permission hold only below S.
        assertTrue(app.applicationInfo.targetSdkVersion < Build.VERSION_CODES.S)
    }

    @Test
    fun webPageLoadsBodyExtraOnly() {
        val html = "<html><body>약관 #1: 수수료 0%</body></html>"
        val page = Robolectric.buildActivity(OnlyWebviewActivity::class.java,
            Intent(app, OnlyWebviewActivity::class.java).putExtra("body", html)).setup().get()
        val web = page.findViewById<WebView>(R.id.web_view)
        assertEquals(html, shadowOf(web).lastLoadDataWithBaseURL.data)
        assertTrue(web.settings.javaScriptEnabled)

        // Without the body extra the page still opens but never calls loadDataWithBaseURL, so the
        // shadow's record of that call stays null.
        val empty = Robolectric.buildActivity(OnlyWebviewActivity::class.java).setup().get()
        assertNull(shadowOf(empty.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL)
    }

    /**
     * Counts GuideDialogDismissedEvent posts; the test registers it only around the close click.
     */
    class DismissListener {
        var dismissed = 0

        @Subscribe
        fun onDismissed(event: Event.GuideDialogDismissedEvent) {
            dismissed++
        }
    }

    @Test
    fun swingGuideDialogClosesOnlyFromLastPage() {
        val host = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val guide = SwingGuideDialogFragment()
        guide.show(host.supportFragmentManager, "guide")
        TestState.idle()
        val pager = guide.requireView().findViewById<ViewPager>(R.id.swing_guide_viewpager)
        val close = guide.requireView().findViewById<View>(R.id.swing_guide_close_btn)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(View.INVISIBLE, close.visibility)

        // Back must not dismiss the guide: the dialog is still showing after the looper has run.
        guide.dialog!!.onBackPressed()
        TestState.idle()
        assertTrue(guide.dialog!!.isShowing)

        // Index 2 is the last of the three pages, and reaching it is what reveals the close
        // button.
        pager.currentItem = 2
        assertEquals(View.VISIBLE, close.visibility)
        val listener = DismissListener()
        EventBus.getDefault().register(listener)
        close.performClick()
        TestState.idle()
        // Unregistering before the asserts keeps this listener off the process-wide default bus,
        // so later tests do not feed it.
        EventBus.getDefault().unregister(listener)
        assertEquals(1, listener.dismissed)
        assertFalse(guide.isAdded)
    }
}
