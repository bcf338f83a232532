// Stand-in for Crashlytics (not served here): the builder calls BaseActivity makes; no reporting.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor(val core: CrashlyticsCore) : Kit() {
    class Builder {
        private var core = CrashlyticsCore.Builder().build()
        fun core(core: CrashlyticsCore): Builder = apply { this.core = core }
        fun build() = Crashlytics(core)
    }
}
