/*
 * Callbacks reporting whether a user's info exists, with its document, and upload success.
 */
package com.draronia.baseballking.view.view_inerface

import com.google.firebase.firestore.DocumentSnapshot

interface CheckUserInfoView {
    fun handleCheckUserInfo(isExist: Boolean, myDocument: DocumentSnapshot?)
    fun handleUploadUserInfoResult(isSuccess: Boolean)
}
