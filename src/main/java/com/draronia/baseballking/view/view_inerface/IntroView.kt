package com.draronia.baseballking.view.view_inerface

import com.google.firebase.firestore.DocumentSnapshot

interface IntroView {
    /**
     * Both userId and userInfo are nullable, so implementers must handle either missing.
     */
    fun onResult(isExist: Boolean, userId: String?, userInfo: DocumentSnapshot?)
    fun onError()
}
