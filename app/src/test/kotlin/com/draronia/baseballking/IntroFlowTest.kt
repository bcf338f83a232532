/*
 * Drives IntroActivity under Robolectric through the event popup, the update notice, the sign-in
 * outcomes and the stored-login shortcut. Each test resets TestState, seeds Firestore-style
 * documents or storage files, and starts IntroActivity. It then idles and inspects fragments,
 * dialogs, started intents, toasts and default preferences. signIn has an order that must hold:
 * start button, terms dialog, reading the for-result request, building AccountKitActivity from
 * that request, entering a phone number or pressing Back, then handing the login result back to
 * IntroActivity. deliver feeds activity results directly for the update flow.
 */
package com.draronia.baseballking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.core.widget.CompoundButtonCompat
import androidx.viewpager.widget.ViewPager
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.APP_REQUEST_CODE
import com.draronia.baseballking.view.InputUserInfoActivity
import com.draronia.baseballking.view.IntroActivity
import com.draronia.baseballking.view.MainActivity
import com.draronia.baseballking.view.UPDATE_REQUEST_CODE
import com.draronia.baseballking.view.dialog.EventNoticeDialogFragment
import com.draronia.baseballking.view.dialog.UpdateNoticeDialogFragment
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.ui.AccountKitActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IntroFlowTest {
    /**
     * These are getters, not stored values, so each access reads the current application and the
     * current preferences.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The cast throws unless AppUpdateManagerFactory hands back a FakeAppUpdateManager in this
     * test setup.
     */
    private val updateManager get() = AppUpdateManagerFactory.create(app) as FakeAppUpdateManager

    /**
     * Each test starts from TestState.reset(), so documents and files seeded in one test are not
     * assumed in another.
     */
    @Before
    fun setUp() = TestState.reset()

    /**
     * setup() runs create, start and resume. The extra idle lets asynchronously loaded dialogs
     * attach before the caller looks for them.
     */
    private fun startIntro(): IntroActivity {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        TestState.idle()
        return intro
    }

    /**
     * Returns null when no fragment of type T is attached, which is what the assertNull checks
     * rely on.
     */
    private inline fun <reified T> IntroActivity.dialogOf(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    private fun IntroActivity.deliver(requestCode: Int, resultCode: Int, data: Intent?) {
        // onActivityResult is protected, so it is reached by reflection with accessibility turned
        // on.
        IntroActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(this, requestCode, resultCode, data)
        TestState.idle()
    }

    /** Start button, terms dialog, agree: the login screen of the sign-in stand-in answers with [phone] or Back. */
    private fun signIn(intro: IntroActivity, phone: String?) {
        intro.findViewById<Button>(R.id.start_btn).performClick()
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestState.idle()
        val request = shadowOf(intro).nextStartedActivityForResult
        assertEquals(APP_REQUEST_CODE, request.requestCode)
        // Robolectric records a for-result start in the plain started list as well, so this pops
        // it there. Later nextStartedActivity checks then see only the activities started after
        // sign-in.
        shadowOf(intro).nextStartedActivity
        val login = Robolectric.buildActivity(AccountKitActivity::class.java, request.intent).setup().get()
        // A null phone stands for the user backing out, which yields the cancel result.
        if (phone == null) login.onBackPressed() else {
            login.phoneNumberField.setText(phone)
            login.loginButton.performClick()
        }
        // The login screen's own result code and intent are returned to IntroActivity as if that
        // activity had finished.
        shadowOf(intro).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        TestState.idle()
    }

    /**
     * Field set of a ranking document; ban_status decides whether sign-in ends in the ban dialog.
     */
    private fun rankingUser(id: String, banned: Boolean) = mapOf(
        "id" to id, "nickname" to "강타자", "city" to "서울", "school_code" to "", "school_name" to "",
        "school_grade" to "", "ban_status" to banned, "velocity" to 0
    )

    @Test
    fun eventPopupPagesEventImagesUntilDismissedForToday() {
        // The documents are added out of idx order; the test only requires that both become pages.
        TestState.addDocument("event", mapOf("idx" to 2, "imgPath" to "event/second_"))
        TestState.addDocument("event", mapOf("idx" to 1, "imgPath" to "event/first_"))
        TestState.putStorageFile("event/first_mdpi.png")
        TestState.putStorageFile("event/second_mdpi.png")

        val intro = startIntro()
        val popup = intro.dialogOf<EventNoticeDialogFragment>()!!
        val pager = popup.requireView().findViewById<ViewPager>(R.id.event_viewpager)
        assertEquals(2, pager.adapter!!.count)
        val pages = (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }
        // Waits until every page has a drawable and the pager has been laid out.
        assertTrue(TestState.idleUntil { pages.all { it.drawable != null } && pager.height > 0 })
        val box = CompoundButtonCompat.getButtonTintList(popup.requireView().findViewById(R.id.event_do_not_show_checkbox))!!
        // The checkbox tint must reach a contrast ratio above 3 against white, both checked and
        // unchecked.
        for (state in listOf(intArrayOf(android.R.attr.state_checked), intArrayOf())) {
            assertTrue(ColorUtils.calculateContrast(box.getColorForState(state, 0), Color.WHITE) > 3)
        }

        popup.requireView().findViewById<android.view.View>(R.id.event_do_not_show_today).performClick()
        popup.requireView().findViewById<Button>(R.id.event_confirm).performClick()
        TestState.idle()
        assertNull(intro.dialogOf<EventNoticeDialogFragment>())
        // Choosing "do not show today" stores today's date through StringUtils.convertDate. A
        // fresh IntroActivity on the same day then shows no popup.
        assertEquals(StringUtils.convertDate(System.currentTimeMillis()), prefs.getString("todayDate", null))

        assertNull(startIntro().dialogOf<EventNoticeDialogFragment>())
    }

    @Test
    fun eventPopupSkipsMissingImagesKeepsThemOnRecreateAndReturnsAnotherDay() {
        // A past todayDate means the popup is due again.
        prefs.edit().putString("todayDate", "2000-01-01").apply()
        TestState.addDocument("event", mapOf("idx" to 1, "imgPath" to "event/first_"))
        TestState.addDocument("event", mapOf("idx" to 2, "imgPath" to "event/missing_"))
        TestState.addDocument("event", mapOf("idx" to 3, "imgPath" to "none"))
        TestState.putStorageFile("event/first_mdpi.png")
        val controller = Robolectric.buildActivity(IntroActivity::class.java).setup()
        TestState.idle()
        fun IntroActivity.pages() = dialogOf<EventNoticeDialogFragment>()!!.requireView().findViewById<ViewPager>(R.id.event_viewpager).adapter!!.count
        // Three documents, but "missing_" has no file and "none" has no path, so only one page is
        // shown.
        assertEquals(1, controller.get().pages())
        // Exactly one dialog is showing, so the popup was not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        // After recreation the popup still has one page.
        controller.recreate()
        TestState.idle()
        assertEquals(1, controller.get().pages())

        TestState.putStorageFile("event/missing_mdpi.png")
        // Once the missing image exists, a new start shows two pages; "none" stays excluded.
        assertEquals(2, startIntro().pages())
    }

    @Test
    fun updateNoticeStartsImmediateUpdateOrClosesIntro() {
        // An available update suppresses the event popup and shows the update notice instead.
        updateManager.setUpdateAvailable(2)
        val intro = startIntro()
        val notice = intro.dialogOf<UpdateNoticeDialogFragment>()!!
        assertNull(intro.dialogOf<EventNoticeDialogFragment>())
        notice.requireView().findViewById<TextView>(R.id.update_notice_update_btn).performClick()
        TestState.idle()
        assertTrue(updateManager.isImmediateFlowVisible)
        // RESULT_OK removes the notice.
        intro.deliver(UPDATE_REQUEST_CODE, Activity.RESULT_OK, null)
        assertNull(intro.dialogOf<UpdateNoticeDialogFragment>())

        // RESULT_CANCELED brings the notice back, and the exit button then finishes IntroActivity.
        intro.deliver(UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        val again = intro.dialogOf<UpdateNoticeDialogFragment>()!!
        again.requireView().findViewById<TextView>(R.id.update_notice_exit_btn).performClick()
        TestState.idle()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun signInSendsKnownUserToMainAndNewUserToRegistration() {
        // The entered number begins with 82, and the stored id has that 82 replaced by a leading
        // 0.
        TestState.addDocument("ranking", rankingUser("01024825931", banned = false))
        val intro = startIntro()
        intro.findViewById<Button>(R.id.start_btn).performClick()
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        terms.findViewById<TextView>(R.id.show_terms_btn)!!.performClick()
        // The for-result list is drained first, so the browser intent is read from the plain
        // started list.
        shadowOf(intro).nextStartedActivityForResult
        val browse = shadowOf(intro).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(app.getString(R.string.privacy_terms_url), browse.dataString)
        terms.dismiss()

        signIn(intro, "821024825931")
        assertEquals("01024825931", prefs.getString("id", null))
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertEquals("강타자", UserInfoUtils.nickname)

        // Logging out clears the sign-in session, so the next IntroActivity runs the full login
        // again.
        AccountKit.logOut()
        val newcomer = startIntro()
        signIn(newcomer, "821099998888")
        val registration = shadowOf(newcomer).nextStartedActivity
        assertEquals(InputUserInfoActivity::class.java.name, registration.component!!.className)
        // New users open registration with is_editable_key false.
        assertFalse(registration.getBooleanExtra("is_editable_key", true))
        assertEquals("01099998888", UserInfoUtils.id)
    }

    @Test
    fun signInShowsBanCancelAndErrorOutcomes() {
        TestState.addDocument("ranking", rankingUser("01055556666", banned = true))
        val intro = startIntro()
        // A banned user gets the ban_notice dialog and no activity is started.
        signIn(intro, "821055556666")
        val ban = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.ban_notice), ban.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(intro).nextStartedActivity)

        AccountKit.logOut()
        val again = startIntro()
        // Backing out shows the cancel toast, and a too-short number shows the error toast.
        signIn(again, null)
        assertEquals(app.getString(R.string.cancel_when_certification), ShadowToast.getTextOfLatestToast())
        signIn(again, "12")
        assertEquals(app.getString(R.string.error_when_certification), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedIdAndTokenSkipLoginUnlessOffline() {
        TestState.addDocument("ranking", rankingUser("01012345678", banned = false))
        val first = startIntro()
        signIn(first, "821012345678")
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // After one successful sign-in, the start button goes straight to MainActivity with no
        // login screen.
        val intro = startIntro()
        intro.findViewById<Button>(R.id.start_btn).performClick()
        TestState.idle()
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)

        val offline = startIntro()
        // With no active network, the start button only shows the connectivity toast and starts
        // nothing.
        shadowOf(offline.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        offline.findViewById<Button>(R.id.start_btn).performClick()
        TestState.idle()
        assertEquals(app.getString(R.string.error_network_connectivity), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(offline).nextStartedActivity)
    }
}
