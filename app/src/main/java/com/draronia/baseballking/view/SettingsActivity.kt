/*
 * Settings screen that routes each button to an edit screen, closes itself, or runs account
 * withdrawal. Withdrawal is a chain: the confirm dialog shows progress and calls
 * FirestoreManager.checkMyRankExist with this activity as the CheckUserInfoView.
 * handleCheckUserInfo either hands the document to withDrawUser or reports a network error. On
 * success, handleUploadUserInfoResult clears the local user data, logs out of AccountKit and
 * restarts at IntroActivity. A separate EventBus subscription closes this screen when an update
 * result event arrives.
 */
package com.draronia.baseballking.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.network.FirestoreManager
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseActivity
import com.draronia.baseballking.view.view_inerface.CheckUserInfoView
import com.facebook.accountkit.AccountKit
import com.google.firebase.firestore.DocumentSnapshot
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SettingsActivity : BaseActivity(), CheckUserInfoView, View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Paired with unregister in onDestroy, so the @Subscribe handler only receives events
        // while this activity exists.
        EventBus.getDefault().register(this)

        with(findViewById<AppCompatImageView>(R.id.exit_settings_btn)) {
            setOnClickListener(this@SettingsActivity)
        }

        with(findViewById<AppCompatTextView>(R.id.edit_local_btn)) {
            setOnClickListener(this@SettingsActivity)
        }

        with(findViewById<AppCompatTextView>(R.id.edit_nickname_btn)) {
            setOnClickListener(this@SettingsActivity)
        }

        with(findViewById<AppCompatTextView>(R.id.edit_school_btn)) {
            setOnClickListener(this@SettingsActivity)
        }

        with(findViewById<AppCompatTextView>(R.id.withdraw_btn)) {
            setOnClickListener(this@SettingsActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        // Every click listener set in onCreate is this activity, so v is one of those five
        // buttons.
        when (v!!.id) {
            R.id.exit_settings_btn -> {
                finish()
            }

            R.id.edit_local_btn -> {
                // The edit buttons share the same two extras and differ only in the
                // EDIT_OPTION_KEY value.
                startActivity<InputUserInfoActivity>(
                    IS_EDITABLE_KEY to true,
                    EDIT_OPTION_KEY to EDIT_LOCAL
                )
            }

            R.id.edit_nickname_btn -> {
                startActivity<InputUserInfoActivity>(
                    IS_EDITABLE_KEY to true,
                    EDIT_OPTION_KEY to EDIT_NICKNAME
                )
            }

            R.id.edit_school_btn -> {
                startActivity<InputUserInfoActivity>(
                    IS_EDITABLE_KEY to true,
                    EDIT_OPTION_KEY to EDIT_SCHOOL
                )
            }

            R.id.withdraw_btn -> {
                showWithdrawNoticeDialog()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The progress started by the confirm button stays visible on the success path; only the error
     * branches here and handleUploadUserInfoResult dismiss it.
     */
    override fun handleCheckUserInfo(isExist: Boolean, myDocument: DocumentSnapshot?) {
        if (isExist) {
            myDocument?.run {
                FirestoreManager.withDrawUser(this@SettingsActivity, myDocument)
            } ?: let {
                toast(resources.getString(R.string.error_network_connectivity))
                dismissProgress()
            }
        } else {
            toast(resources.getString(R.string.error_network_connectivity))
            dismissProgress()
        }
    }

    override fun handleUploadUserInfoResult(isSuccess: Boolean) {
        // Progress is dismissed before either outcome, so the failure branch leaves the user back
        // on this screen with no spinner.
        dismissProgress()

        if (isSuccess) {
            UserInfoUtils.clear()
            AccountKit.logOut()

            finish()

            // With CLEAR_TOP, an IntroActivity instance already in the task has the activities
            // above it removed, and that instance is brought to the front.
            with(intentFor<IntroActivity>()) {
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(this)
            }

            toast(resources.getString(R.string.success_withdraw))
        } else {
            toast(resources.getString(R.string.error_network_connectivity))
        }
    }

    /**
     * Fires for any update-result event, success or not, and in both cases finishes with RESULT_OK
     * after showing the matching toast.
     */
    @Subscribe
    fun handleSendUpdateUserInfoResultEvent(sendUpdateUserInfoResultEvent: Event.SendUpdateUserInfoResultEvent) {
        sendUpdateUserInfoResultEvent.isUpdated.apply {
            if (this) {
                toast(resources.getString(R.string.success_modify_user_info))
            } else {
                toast(resources.getString(R.string.error_network_connectivity))
            }
        }

        setResult(Activity.RESULT_OK, null)
        finish()
    }

    private fun showWithdrawNoticeDialog() {
        with(AlertDialog.Builder(this)) {
            setTitle(resources.getString(R.string.withdraw))
            setMessage(resources.getString(R.string.withdraw_notice))
            // Dismisses the dialog first, then shows progress and starts the withdrawal chain for
            // the stored user id.
            setPositiveButton(resources.getString(R.string.confirm)) { dialog, which ->
                dialog.dismiss()

                executeProgress()
                FirestoreManager.checkMyRankExist(this@SettingsActivity, UserInfoUtils.id)
            }
            setNegativeButton(resources.getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
            show()
        }
    }
}
