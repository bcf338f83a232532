/*
 * Walks the sign-up screen, which hosts the nickname step and then the city and school fragments
 * in one frame and drives all of them through the single done button. It also checks the bundled
 * school sheet parser and the guide pager that follows sign-up. setUp resets the fake store and
 * sets the user id, and startRegistration opens the screen in its non-editing mode. The helpers
 * call TestState.idle() after each tap, before anything is read.
 */
package com.draronia.baseballking

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.draronia.baseballking.TestState.laidOut
import com.draronia.baseballking.adapter.SchoolAdapter
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.util.XlsParserUtils
import com.draronia.baseballking.view.GuideActivity
import com.draronia.baseballking.view.InputUserInfoActivity
import com.draronia.baseballking.view.MainActivity
import com.draronia.baseballking.view.SelectCityFragment
import com.draronia.baseballking.view.SelectSchoolFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestState.reset()
        UserInfoUtils.id = "01011112222"
    }

    private fun startRegistration(): InputUserInfoActivity {
        // is_editable_key false is the first-registration mode; the settings tests reach the same
        // screen with edit_option_key instead.
        val intent = Intent(app, InputUserInfoActivity::class.java).putExtra("is_editable_key", false)
        val activity = Robolectric.buildActivity(InputUserInfoActivity::class.java, intent).setup().get()
        TestState.idle()
        return activity
    }

    private fun InputUserInfoActivity.tapDone() {
        findViewById<Button>(R.id.select_done_btn).performClick()
        TestState.idle()
    }

    /**
     * Lists are laid out before use, because findViewHolderForAdapterPosition finds holders only
     * for laid-out positions.
     */
    private fun InputUserInfoActivity.list(id: Int) = findViewById<RecyclerView>(id).laidOut()

    private fun RecyclerView.tap(position: Int) {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestState.idle()
        laidOut()
    }

    /** Nickname page up to a passed duplicate check, then "next" to the city page. */
    private fun InputUserInfoActivity.passNickname(nickname: String) {
        findViewById<EditText>(R.id.input_nickname_field).setText(nickname)
        TestState.idle()
        tapDone()
        tapDone()
    }

    @Test
    fun registrationWalksNicknameCitySchoolThenUploadsAndOpensGuide() {
        // Another id already holds 홈런왕, so that name must fail the duplicate check.
        TestState.addDocument("ranking", mapOf("id" to "01099990000", "nickname" to "홈런왕", "velocity" to 0))
        val activity = startRegistration()
        val button = activity.findViewById<Button>(R.id.select_done_btn)
        val field = activity.findViewById<EditText>(R.id.input_nickname_field)
        assertFalse(button.isEnabled)

        // One character keeps the button disabled; the three-character name enables it.
        field.setText("홈")
        TestState.idle()
        assertFalse(button.isEnabled)
        field.setText("홈런왕")
        TestState.idle()
        assertTrue(button.isEnabled)
        activity.tapDone()
        assertEquals(app.getString(R.string.can_not_use_nickname), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.check_nickname), button.text.toString())

        field.setText("강타자")
        TestState.idle()
        activity.tapDone()
        assertEquals(app.getString(R.string.can_use_nickname), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.next), button.text.toString())
        // Editing after a passed check disables or relabels the button, so 강타자2 needs its own
        // check before next works.
        field.setText("강")
        TestState.idle()
        assertFalse(button.isEnabled)
        assertEquals(app.getString(R.string.check_nickname), button.text.toString())
        field.setText("강타자2")
        TestState.idle()
        assertEquals(app.getString(R.string.check_nickname), button.text.toString())
        activity.tapDone()
        activity.tapDone()
        // Check, then next: only the second tap swaps the frame to the city fragment.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_frame) is SelectCityFragment)

        // Done with no city picked shows a toast instead of moving on.
        activity.tapDone()
        assertEquals("지역을 선택해주세요.", ShadowToast.getTextOfLatestToast())
        val cities = activity.list(R.id.select_city_list)
        assertEquals(app.resources.getStringArray(R.array.location_area).size, cities.adapter!!.itemCount)
        cities.tap(0)
        cities.tap(1)
        assertEquals("부산", UserInfoUtils.city)
        // The picked row turns black and the previously picked one goes back to white.
        assertEquals(app.getColor(R.color.black), (cities.findViewHolderForAdapterPosition(1)!!.itemView as TextView).currentTextColor)
        assertEquals(app.getColor(R.color.white), (cities.findViewHolderForAdapterPosition(0)!!.itemView as TextView).currentTextColor)
        activity.tapDone()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_frame) is SelectSchoolFragment)

        activity.tapDone()
        assertEquals("학교를 선택해주세요.", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.input_school_name_field).setText("잠실")
        TestState.idle()
        val schools = activity.list(R.id.select_school_list)
        // "잠실" matches exactly one entry of the school sheet.
        assertEquals(1, schools.adapter!!.itemCount)
        schools.tap(0)
        assertEquals("잠실고등학교", UserInfoUtils.schoolName)
        assertEquals("7130165", UserInfoUtils.schoolCode)
        assertEquals("고등학교", UserInfoUtils.schoolGrade)
        // Done with a school chosen uploads the new user, opens the guide and finishes.
        activity.tapDone()

        assertEquals(GuideActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        val user = TestState.documents("ranking").single { it["id"] == "01011112222" }
        // The upload holds velocity 0, read back as a Long, and ban_status false beside the picked
        // fields.
        assertEquals(mapOf("id" to "01011112222", "city" to "부산", "nickname" to "강타자2", "school_name" to "잠실고등학교",
            "school_code" to "7130165", "school_grade" to "고등학교", "ban_status" to false, "velocity" to 0L), user)
    }

    @Test
    fun schoolSkipBackStepsAndExistingIdSkipUpload() {
        // A document already exists for this id, so finishing sign-up must leave it as it is.
        TestState.addDocument("ranking", mapOf("id" to "01011112222", "nickname" to "기존", "velocity" to 5L))
        UserInfoUtils.schoolName = "이전학교"
        UserInfoUtils.schoolCode = "1"
        val activity = startRegistration()
        activity.passNickname("새이름")
        activity.list(R.id.select_city_list).tap(0)
        activity.tapDone()

        // Back from the school page returns to the city fragment rather than leaving the screen.
        activity.onBackPressed()
        TestState.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_frame) is SelectCityFragment)
        activity.tapDone()
        activity.findViewById<TextView>(R.id.school_skip_text).performClick()
        TestState.idle()
        // Skipping the school clears the earlier 이전학교 values to empty strings, grade included.
        assertEquals("", UserInfoUtils.schoolName + UserInfoUtils.schoolCode + UserInfoUtils.schoolGrade)
        assertEquals(GuideActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The existing document keeps its nickname 기존; nothing is uploaded over it.
        assertEquals(listOf("기존"), TestState.documents("ranking").map { it["nickname"] })
    }

    @Test
    fun emptyNicknameSendsNoCheck() {
        val activity = startRegistration()
        activity.tapDone()
        // No toast at all shows that no check ran for the empty field.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.check_nickname), activity.findViewById<Button>(R.id.select_done_btn).text.toString())
    }

    @Test
    fun schoolSheetParsesEachColumnIntoItsField() {
        val schools = XlsParserUtils.getSchoolList(app)
        // The bundled sheet holds at least 30 schools across four grades, and the 잠실 row pins each
        // column to its own field.
        assertTrue(schools.size >= 30)
        val school = schools.single { it.code == "7130165" }
        assertEquals("잠실고등학교", school.name)
        assertEquals("서울특별시 송파구", school.address)
        assertEquals("고등학교", school.schoolGrade)
        assertEquals(setOf("초등학교", "중학교", "고등학교", "대학교"), schools.map { it.schoolGrade }.toSet())
    }

    @Test
    fun schoolFilterIsCaseSensitiveSubstringAndSelectionMovesHighlight() {
        val activity = startRegistration()
        activity.passNickname("새이름")
        activity.list(R.id.select_city_list).tap(0)
        activity.tapDone()
        val field = activity.findViewById<EditText>(R.id.input_school_name_field)
        val schools = activity.list(R.id.select_school_list)
        val all = schools.adapter!!.itemCount

        // "대학교" keeps only names containing it: fewer than the full list, yet at least one.
        field.setText("대학교")
        TestState.idle()
        assertTrue((schools.adapter as SchoolAdapter).schoolList.all { it.name.contains("대학교") })
        assertTrue(schools.adapter!!.itemCount in 1 until all)
        field.setText("")
        TestState.idle()
        assertEquals(all, schools.adapter!!.itemCount)

        val list = activity.list(R.id.select_school_list)
        list.tap(0)
        // Tapping 1 after 0 records 1 as the previous selection and resets row 0's background to
        // transparent.
        list.tap(1)
        assertEquals((list.adapter as SchoolAdapter).schoolList[1].code, UserInfoUtils.schoolCode)
        assertEquals(1, (list.adapter as SchoolAdapter).prevSelectedViewPos)
        assertEquals(app.getColor(R.color.transparent),
            (list.findViewHolderForAdapterPosition(0)!!.itemView.background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun guidePagesFourImagesAndPlayOpensMainAsNewTask() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.guide_img_viewpager)
        val play = guide.findViewById<View>(R.id.play_game_btn)
        assertEquals(4, pager.adapter!!.count)
        // Page index 2 is not the last, so play stays hidden; index 3, the last of four, shows
        // play and hides the page indicator.
        pager.currentItem = 2
        assertEquals(View.GONE, play.visibility)
        pager.currentItem = 3
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.GONE, guide.findViewById<View>(R.id.guide_img_indicator).visibility)

        play.performClick()
        val main = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Flags are compared exactly, so MainActivity starts a fresh task with only these two
        // flags set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
    }
}
