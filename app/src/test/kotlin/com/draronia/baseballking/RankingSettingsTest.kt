/*
 * Exercises the ranking and settings screens against a shared fake store reached through
 * TestState, with the signed-in user held in the UserInfoUtils fields. setUp resets that state,
 * makes the user "me" in 서울 at school code 7130165, and sets the league end about 25 hours ahead
 * in the remote config server values. Every test therefore starts inside a running league unless
 * it overwrites end_timestamp. Rows are seeded with user(), the activity is built, and rows()
 * reads each shown row back as "rank nickname speed" text.
 */
package com.draronia.baseballking

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.draronia.baseballking.TestState.laidOut
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.InputUserInfoActivity
import com.draronia.baseballking.view.IntroActivity
import com.draronia.baseballking.view.RankingActivity
import com.draronia.baseballking.view.SettingsActivity
import com.facebook.accountkit.AccountKit
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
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
class RankingSettingsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val serverConfig get() = FirebaseRemoteConfig.getInstance().serverValues

    @Before
    fun setUp() {
        TestState.reset()
        UserInfoUtils.id = "me"
        UserInfoUtils.nickname = "나"
        UserInfoUtils.city = "서울"
        UserInfoUtils.schoolCode = "7130165"
        UserInfoUtils.schoolName = "잠실고등학교"
        UserInfoUtils.schoolGrade = "고등학교"
        // 90,061,000 ms is 1 day (86,400,000) plus 1 hour (3,600,000) plus 61 s, that is 1 day 1
        // hour 1 min 1 s of league left.
        serverConfig["end_timestamp"] = (System.currentTimeMillis() + 90_061_000L).toString()
    }

    /**
     * Seeds one ranking document; speeds are stored as km/h times 10,000, so 130000 is shown as
     * 13.0km/h.
     */
    private fun user(id: String, velocity: Int, city: String = "서울", code: String = "7130165", school: String = "잠실고등학교") =
        TestState.addDocument("ranking", mapOf("id" to id, "nickname" to "n-$id", "city" to city, "velocity" to velocity,
            "school_code" to code, "school_name" to school, "school_grade" to "고등학교", "ban_status" to false))

    private fun startRanking(): RankingActivity {
        val ranking = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        TestState.idle()
        return ranking
    }

    /**
     * laidOut() runs before any row is read, because findViewHolderForAdapterPosition finds
     * holders only for laid-out positions and the !! would fail otherwise.
     */
    private fun RankingActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.ranking_list).laidOut()
        return (0 until list.adapter!!.itemCount).map { position ->
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            listOf(R.id.rank_num, R.id.nickname, R.id.velocity).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    private fun RankingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Spinner positions used below: 0 lists every user, 1 the user's city, 2 schools.
     */
    private fun RankingActivity.select(position: Int) {
        findViewById<Spinner>(R.id.ranking_option_spinner).setSelection(position)
        TestState.idle()
    }

    @Test
    fun rankingListsAllCityAndSchoolWithMyRankAndCountdown() {
        user("a", 130000)
        user("me", 120000)
        user("b", 110000, city = "부산", code = "7150390", school = "부산남고등학교")
        user("c", 125000, code = "7150390", school = "부산남고등학교")
        user("idle", 0)
        val controller = Robolectric.buildActivity(RankingActivity::class.java).setup()
        TestState.idle()
        val ranking = controller.get()
        // Users with a speed above zero, fastest first: "idle" at 0 is left out and "me" at 120000
        // lands third, which the my-rank box repeats.
        assertEquals(listOf("1위 n-a 13.0km/h", "2위 n-c 12.5km/h", "3위 n-me 12.0km/h", "4위 n-b 11.0km/h"), ranking.rows())
        assertEquals("3위", ranking.text(R.id.my_ranking_number))
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.my_ranking_text_container).visibility)
        // The deadline from setUp reads "1일 1시간 0분" once more than 1 s and at most 61 s have
        // passed, e.g. 90,061,000 − 2,000 = 90,059,000 ms is 1 day 1 hour 0 min 59 s.
        assertTrue(TestState.idleUntil { ranking.text(R.id.remaining_time_to_init_ranking).startsWith("랭킹 초기화까지 남은 시간 : 1일 1시간 0분") })

        ranking.select(1)
        // City mode on the user's city: b lives in 부산 and drops out, while c stays because the
        // filter goes by city, not by school.
        assertEquals(listOf("1위 n-a 13.0km/h", "2위 n-c 12.5km/h", "3위 n-me 12.0km/h"), ranking.rows())
        val title = ranking.findViewById<View>(R.id.all_ranking_title_btn)
        val grid = ranking.findViewById<RecyclerView>(R.id.city_select_list)
        // The title button toggles the city grid: the first click opens it (tag "1"), the second
        // hides it, the third opens it again for the picks below.
        title.performClick()
        assertEquals("1", title.tag.toString())
        title.performClick()
        assertEquals(View.GONE, grid.visibility)
        title.performClick()
        // Grid position 1 is 부산, so only b remains, ranked first within that city.
        grid.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestState.idle()
        assertEquals("<부산 순위>", ranking.text(R.id.all_ranking_title_text))
        assertEquals(listOf("1위 n-b 11.0km/h"), ranking.rows())
        // Position 16 picks a city with no seeded users, which shows the empty-list view.
        grid.laidOut().findViewHolderForAdapterPosition(16)!!.itemView.performClick()
        TestState.idle()
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.ranking_not_exist).visibility)

        ranking.select(2)
        // School mode ranks schools by their fastest member: 잠실 by a's 130000 and 부산남 by c's
        // 125000; a sum would have given 25.0 and 23.5.
        assertEquals(listOf("1위 잠실고등학교 13.0km/h", "2위 부산남고등학교 12.5km/h"), ranking.rows())
        assertEquals("<전체 고등학생 중 내 순위>", ranking.text(R.id.my_ranking_title))
        // Inside the user's own school a (130000) is ahead of me (120000), hence 2위.
        assertEquals("2위", ranking.text(R.id.my_second_ranking_number))
        assertEquals("<잠실고등학교 - 내 순위>", ranking.text(R.id.my_second_ranking_title))

        // After destroy the countdown must stop: text cleared by hand stays empty through more
        // than a second of wall time and a looper pass.
        controller.destroy()
        val countdown = ranking.findViewById<TextView>(R.id.remaining_time_to_init_ranking)
        countdown.text = ""
        Thread.sleep(1100)
        TestState.idle()
        assertEquals("", countdown.text.toString())
    }

    @Test
    fun rankingKeepsTopHundredFastestAboveOneAndStylesRows() {
        // 105 users at 0, 1000, …, 104000; only 100 rows remain, from u104 (10.4km/h) down to u5
        // (0.5km/h), so u0 to u4 are cut.
        for (i in 0..104) user("u$i", i * 1000)
        val rows = startRanking().rows()
        assertEquals(100, rows.size)
        assertEquals("1위 n-u104 10.4km/h", rows.first())
        assertEquals("100위 n-u5 0.5km/h", rows.last())

        val list = Robolectric.buildActivity(RankingActivity::class.java).setup().get().also { TestState.idle(); it.rows() }
            .findViewById<RecyclerView>(R.id.ranking_list)
        fun color(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.rank_num).currentTextColor
        // Rank text colours for positions 0 to 3: orange, bright gray, brown, then white for the
        // fourth.
        assertEquals(listOf(R.color.orange, R.color.bright_gray, R.color.brown, R.color.white).map { app.getColor(it) }, (0..3).map { color(it) })
    }

    @Test
    fun myRowIsHighlightedAndOutsideRankIsShown() {
        user("a", 130000)
        val ranking = startRanking()
        // With only a seeded, the user has no row, so the outside-the-rank note shows.
        assertEquals(View.VISIBLE, ranking.findViewById<View>(R.id.my_ranking_is_outside_the_rank).visibility)
        user("me", 120000)
        val mine = startRanking()
        mine.rows()
        val list = mine.findViewById<RecyclerView>(R.id.ranking_list)
        // Position 1 is the user's own row, behind a; its background is some drawable other than
        // the plain ColorDrawable the other rows get.
        assertTrue(list.findViewHolderForAdapterPosition(1)!!.itemView.background !is android.graphics.drawable.ColorDrawable)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.background is android.graphics.drawable.ColorDrawable)
    }

    @Test
    fun rankingClosesAfterLeagueEndAndFollowsSettingsResult() {
        // An end time of 0 counts as an ended league: the screen toasts and finishes right away.
        serverConfig["end_timestamp"] = "0"
        val ended = startRanking()
        assertEquals(app.getString(R.string.can_not_use_ranking), ShadowToast.getTextOfLatestToast())
        assertTrue(ended.isFinishing)

        serverConfig["end_timestamp"] = (System.currentTimeMillis() + 60_000).toString()
        // An empty school code removes the school option, leaving two spinner entries.
        UserInfoUtils.schoolCode = ""
        val ranking = startRanking()
        assertEquals(2, ranking.findViewById<Spinner>(R.id.ranking_option_spinner).adapter.count)
        ranking.findViewById<Button>(R.id.go_settings_btn).performClick()
        val settings = shadowOf(ranking).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        // A RESULT_OK from settings closes the ranking screen.
        shadowOf(ranking).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(ranking.isFinishing)
    }

    @Test
    fun stringConversionsForSpeedAndRemainingTime() {
        assertEquals("12.3", StringUtils.getReplacedVelocity(123456))
        assertEquals("1일 1시간 1분 1초", StringUtils.convertRemainingTime(90_061_000L))
        // Zero hours are dropped but zero minutes kept: 86,405,000 ms is 1 day and 5 s; 7,200,000
        // ms has no day part, and 59,999 ms loses its milliseconds.
        assertEquals("1일 0분 5초", StringUtils.convertRemainingTime(86_405_000L))
        assertEquals("2시간 0분 0초", StringUtils.convertRemainingTime(7_200_000L))
        assertEquals("0분 59초", StringUtils.convertRemainingTime(59_999L))
    }

    @Test
    fun settingsEditsNicknameAndCityThroughRegistrationScreen() {
        user("me", 120000)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<TextView>(R.id.edit_nickname_btn).performClick()
        val edit = shadowOf(settings).nextStartedActivity
        assertEquals(InputUserInfoActivity::class.java.name, edit.component!!.className)
        assertEquals("edit_nickname", edit.getStringExtra("edit_option_key"))

        // Leaving with Back after typing must not write the new nickname into UserInfoUtils.
        val abandoned = Robolectric.buildActivity(InputUserInfoActivity::class.java, edit).setup().get()
        abandoned.findViewById<EditText>(R.id.input_nickname_field).setText("버린이름")
        abandoned.onBackPressed()
        assertEquals("나", UserInfoUtils.nickname)

        val editor = Robolectric.buildActivity(InputUserInfoActivity::class.java, edit).setup().get()
        TestState.idle()
        editor.findViewById<EditText>(R.id.input_nickname_field).setText("새이름")
        TestState.idle()
        val done = editor.findViewById<Button>(R.id.select_done_btn)
        assertEquals(app.getString(R.string.check_nickname), done.text.toString())
        // The first click runs the duplicate check and the second saves; only then is the ranking
        // document renamed and both screens finish with OK.
        done.performClick()
        TestState.idle()
        done.performClick()
        TestState.idle()
        assertEquals("새이름", TestState.documents("ranking").single()["nickname"])
        assertEquals(app.getString(R.string.success_modify_user_info), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing && editor.isFinishing)

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        again.findViewById<TextView>(R.id.edit_local_btn).performClick()
        val cityController = Robolectric.buildActivity(InputUserInfoActivity::class.java, shadowOf(again).nextStartedActivity).setup()
        val cityEditor = cityController.get()
        TestState.idle()
        // Position 1 of the city list is 부산; picking it enables the button, which in this mode
        // reads confirm instead of the nickname-check label.
        cityEditor.findViewById<RecyclerView>(R.id.select_city_list).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val confirm = cityEditor.findViewById<Button>(R.id.select_done_btn)
        assertTrue(confirm.isEnabled)
        assertEquals(app.getString(R.string.confirm), confirm.text.toString())
        confirm.performClick()
        TestState.idle()
        assertEquals("부산", TestState.documents("ranking").single()["city"])
        assertTrue(cityEditor.isFinishing)
        cityController.destroy() // leaves the app-wide EventBus, which later tests post to
    }

    @Test
    fun withdrawDeletesUserAndReturnsToIntro() {
        val missing = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // With no user document to delete, confirming the withdrawal ends in the network-error
        // toast.
        missing.findViewById<TextView>(R.id.withdraw_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestState.idle()
        assertEquals(app.getString(R.string.error_network_connectivity), ShadowToast.getTextOfLatestToast())

        user("me", 120000)
        user("other", 1000)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<TextView>(R.id.withdraw_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestState.idle()
        // Only the user's document is deleted while "other" stays; the local id is emptied and the
        // AccountKit token is gone.
        assertEquals(listOf("other"), TestState.documents("ranking").map { it["id"] })
        assertEquals("", UserInfoUtils.id)
        assertNull(AccountKit.getCurrentAccessToken())
        assertEquals(IntroActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.success_withdraw), ShadowToast.getTextOfLatestToast())
    }
}
