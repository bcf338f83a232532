/*
 * Replaces the fragment in an activity container through the support FragmentManager, either
 * plainly or with a back stack entry, and shows dialog fragments. Back-stacked fragments are
 * tagged and named with their simple class name. That naming lets changeFragmentWithBackStack find
 * an earlier copy, by searching entry names and then looking the fragment up by the same string as
 * a tag. Each call overwrites the manager and transaction fields before using them, so no call
 * depends on an earlier one.
 */
package com.draronia.baseballking.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

object FragmentUtils {

    private lateinit var fmManager: FragmentManager
    private lateinit var fmTransaction: FragmentTransaction

    /**
     * There is no tag and no back stack entry, so Back does not undo this replace and
     * changeFragmentWithBackStack cannot find it later.
     */
    fun initWithoutBackStack(activity: AppCompatActivity, fragment: Fragment, containerId: Int) {
        fmManager = activity.supportFragmentManager
        fmTransaction = fmManager.beginTransaction()
        fmTransaction.replace(containerId, fragment)
        fmTransaction.commit()
    }

    fun initWithBackStack(activity: AppCompatActivity, fragment: Fragment, containerId: Int) {
        fmManager = activity.supportFragmentManager
        fmTransaction = fmManager.beginTransaction()
        // The tag and the back stack name are the same string, which changeFragmentWithBackStack
        // relies on.
        fmTransaction.replace(containerId, fragment, fragment.javaClass.simpleName)
        fmTransaction.addToBackStack(fragment.javaClass.simpleName)
        fmTransaction.commit()
    }

    fun changeFragmentWithBackStack(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        fmManager = fragmentManager
        fmTransaction = fmManager.beginTransaction()
        /* 기존에 창이 있으면 */
        val fragmentName =
            run {
                // For example, with entries "A" and "B" and a fragment of class B, the loop
                // returns "B" at index 1. With no match, run yields null and the else branch adds
                // the fragment.
                for (i in 0 until fmManager.backStackEntryCount) {
                    if (fragment.javaClass.simpleName == fmManager.getBackStackEntryAt(i).name) {
                        return@run fmManager.getBackStackEntryAt(i).name
                    }
                }
                null
            }
        if (fragmentName != null) {
            // The earlier instance found by tag goes back into the container without a new back
            // stack entry, and the fragment that was passed in is not used.
            val basicFragment = fmManager.findFragmentByTag(fragmentName)
            fmTransaction.replace(containerId, basicFragment!!)
            fmTransaction.commit()
        } else {
            fmTransaction.replace(containerId, fragment, fragment.javaClass.simpleName)
            fmTransaction.addToBackStack(fragment.javaClass.simpleName)
            fmTransaction.commit()
        }
    }

    /**
     * show commits its own transaction, so fmTransaction is left as it was.
     */
    fun initDialog(parent: AppCompatActivity, dialog: DialogFragment, tag :String) {
        fmManager = parent.supportFragmentManager
        dialog.show(fmManager, tag)
    }

}
