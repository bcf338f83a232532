/*
 * Base fragment with empty executeProgress and dismissProgress hooks that subclasses may override
 * to show their own loading state.
 */
package com.draronia.baseballking.view.base

import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment: Fragment(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    open fun executeProgress(){

    }

    open fun dismissProgress(){

    }
}
