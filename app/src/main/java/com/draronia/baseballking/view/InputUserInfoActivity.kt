/*
 * Collects or edits a user's nickname, city and school on one screen that swaps fragments in
 * R.id.fragment_frame, all driven by a single done button. In sign-up mode the button walks
 * pageStack from 1 to 3 (nickname, city, school). Firestore nickname checks are answered in
 * onResult and onErrorResult, and finishRegister writes the final document. In edit mode only the
 * fragment named by editOption is shown, and the button goes through
 * FirestoreManager.checkMyRankExist. There, handleCheckUserInfo updates the stored user document
 * and handleUploadUserInfoResult posts the outcome on EventBus and closes the screen. Fragments
 * reach the activity through EventBus events, and the entered values live in UserInfoUtils rather
 * than in this class.
 */
package com.draronia.baseballking.view

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.network.FirestoreManager
import com.draronia.baseballking.util.FragmentUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.view_inerface.CheckUserInfoView
import com.draronia.baseballking.view.view_inerface.InputUserView
import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.android.synthetic.main.activity_input_user_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

/**
 * Intent extra keys and values: EDIT_OPTION_KEY carries one of EDIT_NICKNAME, EDIT_LOCAL or
 * EDIT_SCHOOL, and IS_EDITABLE_KEY carries the boolean that chooses edit mode over sign-up.
 */
const val EDIT_OPTION_KEY = "edit_option_key"
const val EDIT_NICKNAME = "edit_nickname"
const val EDIT_LOCAL = "edit_local"
const val EDIT_SCHOOL = "edit_school"
const val IS_EDITABLE_KEY = "is_editable_key"

class InputUserInfoActivity : BaseActivity(), InputUserView, CheckUserInfoView, View.OnClickListener {

    private val selectCityFragment by lazy { SelectCityFragment() }
    private val selectSchoolFragment by lazy { SelectSchoolFragment() }
    private val inputNicknameFragment by lazy { InputNicknameFragment() }
    /**
     * Both lazy reads need the launching intent to carry extras, since the !! throws on first use
     * in onCreate otherwise; a missing IS_EDITABLE_KEY reads as false, meaning sign-up mode.
     */
    private val isEditable by lazy { intent.extras!!.getBoolean(IS_EDITABLE_KEY) }
    private val editOption by lazy { intent.extras!!.getString(EDIT_OPTION_KEY) }
    /**
     * Taken when the activity is constructed, before any fragment changes UserInfoUtils.nickname,
     * so onBackPressed can put the old nickname back when a nickname edit is abandoned.
     */
    private val storedNickName = UserInfoUtils.nickname
    // 1: nickname, 2: city, 3: school
    private var pageStack = 1
    /**
     * Set only by the skip event; it lets page 3 finish registration without checking school code,
     * grade or name.
     */
    private var skipSchoolSelect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_user_info)
        EventBus.getDefault().register(this)
        select_done_btn.setOnClickListener(this)

        // Each branch adds exactly one starting fragment; an editOption other than the three
        // constants adds none and leaves the frame empty.
        if(!isEditable){
            FragmentUtils.initWithBackStack(this, inputNicknameFragment, R.id.fragment_frame)
        }
        else{
            when(editOption){
                EDIT_NICKNAME -> {
                    FragmentUtils.initWithBackStack(this, inputNicknameFragment, R.id.fragment_frame)
                }
                EDIT_LOCAL -> {
                    FragmentUtils.initWithBackStack(this, selectCityFragment, R.id.fragment_frame)
                }
                EDIT_SCHOOL -> {
                    FragmentUtils.initWithBackStack(this, selectSchoolFragment, R.id.fragment_frame)
                }
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The flag is set before the click so that the page-3 branch of onClick sees it and calls
     * finishRegister directly.
     */
    @Subscribe
    fun handleSendSchoolSelectSkipEvent(e: Event.SendSchoolSelectSkipEvent){
        skipSchoolSelect = true
        select_done_btn.performClick()
    }

    /**
     * Every enable or disable also resets the label to the check_nickname text, so after any such
     * event the next click runs the nickname check again instead of advancing.
     */
    @Subscribe
    fun handleSendEnableButton(e: Event.SendEnableButton){
        if(e.enable){
            select_done_btn.isEnabled = true
            select_done_btn.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.enable_next_button_color, null))
        }
        else{
            select_done_btn.isEnabled = false
            select_done_btn.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.disable_next_button_color, null))
        }
        select_done_btn.text = getString(R.string.check_nickname)
    }

    override fun onClick(v: View?) {
        when(v!!.id){

            R.id.select_done_btn -> {
                if (!isEditable) {
                    when (pageStack) {

                        1 -> {
                            // The button text acts as the mode switch: while it holds the check
                            // label the click checks the nickname, and once onResult sets the next
                            // label the click moves on to the city page. This depends on the
                            // check_nickname text containing this literal and the next text not
                            // containing it.
                            if (select_done_btn.text.contains("체크")) {
                                // An empty nickname makes the click do nothing, with no message.
                                if (UserInfoUtils.nickname.isNotEmpty()) {
                                    executeProgress()
                                    FirestoreManager.checkUserNickName(this, UserInfoUtils.nickname)
                                }
                            }
                            else {
                                FragmentUtils.changeFragmentWithBackStack(supportFragmentManager, selectCityFragment, R.id.fragment_frame)
                                pageStack += 1
                            }
                        }
                        2 -> {
                            // Pages 2 and 3 advance only when UserInfoUtils holds the required
                            // values, and pageStack counts up only then, so it stays in step with
                            // the fragment shown.
                            if (UserInfoUtils.city.isNotEmpty()) {
                                FragmentUtils.changeFragmentWithBackStack(supportFragmentManager, selectSchoolFragment, R.id.fragment_frame)
                                pageStack += 1
                            }
                            else {
                                Toast.makeText(this, "지역을 선택해주세요.", Toast.LENGTH_SHORT).show()
                            }
                        }
                        3 -> {
                            if(skipSchoolSelect) {
                                finishRegister()
                            }
                            else {
                                if (UserInfoUtils.schoolCode.isNotEmpty() && UserInfoUtils.schoolGrade.isNotEmpty() && UserInfoUtils.schoolName.isNotEmpty()) {
                                    finishRegister()
                                }
                                else {
                                    Toast.makeText(this, "학교를 선택해주세요.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
                else{ // isEditable == true
                    // Nothing here moves pageStack. A nickname edit first checks the name, and
                    // once the label has changed it saves through checkMyRankExist, just as the
                    // city and school edits do.
                    if(editOption == EDIT_NICKNAME) {
                        if(select_done_btn.text.contains("체크")){
                            executeProgress()
                            FirestoreManager.checkUserNickName(this, UserInfoUtils.nickname)
                        }
                        else{
                            executeProgress()
                            FirestoreManager.checkMyRankExist(this, UserInfoUtils.id)
                        }
                    }
                    else{ // edit_local || edit_school
                        executeProgress()
                        FirestoreManager.checkMyRankExist(this, UserInfoUtils.id)
                    }
                }
            }
        }
    }

    /**
     * super is not called, so pageStack alone decides whether to close or to step back one page.
     * In edit mode pageStack stays 1, so back always closes, after restoring the nickname held in
     * storedNickName.
     */
    override fun onBackPressed() {
        if(isEditable && editOption == EDIT_NICKNAME) {
            UserInfoUtils.nickname = storedNickName
        }
        when(pageStack){

            1-> { finish() }
            2-> {
                pageStack -= 1
                FragmentUtils.changeFragmentWithBackStack(supportFragmentManager, inputNicknameFragment, R.id.fragment_frame)
            }
            3-> {
                pageStack -= 1
                FragmentUtils.changeFragmentWithBackStack(supportFragmentManager, selectCityFragment, R.id.fragment_frame)
            }
        }
    }


    /**
     * isExist true means the nickname is taken, and the label stays as it is so the next click
     * checks again. Otherwise the label becomes next, which switches onClick to its advancing or
     * saving branch; the button's enabled state is not touched here.
     */
    override fun onResult(isExist: Boolean) {
        if(isExist) {
            Toast.makeText(this, getString(R.string.can_not_use_nickname), Toast.LENGTH_SHORT).show()
        }
        else {
            Toast.makeText(this, getString(R.string.can_use_nickname), Toast.LENGTH_SHORT).show()
            select_done_btn.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.enable_next_button_color, null))
            select_done_btn.text = getString(R.string.next)
        }
        dismissProgress()
    }

    /**
     * The progress indicator is dismissed whether or not the error flag is set.
     */
    override fun onErrorResult(error: Boolean) {
        if(error) {
            Toast.makeText(this, getString(R.string.error_network_connectivity), Toast.LENGTH_SHORT).show()
        }
        dismissProgress()
    }


    /**
     * The duplicate check runs before any upload, so an existing user goes to GuideActivity
     * without being written again. New users get one document with the entered fields, a false ban
     * flag and a velocity of 0. The screen closes whether the upload succeeds or fails; only
     * success opens GuideActivity.
     */
    fun finishRegister(){
        executeProgress()
        FirestoreManager.checkReduplicateUser(this, UserInfoUtils.id){ isDuplicate ->
            if(isDuplicate) {
                startActivity<GuideActivity>()
                dismissProgress()
                finish()
            }
            else{
                val uploadData = mutableMapOf<String, Any>()
                        uploadData[FirestoreManager.ID] = UserInfoUtils.id
                        uploadData[FirestoreManager.CITY] = UserInfoUtils.city
                        uploadData[FirestoreManager.NICKNAME] = UserInfoUtils.nickname
                        uploadData[FirestoreManager.SCHOOL_NAME] = UserInfoUtils.schoolName
                        uploadData[FirestoreManager.SCHOOL_CODE] = UserInfoUtils.schoolCode
                        uploadData[FirestoreManager.SCHOOL_GRADE] = UserInfoUtils.schoolGrade
                        uploadData[FirestoreManager.BAN_STATUS] = false
                        uploadData[FirestoreManager.VELOCITY] = 0
                FirestoreManager.uploadUserInfo(this, uploadData){ isSuccess ->
                    if(isSuccess){
                        startActivity<GuideActivity>()
                    }
                    else{
                        Toast.makeText(this, getString(R.string.error_network_connectivity), Toast.LENGTH_SHORT).show()
                    }
                    dismissProgress()
                    finish()
                }
            }
        }
    }

    /**
     * When the stored document exists, it is handed to updateUserInfo and the progress indicator
     * keeps showing. Every other case shows the network error and dismisses the indicator.
     */
    override fun handleCheckUserInfo(isExist: Boolean, myDocument: DocumentSnapshot?) {
        if(isExist){
            if(myDocument != null) {
                FirestoreManager.updateUserInfo(this, myDocument)
            }
            else{
                Toast.makeText(this, getString(R.string.error_network_connectivity), Toast.LENGTH_SHORT).show()
                dismissProgress()
            }
        }
        else{
            Toast.makeText(this, getString(R.string.error_network_connectivity), Toast.LENGTH_SHORT).show()
            dismissProgress()
        }
    }

    /**
     * The success flag is forwarded unchanged to EventBus subscribers, and the screen closes in
     * both cases.
     */
    override fun handleUploadUserInfoResult(isSuccess: Boolean) {
        if(isSuccess){
            EventBus.getDefault().post(Event.SendUpdateUserInfoResultEvent(true))
        }else{
            EventBus.getDefault().post(Event.SendUpdateUserInfoResultEvent(false))
        }
        dismissProgress()
        finish()
    }


}
