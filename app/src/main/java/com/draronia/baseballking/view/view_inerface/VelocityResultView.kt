/*
 * Single callback handing a view a share image URL, which may be null.
 */
package com.draronia.baseballking.view.view_inerface

interface VelocityResultView {
    fun setShareImgUrl(url: String?)
}
