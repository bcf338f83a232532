/*
 * Shows a three-page swing guide in a ViewPager with a tab indicator, in a dialog that can't be
 * cancelled. Every page currently uses the same drawable. The close button is made visible when
 * the third page is selected and hidden when another page is selected. Tapping it posts
 * GuideDialogDismissedEvent on the default EventBus and then dismisses the dialog.
 */
package com.draronia.baseballking.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.adapter.SwingGuideAdapter
import com.google.android.material.tabs.TabLayout

import org.greenrobot.eventbus.EventBus

class SwingGuideDialogFragment() : DialogFragment() {
    private val imgResList: MutableList<Int> by lazy { mutableListOf<Int>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_swing_guide_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Three entries give the three pages, and the adapter builds its pages from this list.
        for (i in 0..2) {
            imgResList.add(i, R.drawable.ic_launcher_foreground)
        }
        // Back presses and outside touches no longer dismiss the dialog, so the close button is
        // the way out that posts the dismiss event.
        isCancelable = false
        requireView().findViewById<ViewPager>(R.id.swing_guide_viewpager).adapter = SwingGuideAdapter(imgResList)
        requireView().findViewById<ViewPager>(R.id.swing_guide_viewpager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Index 2 is the last of the three pages filled in above, so changing the page
                // count means changing this literal too.
                if (position == 2)
                    requireView().findViewById<AppCompatTextView>(R.id.swing_guide_close_btn).visibility = View.VISIBLE
                else
                    requireView().findViewById<AppCompatTextView>(R.id.swing_guide_close_btn).visibility = View.INVISIBLE
            }
        })
        // Creates the indicator's tabs from the pager's adapter and keeps the selected tab in step
        // with the swiping.
        requireView().findViewById<TabLayout>(R.id.swing_guide_indicator).setupWithViewPager(requireView().findViewById(R.id.swing_guide_viewpager))
        requireView().findViewById<AppCompatTextView>(R.id.swing_guide_close_btn).setOnClickListener {
            // The event is posted before dismiss(), so subscribers hear of it while the dialog is
            // still attached.
            EventBus.getDefault().post(Event.GuideDialogDismissedEvent())
            dismiss()
        }
    }
}
