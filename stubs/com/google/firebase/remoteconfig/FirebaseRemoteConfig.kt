// Stand-in for Firebase Remote Config (not served here). setDefaults reads the app's defaults XML;
// fetchAndActivate activates the values the stand-in server holds (serverValues, which stands for
// the Firebase console and is empty until a test or a run sets it) over the defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.StandInContext
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43200L
        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    fun asString(): String = value
    fun asLong(): Long = value.trim().toLongOrNull() ?: 0L
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = linkedMapOf<String, String>()
    private val active = linkedMapOf<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    /** The values published on the server; activated by the next fetchAndActivate. */
    val serverValues = linkedMapOf<String, String>()

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults + active).mapValues { FirebaseRemoteConfigValue(it.value) }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = StandInContext.answer {
        this.settings = settings
        null
    }

    /** Reads a <defaultsMap> of <entry><key/><value/></entry> from res/xml. */
    fun setDefaults(resourceId: Int) {
        val parser = StandInContext.application.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) defaults[key!!] = value
                    if (parser.name == "entry") { key = null; value = "" }
                    tag = null
                }
            }
        }
        parser.close()
    }

    fun fetchAndActivate(): Task<Boolean> = StandInContext.answer {
        val changed = active != serverValues
        active.clear()
        active.putAll(serverValues)
        changed
    }

    companion object {
        private val theInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance() = theInstance
    }
}
