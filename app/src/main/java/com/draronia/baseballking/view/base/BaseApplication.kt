/*
 * Application class that installs MultiDex when the base context is attached and sets up
 * notification channels at startup.
 */
package com.draronia.baseballking.view.base

import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.draronia.baseballking.util.NotificationUtils

class BaseApplication: MultiDexApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26 (Android 8.0), so older versions skip the
        // setup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.initNotificationChannel(this)
        }
    }
}
