// Stand-in for Fabric (not served here): holds the kits it is given; reports nothing.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

class Fabric private constructor(val kits: List<Kit>) {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit) = Fabric(kits.toList())
    }
}
