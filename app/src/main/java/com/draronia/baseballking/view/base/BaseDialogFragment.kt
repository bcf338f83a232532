/*
 * Base dialog fragment whose show adds itself in a transaction committed with state loss allowed.
 * If that throws IllegalStateException, it falls back to the standard show.
 */
package com.draronia.baseballking.view.base

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

open class BaseDialogFragment : DialogFragment(){

    // Commit allowing state loss so showing after onSaveInstanceState does not crash
    override fun show(manager: FragmentManager, tag: String?) {
        try{
            val fragmentTransaction : FragmentTransaction = manager.beginTransaction()
            fragmentTransaction.add(this, tag)
            fragmentTransaction.commitAllowingStateLoss()
        }catch (e : IllegalStateException){
            // The fallback is the default DialogFragment show, which commits without allowing
            // state loss.
            super.show(manager, tag)
        }
    }

}
