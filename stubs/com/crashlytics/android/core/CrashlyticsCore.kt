// Stand-in for Crashlytics' core kit (not served here); no reporting.
package com.crashlytics.android.core

import io.fabric.sdk.android.Kit

class CrashlyticsCore private constructor(val isDisabled: Boolean) : Kit() {
    class Builder {
        private var disabled = false
        fun disabled(disabled: Boolean): Builder = apply { this.disabled = disabled }
        fun build() = CrashlyticsCore(disabled)
    }
}
