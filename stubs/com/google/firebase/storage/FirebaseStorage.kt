// Stand-in for Firebase Storage (not served here). A folder of the app's files stands for the
// bucket: a reference's downloadUrl is the file:// Uri of the file at that path, and fails when
// there is no such file.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.StandInContext
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, listOf(path, pathString).filter { it.isNotEmpty() }.joinToString("/"))

    val downloadUrl: Task<Uri>
        get() {
            val file = File(storage.bucket, path)
            return StandInContext.answer {
                if (file.isFile) Uri.fromFile(file)
                else throw FileNotFoundException("Object does not exist at location: $path")
            }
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
