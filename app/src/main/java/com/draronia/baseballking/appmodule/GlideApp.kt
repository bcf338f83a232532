package com.draronia.baseballking.appmodule

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's entry point to Glide.
 */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)
}
