/*
 * Runs the intro screen: it checks Google Play for an app update, then shows either an update
 * notice or an event image notice, and on the start button routes the user into the app. A user
 * with an AccountKit token and a stored id is looked up in Firestore straight away. Anyone else
 * goes through a terms dialog, then AccountKit phone login; onActivityResult and savePhoneNumber
 * store the derived id and run the same lookup. onResult then opens MainActivity or
 * InputUserInfoActivity, or shows the ban dialog. The update notice's answer comes back over
 * EventBus, and the update flow's outcome returns through onActivityResult.
 */
package com.draronia.baseballking.view

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.custom_view.TermsAgreeFormView
import com.draronia.baseballking.network.FirestoreManager
import com.draronia.baseballking.util.ImageUtils
import com.draronia.baseballking.util.StorageUtils
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.dialog.EventNoticeDialogFragment
import com.draronia.baseballking.view.dialog.UpdateNoticeDialogFragment
import com.draronia.baseballking.view.view_inerface.IntroView
import com.facebook.accountkit.AccessToken
import com.facebook.accountkit.Account
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitCallback
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.android.synthetic.main.activity_intro.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

/**
 * Request codes that onActivityResult uses to tell an AccountKit login result from an in-app
 * update result; they are top-level and public, so other files in the module can see them.
 */
const val APP_REQUEST_CODE = 99
const val UPDATE_REQUEST_CODE = 100

/**
 * 인트로 Activity(시작하기 버튼 클릭시 AccountKit 아이디 인증여부 확인후 회원가입 Activity or 메인 Activity 로 이동)
 */
class IntroActivity : BaseActivity(), IntroView {

    /**
     * Read from the default SharedPreferences on first access and then kept for the activity's
     * lifetime, so a later write of "id" does not change this value.
     */
    private val userId: String? by lazy { PreferenceManager.getDefaultSharedPreferences(this).getString("id", null) }
    /**
     * A getter rather than lazy, so each access asks AccountKit again and sees a login that
     * finished after the activity was created.
     */
    private val fbAccessToken: AccessToken? get() = AccountKit.getCurrentAccessToken()
    /**
     * Compared with today's converted date in onCreate. The event popup is skipped only when the
     * two strings are equal.
     */
    private val storedDate: String? by lazy { PreferenceManager.getDefaultSharedPreferences(this).getString("todayDate", null) }
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        // Registered here and unregistered in onDestroy, so the update-dialog event handler
        // receives events for the activity's whole lifetime, including while it is stopped.
        EventBus.getDefault().register(this)
        MobileAds.initialize(this, getString(R.string.google_ads_app_id))

        ImageUtils.setGifImg(this.applicationContext, R.raw.intro, intro_background)

        // The result arrives asynchronously. Other availability states, such as an update already
        // in progress, match no branch, so nothing is shown.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            when (info.updateAvailability()) {
                UpdateAvailability.UNKNOWN,
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                    if (storedDate == null) {
                        showEventPopup()
                    } else if (storedDate != StringUtils.convertDate(System.currentTimeMillis())) {
                        showEventPopup()
                    }
                }
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // Only the IMMEDIATE type is offered. If the store allows only a flexible
                    // update, no notice appears.
                    if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        val newFragment = UpdateNoticeDialogFragment.newInstance()
                        newFragment.show(supportFragmentManager, "")
                    }
                }
            }
        }

        start_btn.setOnClickListener {
            // Both values are needed: a token without a stored id, or an id without a token, sends
            // the user back through terms and phone login.
            if (fbAccessToken != null && userId != null) {
                executeProgress()
                // The activity passes itself, and it implements IntroView; its onResult and
                // onError both call dismissProgress to close the progress shown just before.
                FirestoreManager.getUserInfoFromId(this, userId!!)
            } else {
                showPrivacyTermsAgreeDialog()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun handleSendUpdateDialogActionEvent(sendUpdateDialogActionEvent: Event.SendUpdateDialogActionEvent) {
        if (sendUpdateDialogActionEvent.isClickedUpdate) {
            // Update info is fetched again because the info from onCreate is not kept. If no
            // update is still available, nothing starts.
            appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE)
                }
            }
        } else {
            // Declining the update closes the intro screen, so the app cannot be entered without
            // updating.
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == APP_REQUEST_CODE) {
            // A null intent ends the login path silently, with no toast. An error takes precedence
            // over a cancel flag.
            if (data != null) {
                val result: AccountKitLoginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY)
                if (result.error != null) {
                    Toast.makeText(this, getString(R.string.error_when_certification), Toast.LENGTH_SHORT).show()
                } else if (result.wasCancelled()) {
                    Toast.makeText(this, getString(R.string.cancel_when_certification), Toast.LENGTH_SHORT).show()
                } else savePhoneNumber()
            }
        } else if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                appUpdateManager.completeUpdate()
            } else {
                // Any result other than RESULT_OK, such as backing out of the immediate flow,
                // shows the notice again. Its choice then returns through
                // handleSendUpdateDialogActionEvent.
                val newFragment = UpdateNoticeDialogFragment.newInstance()
                newFragment.show(supportFragmentManager, "")
            }
        }
    }

    private fun showPrivacyTermsAgreeDialog() {
        AlertDialog.Builder(this).setTitle(getString(R.string.terms)).setView(TermsAgreeFormView(this))
                .setPositiveButton(getString(R.string.agree)) { dialogInterface: DialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Login starts only after the terms are accepted; choosing no just closes the
                    // dialog.
                    showFbAccountKitActivity()
                }
                .setNegativeButton(getString(R.string.no)) { dialogInterface: DialogInterface, _ ->
                    dialogInterface.dismiss()
                }.show()
    }

    private fun showBanNoticeDialog() {
        AlertDialog.Builder(this).setTitle(getString(R.string.ban)).setMessage(getString(R.string.ban_notice))
                .setPositiveButton(getString(R.string.confirm)) { dialogInterface: DialogInterface, _ ->
                    dialogInterface.dismiss()
                }.show()
    }

    private fun showEventPopup() {
        // Every early exit below calls dismissProgress. When images are requested, the last image
        // callback to bring the loaded count up to the expected count closes the progress instead.
        executeProgress()
        FirestoreManager.getEventInfo(this) { isOk, eventList ->
            if (isOk) {
                val displayMetrics = this.resources.displayMetrics
                val density = displayMetrics.density

                // 화면 밀도에 맞는 이미지 파일 접미사
                val fileExtension: String = when (density) {
                    // Matching is on exact float values. For example, density 2.625, or 0.75,
                    // falls to the else branch and requests the xxxhdpi file.
                    1f -> "mdpi.png"
                    1.5f -> "hdpi.png"
                    2f -> "xhdpi.png"
                    3f -> "xxhdpi.png"
                    else -> "xxxhdpi.png"
                }

                if(eventList != null) {
                    val imgList = ArrayList<String>()
                    // Events without an image, and images that fail to load, are not waited for.
                    var imgCount = eventList.size
                    for (index in 0 until eventList.size) {
                        // One event with a null data map hides the progress and returns from the
                        // callback, abandoning the remaining events.
                        val data = eventList[index].data ?: run {
                            dismissProgress()
                            return@getEventInfo
                        }

                        if("${data["imgPath"]}" != "none") {
                            // The suffix is appended directly to the stored path. On a 1.5 density
                            // screen, for example, "hdpi.png" is added to the path's end.
                            val imgPath = "${data["imgPath"]}$fileExtension"
                            StorageUtils.getImage(imgPath) { isResult, imageUri ->
                                if(isResult) {
                                    imgList.add(imageUri!!)
                                } else imgCount--

                                // The dialog opens once every image has loaded or failed, if any
                                // loaded. imgList fills in the order the callbacks arrive, not in
                                // event order.
                                if(imgList.size == imgCount) {
                                    dismissProgress()
                                    if(imgList.isNotEmpty()) {
                                        val newFragment = EventNoticeDialogFragment.newInstance(imgList)
                                        newFragment.show(supportFragmentManager, "")
                                    }
                                }
                            }
                        } else imgCount--
                    }
                    // Reached with a count of zero when no event needed an image, so no image
                    // callback would ever close the progress.
                    if(imgCount == 0) dismissProgress()
                } else dismissProgress()
            } else dismissProgress()
        }
    }

    private fun showFbAccountKitActivity() {
        val intent = Intent(this, AccountKitActivity::class.java)
        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN)
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build())
        startActivityForResult(intent, APP_REQUEST_CODE)
    }

    private fun savePhoneNumber() {
        AccountKit.getCurrentAccount(object : AccountKitCallback<Account> {
            override fun onSuccess(account: Account?) {
                account?.let {
                    // 전화번호 앞의 국가번호 "82"를 "0"으로 바꿔 아이디로 사용
                    val id = account.phoneNumber.rawPhoneNumber.replaceFirst(Regex("^82"), "0")
                    PreferenceManager.getDefaultSharedPreferences(this@IntroActivity).edit().putString("id", id).apply()

                    executeProgress()
                    FirestoreManager.getUserInfoFromId(this@IntroActivity, id)
                }
            }

            override fun onError(error: AccountKitError?) {
                Toast.makeText(this@IntroActivity, getString(R.string.error_when_collecting_phonenumber), Toast.LENGTH_SHORT).show()
                // Logging out clears the AccountKit session, so the next start press goes through
                // terms and login again.
                AccountKit.logOut()
            }

        })
    }

    override fun onResult(isExist: Boolean, userId: String, userInfo: DocumentSnapshot?) {
        UserInfoUtils.clear()
        // The id is set for all three outcomes, including the ban and new-user paths.
        UserInfoUtils.id = userId
        if (isExist) {
            // A true isExist is expected to come with a document whose BAN_STATUS field is a
            // Boolean. A null document, null data or a missing field throws here.
            if(userInfo!!.data!![FirestoreManager.BAN_STATUS] as Boolean) {
                showBanNoticeDialog()
            } else {
                UserInfoUtils.setUserInfo(userInfo)
                startActivity<MainActivity>()
            }
        }
        else {
            // A new user goes to the info input screen with false under IS_EDITABLE_KEY.
            startActivity<InputUserInfoActivity>(IS_EDITABLE_KEY to false)
        }

        // The progress is hidden only after the navigation or ban dialog has been started.
        dismissProgress()
    }

    override fun onError() {
        Toast.makeText(this, getString(R.string.error_network_connectivity), Toast.LENGTH_SHORT).show()
        dismissProgress()
    }

}
