/*
 * Wraps the Firebase Remote Config singleton. On first access, the object's initializer applies a
 * one-hour minimum fetch interval and the bundled XML defaults. init repeats those two steps and
 * reports the outcome to a RemoteConfigView. getConfigs checks the isConfigSettingSuccess flag
 * that the settings callbacks write, and fetches only after a settings call has succeeded;
 * otherwise, or when the fetch fails, the view gets an empty map.
 */
package com.draronia.baseballking.util

import com.draronia.baseballking.R
import com.draronia.baseballking.view.view_inerface.RemoteConfigView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object RemoteConfigUtils {

    const val MSG_NOTICE = "msg_notice"
    const val SHOW_NOTICE = "show_notice"
    const val SHOW_PRIZE = "show_prize"
    val END_TIMESTAMP = "end_timestamp"

    /**
     * Only the settings-completion callbacks write this flag, so it stays false until one of them
     * finishes.
     */
    var isConfigSettingSuccess = false

    private val remoteConfig by lazy {
        FirebaseRemoteConfig.getInstance()
    }

    private val remoteConfigSettings by lazy {
        FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
    }

    init {
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)
            .addOnCompleteListener {
                isConfigSettingSuccess = it.isSuccessful
            }

        remoteConfig.setDefaults(R.xml.remote_config_defaults)
    }

    fun init(remoteConfigView: RemoteConfigView) {
        remoteConfig.setDefaults(R.xml.remote_config_defaults)
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)
            .addOnCompleteListener {
                isConfigSettingSuccess = it.isSuccessful
                remoteConfigView.handleInit(it.isSuccessful)
            }
    }

    fun getConfigs(remoteConfigView: RemoteConfigView) {
        if (!isConfigSettingSuccess) {
            remoteConfigView.setConfigInfo(mapOf())
            return
        }

        // On success, all returns every active key, including the defaults, as
        // FirebaseRemoteConfigValue entries.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    remoteConfigView.setConfigInfo(remoteConfig.all)
                } else {
                    remoteConfigView.setConfigInfo(mapOf())
                }
            }
    }
}
