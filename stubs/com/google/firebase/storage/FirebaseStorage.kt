// Stand-in for Firebase Storage (not served here). A folder of the app's files stands for the
// bucket: a reference's downloadUrl is the file:// Uri of the file at that path, and fails when
// there is no such file.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.StandInContext
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, listOf(path, pathString).filter { it.isNotEmpty() }.joinToString("/"))

    val downloadUrl: Task<Uri>
        get() {
            val source = TaskCompletionSource<Uri>()
            val file = File(storage.bucket, path)
            Handler(Looper.getMainLooper()).post {
                if (file.isFile) source.setResult(Uri.fromFile(file))
                else source.setException(FileNotFoundException("Object does not exist at location: $path"))
            }
            return source.task
        }
}

class FirebaseStorage private constructor() {
    /** The folder that stands for the bucket. */
    val bucket: File
        get() = File(StandInContext.application.filesDir, "storage-bucket")

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val theInstance by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance() = theInstance
    }
}
