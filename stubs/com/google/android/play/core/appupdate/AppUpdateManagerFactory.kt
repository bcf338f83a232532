// Stand-in for Play Core's AppUpdateManagerFactory: the app store is not here, so create hands on
// to Play Core's own FakeAppUpdateManager, one per process (per application), which answers
// "no update" until a test's own call sets one.
package com.google.android.play.core.appupdate

import android.content.Context
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager

object AppUpdateManagerFactory {
    private var application: Context? = null
    private var manager: FakeAppUpdateManager? = null

    @JvmStatic
    fun create(context: Context): AppUpdateManager {
        val app = context.applicationContext
        if (manager == null || application !== app) {
            application = app
            manager = FakeAppUpdateManager(app)
        }
        return manager!!
    }
}
