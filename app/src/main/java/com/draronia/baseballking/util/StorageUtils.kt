/*
 * Turns paths in the default Firebase Storage bucket into download URLs and holds path constants
 * for the prize images and the share image. getImage reports (true, url) on success and (false,
 * null) on failure.
 */
package com.draronia.baseballking.util

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

object StorageUtils {

    const val PRIZE_IMG_URL = "prize/prize_img_"
    const val RANKING_PRIZE_IMG_URL = "ranking_prize/ranking_prize_img_"
    const val KAKAO_SHARE_URL = "share_img_kakao.png"

    private val storageRef: StorageReference by lazy {
        FirebaseStorage.getInstance().reference
    }

    fun getImage(url: String, onResult: (Boolean, String?) -> Unit) {
        storageRef.child(url).downloadUrl
            .addOnSuccessListener {
                onResult(true, it.toString())
            }
            .addOnFailureListener {
                onResult(false, null)
            }
    }

}
