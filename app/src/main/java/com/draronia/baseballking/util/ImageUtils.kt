/*
 * Loads images into an ImageView through the app's Glide API. setImg takes any source Glide
 * accepts, and setGifImg forces GIF decoding of a resource ID.
 */
package com.draronia.baseballking.util

import android.content.Context
import android.widget.ImageView
import com.draronia.baseballking.appmodule.GlideApp

object ImageUtils {

    fun setImg(context: Context, source: Any, target: ImageView) {
        GlideApp.with(context)
            .load(source)
            .into(target)
    }

    fun setGifImg(context: Context, resId: Int, target: ImageView) {
        GlideApp.with(context)
            .asGif()
            .load(resId)
            .into(target)
    }

}
