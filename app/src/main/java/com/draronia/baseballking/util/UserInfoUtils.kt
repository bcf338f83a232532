package com.draronia.baseballking.util

import com.google.firebase.firestore.DocumentSnapshot

object UserInfoUtils {

    var id = ""
    var nickname = ""
    var city = ""
    var schoolGrade = ""
    var schoolName = ""
    var schoolCode = ""

    /**
     * A missing field becomes the string "null" through toString. A snapshot with no data leaves
     * every field as it was.
     */
    fun setUserInfo(userInfo: DocumentSnapshot) {
        userInfo.data?.let {
            id = it["id"].toString()
            nickname = it["nickname"].toString()
            city = it["city"].toString()
            schoolGrade = it["school_grade"].toString()
            schoolName = it["school_name"].toString()
            schoolCode = it["school_code"].toString()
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
