/*
 * Callbacks delivering an existence result, or an error flag, to a view.
 */
package com.draronia.baseballking.view.view_inerface

interface InputUserView {
    fun onResult(isExist: Boolean)
    fun onErrorResult(error: Boolean)
}
