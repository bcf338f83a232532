// Stand-in for Facebook AccountKit (not served here; a sign-in service is not rebuilt). The login
// screen (ui.AccountKitActivity) takes a phone number; AccountKit then holds that account and a
// current access token until logOut().
package com.facebook.accountkit

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class PhoneNumber(val countryCode: String, val phoneNumber: String) {
    /** Country code and number, digits only: "82" + "1012345678". */
    val rawPhoneNumber: String get() = countryCode + phoneNumber
}

class Account internal constructor(val id: String, val phoneNumber: PhoneNumber)

class AccessToken internal constructor(val token: String, val accountId: String)

class AccountKitError(val userFacingMessage: String)

interface AccountKitCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onError(error: AccountKitError?)
}

class AccountKitLoginResult internal constructor(
    val accessToken: AccessToken?,
    val error: AccountKitError?,
    private val cancelled: Boolean
) : Parcelable {
    fun wasCancelled() = cancelled

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accessToken?.token)
        dest.writeString(accessToken?.accountId)
        dest.writeString(error?.userFacingMessage)
        dest.writeInt(if (cancelled) 1 else 0)
    }

    companion object {
        const val RESULT_KEY = "account_kit_log_in_result"

        @JvmField
        val CREATOR = object : Parcelable.Creator<AccountKitLoginResult> {
            override fun createFromParcel(source: Parcel): AccountKitLoginResult {
                val token = source.readString()
                val accountId = source.readString()
                val error = source.readString()
                return AccountKitLoginResult(
                    token?.let { AccessToken(it, accountId!!) }, error?.let { AccountKitError(it) }, source.readInt() == 1)
            }

            override fun newArray(size: Int) = arrayOfNulls<AccountKitLoginResult>(size)
        }
    }
}

object AccountKit {
    private var account: Account? = null
    private var accessToken: AccessToken? = null

    @JvmStatic
    fun getCurrentAccessToken(): AccessToken? = accessToken

    @JvmStatic
    fun getCurrentAccount(callback: AccountKitCallback<Account>) {
        val current = account
        Handler(Looper.getMainLooper()).post {
            if (current != null) callback.onSuccess(current) else callback.onError(AccountKitError("No logged in account"))
        }
    }

    @JvmStatic
    fun logOut() {
        account = null
        accessToken = null
    }

    /**
     * Each call makes the account id and the token from fresh random UUIDs, while the real service
     * issues them from its server after it verifies the number.
     */
    internal fun logIn(phoneNumber: PhoneNumber): AccessToken {
        val id = UUID.randomUUID().toString()
        account = Account(id, phoneNumber)
        return AccessToken(UUID.randomUUID().toString(), id).also { accessToken = it }
    }
}
