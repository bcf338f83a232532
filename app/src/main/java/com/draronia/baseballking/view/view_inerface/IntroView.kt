package com.draronia.baseballking.view.view_inerface

import com.google.firebase.firestore.DocumentSnapshot

interface IntroView {
    /**
     * userInfo is nullable, so implementers must handle it missing.
     */
    fun onResult(isExist: Boolean, userId: String, userInfo: DocumentSnapshot?)
    fun onError()
}
