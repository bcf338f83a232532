/*
 * Base activity that registers Crashlytics crash reporting when created and manages one loading
 * dialog that subclasses show and hide. executeProgress replaces any held dialog with a new one
 * and schedules a hide five seconds later. dismissProgress hides the held dialog only while the
 * activity is not finishing.
 */
package com.draronia.baseballking.view.base

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.draronia.baseballking.R
import io.fabric.sdk.android.Fabric

open class BaseActivity: AppCompatActivity() {

    //*Firebase Crashlytics
    private val mCrashlytics = CrashlyticsCore.Builder().disabled(false).build()
    private val crashlyticsKit = Crashlytics.Builder().core(mCrashlytics).build()
    //Firebase Crashlytics*

    private var loadingProgressBar : AppCompatDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the Crashlytics kit from the fields above, whose core is built with reporting
        // enabled, each time an activity is created.
        Fabric.with(this, crashlyticsKit)
    }

    /**
     * Creates a new non-cancelable dialog on every call and replaces the held reference, after
     * dismissing the one it held.
     */
    open fun executeProgress(){
        loadingProgressBar?.dismiss()
        loadingProgressBar = AppCompatDialog(this)
        loadingProgressBar?.setCancelable(false)
        loadingProgressBar?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        loadingProgressBar?.setContentView(R.layout.loading_dialog)
        if(isFinishing.not()){
            loadingProgressBar?.show()
        }

        // Auto-dismiss the loading dialog after 5 seconds
        Handler().postDelayed({
            // The delayed task reads the field when it runs, so it hides whichever dialog is held
            // then. A dialog from a later call can therefore close sooner than five seconds after
            // it appeared.
            if (!isFinishing && loadingProgressBar != null) {
                if (loadingProgressBar!!.isShowing) {
                    loadingProgressBar!!.dismiss()
                }
            }
        }, 5000L)
    }

    open fun dismissProgress(){
        // The reference is kept after dismissing, so the next executeProgress dismisses it again
        // before replacing it.
        if (loadingProgressBar != null) {
            if (!this.isFinishing) {
                loadingProgressBar?.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
