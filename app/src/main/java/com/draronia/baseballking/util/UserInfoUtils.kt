/*
 * Holds one user's profile in process-wide mutable string fields. setUserInfo fills them from a
 * Firestore document using FirestoreManager's key constants, and clear resets every field to an
 * empty string.
 */
package com.draronia.baseballking.util

import com.draronia.baseballking.network.FirestoreManager
import com.google.firebase.firestore.DocumentSnapshot

object UserInfoUtils {

    var id = ""
    var nickname = ""
    var city = ""
    var schoolGrade = ""
    var schoolName = ""
    var schoolCode = ""

    fun setUserInfo(userInfo: DocumentSnapshot) {
        // A document with no data leaves the fields unchanged, and a missing key becomes the
        // string "null" through toString.
        userInfo.data?.let {
            id = it[FirestoreManager.ID].toString()
            nickname = it[FirestoreManager.NICKNAME].toString()
            city = it[FirestoreManager.CITY].toString()
            schoolGrade = it[FirestoreManager.SCHOOL_GRADE].toString()
            schoolName = it[FirestoreManager.SCHOOL_NAME].toString()
            schoolCode = it[FirestoreManager.SCHOOL_CODE].toString()
        }
    }

    fun clear() {
        id = ""
        nickname = ""
        city = ""
        schoolGrade = ""
        schoolCode = ""
        schoolName = ""
    }

}
