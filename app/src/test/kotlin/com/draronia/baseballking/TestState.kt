package com.draronia.baseballking

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.draronia.baseballking.util.UserInfoUtils
import com.facebook.accountkit.AccountKit
import com.google.android.gms.ads.MobileAds
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Stand-in servers and app singletons live for the whole test JVM: each test starts them empty. */
object TestState {
    fun reset() {
        for (collection in listOf("ranking", "event")) {
            FirebaseFirestore.getInstance().collection(collection).get().addOnSuccessListener { snapshot ->
                snapshot.documents.forEach { it.reference.delete() }
            }
        }
        idle()
        FirebaseRemoteConfig.getInstance().serverValues.clear()
        AccountKit.logOut()
        MobileAds.fillAdsForTest(false)
        UserInfoUtils.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** For work done on other threads (timers, image decoding): idles the main looper until [done], at most 10 s. */
    fun idleUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Lays a list out on a tall screen so that every row has a bound holder. */
    fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    fun addDocument(collection: String, fields: Map<String, Any>) {
        FirebaseFirestore.getInstance().collection(collection).add(fields)
        idle()
    }

    fun documents(collection: String): List<Map<String, Any>> {
        var result: List<Map<String, Any>> = emptyList()
        FirebaseFirestore.getInstance().collection(collection).get().addOnSuccessListener { snapshot ->
            result = snapshot.documents.map { it.data!! }
        }
        idle()
        return result
    }

    fun putStorageFile(path: String) {
        val file = File(FirebaseStorage.getInstance().bucket, path)
        file.parentFile!!.mkdirs()
        File("src/main/res/drawable/ic_launcher_foreground.png").copyTo(file, overwrite = true)
    }
}
