/*
 * Shows a velocity leaderboard filtered three ways (all users, one city, or the schools of the
 * user's grade), along with the user's own place and a countdown to the ranking reset. Spinner
 * selections and city events rewrite the shared filterModel, clear the list and call
 * requestRankInfo. Results come back through the RankingView callbacks setRankInfo,
 * handleMyRankResult and handleMySchoolResult, where setRankInfo and convertRankingModel read
 * filterModel.target to decide how to read the documents. Remote config sets endTime, which closes
 * the screen when it is absent or past. Otherwise endTime drives a one-second Timer whose ticks
 * post the countdown text to the main thread.
 */
package com.draronia.baseballking.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.adapter.CitySelectInRankingAdapter
import com.draronia.baseballking.adapter.RankingAdapter
import com.draronia.baseballking.adapter.RankingSpinnerAdapter
import com.draronia.baseballking.decoration.GridItemDecoration
import com.draronia.baseballking.model.FilterModel
import com.draronia.baseballking.model.RankingModel
import com.draronia.baseballking.network.FirestoreManager
import com.draronia.baseballking.util.AdsUtils
import com.draronia.baseballking.util.ImageUtils
import com.draronia.baseballking.util.RemoteConfigUtils
import com.draronia.baseballking.util.StorageUtils
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.view_inerface.RankingView
import com.draronia.baseballking.view.view_inerface.RemoteConfigView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_ranking.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivityForResult

/**
 * Option codes for changeRankOption; they are not spinner positions, which onItemSelected maps to
 * these codes.
 */
const val SCHOOL = 0
const val ALL = 1
const val LOCAL = 2

class RankingActivity : BaseActivity(), RankingView, View.OnClickListener, RemoteConfigView {
    private lateinit var myCity: String
    private val cityList: List<String> by lazy {
        resources.getStringArray(R.array.location_area_in_ranking).toList()
    }
    /**
     * Set in onCreate: users with an empty schoolCode get the option list without the school
     * entry.
     */
    private lateinit var rankOption: List<String>

    /**
     * Shared mutable filter. changeRankOption and the city event write it before each request, and
     * setRankInfo and convertRankingModel read its target when results arrive, so it must still
     * describe the request whose results are being shown. subTarget starts as null for ALL.
     */
    private val filterModel: FilterModel = FilterModel(FirestoreManager.ALL, null)

    /**
     * Ranking end time from remote config in epoch milliseconds; it is 0 until setConfigInfo runs,
     * and while it is 0 the timer task does nothing.
     */
    private var endTime: Long = 0

    private val showRemainingTimeTimer: Timer by lazy { Timer() }
    /**
     * java.util.Timer runs this task on its own thread and accepts a given TimerTask for
     * scheduling only once; scheduling the same instance a second time throws
     * IllegalStateException.
     */
    private val showRemainingTimeTimerTask by lazy {
        object : TimerTask() {
            override fun run() {
                if (endTime != 0L) {
                    setRemainingEndTimeText()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)

        setPrizeImage()

        myCity = UserInfoUtils.city

        city_select_list.layoutManager = GridLayoutManager(this, 5)
        city_select_list.setHasFixedSize(false)
        city_select_list.adapter = CitySelectInRankingAdapter(cityList, myCity)
        city_select_list.addItemDecoration(
            GridItemDecoration(
                8, 5, city_select_list.adapter!!.itemCount
            )
        )

        AdsUtils.initBannerAds(ranking_google_ads)

        go_swing_btn.setOnClickListener(this)
        go_settings_btn.setOnClickListener(this)
        all_ranking_title_btn.setOnClickListener(this)

        if (UserInfoUtils.schoolCode.isEmpty()) {
            rankOption = resources.getStringArray(R.array.ranking_array_not_include_school).toList()
        } else {
            rankOption = resources.getStringArray(R.array.ranking_array).toList()
        }

        // Android's Spinner reports its initial selection once it is laid out, so position 0 (ALL)
        // issues the first ranking request without any user action.
        ranking_option_spinner.adapter = RankingSpinnerAdapter(this, rankOption)
        ranking_option_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner positions do not match option codes: position 0 is ALL, position 1 is
                // LOCAL and position 2 is SCHOOL. changeRankOption and the check in onClick rely on
                // this order.
                when (position) {
                    0 -> { changeRankOption(ALL) }
                    1 -> { changeRankOption(LOCAL) }
                    2 -> { changeRankOption(SCHOOL) }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Starts the remote config chain: handleInit continues with getConfigs on success, or
        // falls back to the default countdown text.
        RemoteConfigUtils.init(this)
    }

    /**
     * Because the subscriber is registered only while started, city changes posted while the
     * screen is stopped are not delivered here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        // The countdown timer thread would otherwise outlive this screen.
        showRemainingTimeTimer.cancel()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.all_ranking_title_btn -> {
                // The city grid toggle works only while the spinner is at position 1, the LOCAL
                // option. The button's tag holds 0 while the grid is hidden and 1 while it is
                // shown; the tag is parsed as an integer, so it must hold a number before the
                // first tap.
                if (ranking_option_spinner.selectedItemPosition == 1) {
                    if (Integer.parseInt(all_ranking_title_btn.tag.toString()) == 0) {
                        city_select_list.visibility = View.VISIBLE
                        all_ranking_title_img.setImageResource(R.drawable.ic_triangle_reverse)
                        all_ranking_title_btn.tag = 1
                    } else {
                        city_select_list.visibility = View.GONE
                        all_ranking_title_img.setImageResource(R.drawable.ic_triangle)
                        all_ranking_title_btn.tag = 0
                    }
                }
            }

            R.id.go_settings_btn -> {
                // Request code 100 is matched in onActivityResult, where RESULT_OK closes this
                // screen too.
                startActivityForResult<SettingsActivity>(100)
            }

            R.id.go_swing_btn -> {
                finish()
            }
        }
    }

    /**
     * Switches to the chosen city's ranking without going through changeRankOption; the old rows
     * are emptied when the new results reach setRankInfo.
     */
    @Subscribe
    fun handleSendRankingCityChangedEvent(sendRankingCityChangedEvent: Event.SendRankingCityChangedEvent) {
        myCity = sendRankingCityChangedEvent.selectedCity
        all_ranking_title_text.text = "<${myCity} 순위>"

        filterModel.target = FirestoreManager.CITY
        filterModel.subTarget = myCity
        requestRankInfo(filterModel)
    }

    /**
     * Called with each ranking query result. clearView(false) empties the list but keeps the
     * user's own rank panel. A null list leaves the view empty and only dismisses the progress
     * shown by requestRankInfo. When the adapter reports no items it is rebuilt from the new data;
     * otherwise the new rows are appended after the existing ones.
     */
    override fun setRankInfo(rankList: MutableList<DocumentSnapshot>?) {
        clearView(false)

        if (rankList != null) {
            // 학교별 순위는 학교당 최고 기록 하나만 남긴다
            if (filterModel.target == FirestoreManager.SCHOOL_GRADE) {
                val list = removeReduplicationSchool(rankList)
                rankList.clear()
                rankList.addAll(list)
            }

            if(rankList.isEmpty()) {
                ranking_not_exist.visibility = View.VISIBLE
                ranking_list.visibility = View.GONE
            } else {
                ranking_not_exist.visibility = View.GONE
                ranking_list.visibility = View.VISIBLE
            }

            if(ranking_list.adapter == null) {
                ranking_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                ranking_list.setHasFixedSize(false)
                ranking_list.adapter = RankingAdapter(convertRankingModel(rankList), UserInfoUtils.id)
            } else {
                val adapter = ranking_list.adapter as RankingAdapter
                if (adapter.itemCount == 0) {
                    ranking_list.adapter = RankingAdapter(convertRankingModel(rankList), UserInfoUtils.id)
                } else {
                    val tmpEndIndex = adapter.rankingItemList.size
                    adapter.rankingItemList.addAll(convertRankingModel(rankList))
                    adapter.notifyItemRangeInserted(tmpEndIndex, adapter.rankingItemList.size)
                }
            }
        }

        dismissProgress()
    }

    /**
     * Finds the signed-in user by ID, and index i shows as rank i + 1, so a match at index 2 shows
     * 3. Each non-matching document before the match sets the outside-the-rank label, and a match
     * overrides that and returns. The label therefore stays only when nothing matches or the list
     * is null or empty. VELOCITY must parse as an integer.
     */
    override fun handleMyRankResult(rankList: List<DocumentSnapshot>?, filter: FilterModel) {
        if (rankList != null && rankList.isNotEmpty()) {
            for (i in 0 until rankList.size) {
                if (rankList[i].data!![FirestoreManager.ID] == UserInfoUtils.id) {
                    my_ranking_number.text = "${i + 1}위"
                    my_ranking_nickname.text = UserInfoUtils.nickname
                    my_ranking_velocity.text = "${StringUtils.getReplacedVelocity(Integer.parseInt(rankList[i].data!![FirestoreManager.VELOCITY].toString()))}km/h"

                    my_ranking_text_container.visibility = View.VISIBLE
                    my_ranking_is_outside_the_rank.visibility = View.GONE
                    return
                } else {
                    my_ranking_is_outside_the_rank.visibility = View.VISIBLE
                    my_ranking_text_container.visibility = View.GONE
                }
            }
        } else {
            my_ranking_is_outside_the_rank.visibility = View.VISIBLE
            my_ranking_text_container.visibility = View.GONE
        }
    }

    /**
     * Same search as handleMyRankResult, but it fills the second panel, the one used for the
     * user's own school.
     */
    override fun handleMySchoolResult(rankList: List<DocumentSnapshot>?, filter: FilterModel) {
        if (rankList != null && rankList.isNotEmpty()) {
            for (i in 0 until rankList.size) {
                if (rankList[i].data!![FirestoreManager.ID] == UserInfoUtils.id) {
                    my_second_ranking_number.text = "${i + 1}위"
                    my_second_ranking_nickname.text = UserInfoUtils.nickname
                    my_second_ranking_velocity.text = "${StringUtils.getReplacedVelocity(Integer.parseInt(rankList[i].data!![FirestoreManager.VELOCITY].toString()))}km/h"

                    my_second_ranking_text_container.visibility = View.VISIBLE
                    my_second_ranking_is_outside_the_rank.visibility = View.GONE
                    return
                } else {
                    my_second_ranking_is_outside_the_rank.visibility = View.VISIBLE
                    my_second_ranking_text_container.visibility = View.GONE
                }
            }
        } else {
            my_second_ranking_is_outside_the_rank.visibility = View.VISIBLE
            my_second_ranking_text_container.visibility = View.GONE
        }
    }

    /**
     * Keeps one document per SCHOOL_CODE, the one with the highest VELOCITY; on a tie the earlier
     * one stays because the comparison is strict. Output order follows where each school first
     * appears, not where its best entry was: for A 120, B 110, A 130 the result is A 130, B 110.
     * The code is turned into a string, so documents without one share the key "null".
     */
    private fun removeReduplicationSchool(rankList: List<DocumentSnapshot>): List<DocumentSnapshot> {
        val maxDataMap: LinkedHashMap<String, DocumentSnapshot> = linkedMapOf()
        val resultList: MutableList<DocumentSnapshot> = arrayListOf()

        // 먼저 list 에서 학교 코드 단위로 최대 속도 제출 데이터를 뽑아내자.
        for (i in 0 until rankList.size) {
            // key 가 해당 map 에 있는가?
            if (maxDataMap.containsKey("${rankList[i].data!![FirestoreManager.SCHOOL_CODE]}")) {
                // 게시글의 속도가 더 큰 게시글로 대체
                if (Integer.parseInt("${maxDataMap["${rankList[i].data!![FirestoreManager.SCHOOL_CODE]}"]!!.data!![FirestoreManager.VELOCITY]}") < Integer.parseInt("${rankList[i].data!![FirestoreManager.VELOCITY]}")) {
                    maxDataMap["${rankList[i].data!![FirestoreManager.SCHOOL_CODE]}"] = rankList[i]
                }
            } else {
                // 맵에 넣기
                maxDataMap["${rankList[i].data!![FirestoreManager.SCHOOL_CODE]}"] = rankList[i]
            }
        }

        // 추출한 document 들을 list 에 담자
        for(entry in maxDataMap) {
            resultList.add(entry.value)
        }

        return resultList
    }

    /**
     * Each option sets the title texts, panel visibility and filterModel, and then the shared tail
     * clears the view and requests the new ranking.
     */
    private fun changeRankOption(option: Int) {
        when(option) {
            ALL -> {
                city_select_list.visibility = View.GONE
                all_ranking_title_img.visibility = View.GONE

                all_ranking_title_text.text = getString(R.string.all_ranking)
                my_ranking_title.text = getString(R.string.my_ranking)
                my_second_ranking_container.visibility = View.GONE
                filterModel.target = FirestoreManager.ALL
            }

            LOCAL -> {
                city_select_list.visibility = View.VISIBLE
                all_ranking_title_img.visibility = View.VISIBLE
                all_ranking_title_text.text = "<${myCity} 순위>"
                my_ranking_title.text = getString(R.string.my_ranking)
                my_second_ranking_container.visibility = View.GONE

                filterModel.target = FirestoreManager.CITY
                filterModel.subTarget = myCity
            }

            SCHOOL -> {
                city_select_list.visibility = View.GONE
                all_ranking_title_img.visibility = View.GONE
                all_ranking_title_text.text = getString(R.string.my_school_ranking)
                my_second_ranking_container.visibility = View.VISIBLE
                // Each of the four known grade values picks its own title, and any other value
                // leaves a single space.
                when (UserInfoUtils.schoolGrade) {
                    "초등학교" -> my_ranking_title.text = getString(R.string.all_school_my_ranking_in_elementary)
                    "중학교" -> my_ranking_title.text = getString(R.string.all_school_my_ranking_in_middle)
                    "고등학교" -> my_ranking_title.text = getString(R.string.all_school_my_ranking_in_high)
                    "대학교" -> my_ranking_title.text = getString(R.string.all_school_my_ranking_in_academy)
                    else -> my_ranking_title.text = " "
                }

                // The second panel stays INVISIBLE, keeping its space, until handleMySchoolResult
                // fills it.
                my_second_ranking_text_container.visibility = View.INVISIBLE
                my_second_ranking_is_outside_the_rank.visibility = View.GONE
                my_second_ranking_title.text = "<${UserInfoUtils.schoolName} - 내 순위>"

                filterModel.target = FirestoreManager.SCHOOL_GRADE
                filterModel.subTarget = UserInfoUtils.schoolGrade

                // A separate FilterModel keyed by SCHOOL_CODE asks only for the user's school, so
                // filterModel keeps SCHOOL_GRADE for the main list.
                FirestoreManager.getMySchoolRankInfo(this, FilterModel(FirestoreManager.SCHOOL_CODE, UserInfoUtils.schoolCode))
            }
        }

        // 새로운 게시글 리스트 요청
        clearView(true)
        requestRankInfo(filterModel)
    }

    /**
     * The progress shown here is dismissed by setRankInfo when the results arrive.
     */
    private fun requestRankInfo(filter: FilterModel) {
        // 로딩 시작
        executeProgress()
        FirestoreManager.getRankInfo(this, filter)
    }

    /**
     * isClear true also hides the user's rank panel (INVISIBLE keeps its space) and the outside
     * label. False, as passed from setRankInfo, only empties the list.
     */
    private fun clearView(isClear: Boolean) {
        if (isClear) {
            my_ranking_text_container.visibility = View.INVISIBLE
            my_ranking_is_outside_the_rank.visibility = View.GONE
        }

        if (ranking_list.adapter != null) {
            val adapter = ranking_list.adapter as RankingAdapter
            adapter.rankingItemList.clear()
            adapter.notifyDataSetChanged()
        }
    }

    private fun setDefaultLayout() {
        remaining_time_to_init_ranking.text = getString(R.string.start_league_first_day_of_every_month)
    }

    /**
     * Runs on the Timer thread, so the text update is posted to the main looper; the time shown is
     * endTime minus the current time.
     */
    private fun setRemainingEndTimeText() {
        Handler(Looper.getMainLooper()).post {
            remaining_time_to_init_ranking.text = "랭킹 초기화까지 남은 시간 : ${StringUtils.convertRemainingTime(endTime - System.currentTimeMillis())}"
        }
    }

    /**
     * Picks the prize image by exact screen density: 1.0, 1.5, 2.0 and 3.0 map to their own
     * bucket, and any other value, such as 2.625 or 0.75, falls to the xxxhdpi file. The file name
     * is appended to RANKING_PRIZE_IMG_URL, and on failure the view keeps whatever it showed.
     */
    private fun setPrizeImage() {
        val image = resources.displayMetrics.density.let {
            when {
                it == 1.0f -> "mdpi.png"
                it == 1.5f -> "hdpi.png"
                it == 2.0f -> "xhdpi.png"
                it == 3.0f -> "xxhdpi.png"
                else -> "xxxhdpi.png"
            }
        }

        StorageUtils.getImage(StorageUtils.RANKING_PRIZE_IMG_URL + image) { isSuccess, uriString ->
            if (isSuccess) {
                ImageUtils.setImg(applicationContext, "$uriString", prize_this_week_img)
            }
        }
    }

    /**
     * Turns documents into rows using filterModel.target: ALL, SCHOOL_CODE and CITY show the
     * nickname, while SCHOOL_GRADE shows the school name. The rank is the zero-based index in the
     * input, so a skipped document with null data leaves a gap. The target must be one of these
     * four, since the !! on the row fields needs a match. The velocity text is getReplacedVelocity
     * of the integer VELOCITY followed by km_suffix.
     */
    private fun convertRankingModel(snapShotList: List<DocumentSnapshot>): MutableList<RankingModel> {
        val list: MutableList<RankingModel> = arrayListOf()

        for (i in 0 until snapShotList.size) {
            val data = snapShotList[i].data
            if (data != null) {
                var userId: String? = null
                var title: String? = null
                var velocity: String? = null
                var rank = 0
                when(filterModel.target) {
                    FirestoreManager.ALL,
                    FirestoreManager.SCHOOL_CODE,
                    FirestoreManager.CITY -> {
                        userId = "${data[FirestoreManager.ID]}"
                        title = "${data[FirestoreManager.NICKNAME]}"
                        velocity = "${StringUtils.getReplacedVelocity(Integer.parseInt("${data[FirestoreManager.VELOCITY]}"))}${getString(R.string.km_suffix)}"
                        rank = i
                    }

                    FirestoreManager.SCHOOL_GRADE -> {
                        userId = "${data[FirestoreManager.ID]}"
                        title = "${data[FirestoreManager.SCHOOL_NAME]}"
                        velocity = "${StringUtils.getReplacedVelocity(Integer.parseInt("${data[FirestoreManager.VELOCITY]}"))}${getString(R.string.km_suffix)}"
                        rank = i
                    }
                }

                list.add(RankingModel(rank, userId!!, title!!, velocity!!))
            }
        }

        return list
    }

    override fun setConfigInfo(map: Map<String, FirebaseRemoteConfigValue>) {
        // A missing END_TIMESTAMP, as in the empty map of a failed fetch, counts as 0. It is
        // compared against currentTimeMillis, so it is read as epoch milliseconds. A value of 0,
        // or a time already past, closes the screen.
        endTime = map[RemoteConfigUtils.END_TIMESTAMP]?.asLong() ?: 0L
        // finish() does not end this method, so a closing screen still applies the prize flag and
        // may start the timer, which onDestroy cancels.
        if (endTime != 0L) {
            if (System.currentTimeMillis() > endTime) {
                Toast.makeText(this, getString(R.string.can_not_use_ranking), Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this, getString(R.string.can_not_use_ranking), Toast.LENGTH_SHORT).show()
            finish()
        }

        // A SHOW_PRIZE of "0" hides the prize image, any other value shows it, and a missing key
        // leaves it as it was.
        val isShowPrizeFlag = map[RemoteConfigUtils.SHOW_PRIZE]?.asString()
        if (isShowPrizeFlag != null) {
            if (isShowPrizeFlag == "0") {
                prize_this_week_img.visibility = View.GONE
            } else {
                prize_this_week_img.visibility = View.VISIBLE
            }
        }

        if (endTime != 0L) {
            // The first tick runs at once, then one follows every 1000 ms.
            showRemainingTimeTimer.schedule(showRemainingTimeTimerTask, 0, 1000)
        } else {
            // 기본 레이아웃 적용
            remaining_time_to_init_ranking.text = getString(R.string.start_league_first_day_of_every_month)
        }
    }

    /**
     * On failure no endTime is read, so the screen stays open with the default text instead of
     * closing.
     */
    override fun handleInit(isSuccess: Boolean) {
        if (isSuccess) {
            RemoteConfigUtils.getConfigs(this)
        } else {
            setDefaultLayout()
        }
    }

    /**
     * Only request 100 from settings is handled, and super is still called for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            100 -> if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
