/*
 * Callbacks receiving a map of remote config values and whether initialisation succeeded.
 */
package com.draronia.baseballking.view.view_inerface

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

interface RemoteConfigView {
    fun setConfigInfo(map: Map<String, FirebaseRemoteConfigValue>)
    fun handleInit(isSuccess: Boolean)
}
