// Part of the Firebase stand-ins (stubs/): the real SDK gets the application through FirebaseApp;
// the stand-ins ask the framework for the running application instead.
package com.google.firebase

import android.content.Context

internal object StandInContext {
    val application: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
