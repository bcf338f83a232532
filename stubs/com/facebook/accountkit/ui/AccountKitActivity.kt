// Stand-in for AccountKit's login screen (see ../AccountKit.kt): a phone number field and a login
// button. It finishes with an AccountKitLoginResult: success for a number of 10 to 15 digits with
// its country code (e.g. 821012345678), an error for anything else, cancelled on Back.
package com.facebook.accountkit.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.PhoneNumber
import java.io.Serializable

enum class LoginType { EMAIL, PHONE }

class AccountKitConfiguration private constructor(
    val loginType: LoginType,
    val responseType: AccountKitActivity.ResponseType
) : Serializable {
    class AccountKitConfigurationBuilder(
        private val loginType: LoginType,
        private val responseType: AccountKitActivity.ResponseType
    ) {
        fun build() = AccountKitConfiguration(loginType, responseType)
    }
}

class AccountKitActivity : Activity() {
    enum class ResponseType { CODE, TOKEN }

    lateinit var phoneNumberField: EditText
    lateinit var loginButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phoneNumberField = EditText(this).apply {
            hint = "821012345678"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        loginButton = Button(this).apply {
            text = "로그인"
            setOnClickListener { logIn(phoneNumberField.text.toString().trim()) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(phoneNumberField)
            addView(loginButton)
        })
    }

    private fun logIn(number: String) {
        // Any 10 to 15 digit string succeeds at once, with no confirmation code and no server
        // check, unlike the real login, which verifies the number by a code.
        if (number.matches(Regex("[0-9]{10,15}"))) {
            // The first two digits always become the country code: 821012345678 gives "82" and
            // "1012345678".
            val token = AccountKit.logIn(PhoneNumber(number.substring(0, 2), number.substring(2)))
            finishWith(AccountKitLoginResult(token, null, false))
        } else {
            finishWith(AccountKitLoginResult(null, AccountKitError("Invalid phone number"), false))
        }
    }

    @Deprecated("Back cancels the login")
    override fun onBackPressed() {
        finishWith(AccountKitLoginResult(null, null, true))
    }

    private fun finishWith(result: AccountKitLoginResult) {
        setResult(RESULT_OK, Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result))
        finish()
    }

    companion object {
        const val ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration"
    }
}
