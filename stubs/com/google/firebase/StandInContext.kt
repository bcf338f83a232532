// Part of the Firebase stand-ins (stubs/): the real SDK gets the application through FirebaseApp;
// the stand-ins ask the framework for the running application instead. Their answers come back as
// play-services Tasks completed through the main looper, like the real clients'.
package com.google.firebase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

internal object StandInContext {
    val application: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    /** A Task holding what [work] returns, or the exception it throws, once the main looper runs it. */
    fun <T> answer(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
