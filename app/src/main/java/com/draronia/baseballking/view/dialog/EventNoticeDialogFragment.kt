/*
 * Non-cancelable dialog, built through newInstance, that pages through a list of strings in a
 * ViewPager with a tab indicator. Tapping confirm dismisses it. If the do-not-show checkbox is
 * checked, confirm first stores the current date under "todayDate" in the default shared
 * preferences. Tapping the surrounding row toggles the checkbox. onResume sizes the window to 328
 * dp wide, centers it and makes its background transparent.
 */
package com.draronia.baseballking.view.dialog

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewpager.widget.ViewPager
import com.draronia.baseballking.R
import com.draronia.baseballking.adapter.EventNoticeAdapter
import com.draronia.baseballking.util.StringUtils
import com.draronia.baseballking.view.base.BaseDialogFragment
import com.google.android.material.tabs.TabLayout

class EventNoticeDialogFragment : BaseDialogFragment(){

    /**
     * Set through newInstance, which also keeps it in the fragment arguments, so that a fragment
     * the system recreates reads it back in onViewCreated.
     */
    var list: List<String>? = null

    companion object {
        fun newInstance(list: List<String>): EventNoticeDialogFragment {
            val dialog =
                EventNoticeDialogFragment()
            dialog.list = list
            // The list is copied into a new ArrayList because putStringArrayList takes an
            // ArrayList, not any List.
            dialog.arguments = Bundle().apply { putStringArrayList("list", ArrayList(list)) }
            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_event_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatButton>(R.id.event_confirm).setOnClickListener {
            val checkBox = requireView().findViewById<AppCompatCheckBox>(R.id.event_do_not_show_checkbox)
            if(checkBox.isChecked){
                val prefs  = PreferenceManager.getDefaultSharedPreferences(activity)
                // The date string from StringUtils.convertDate overwrites any earlier value under
                // the same key.
                prefs.edit().putString("todayDate", StringUtils.convertDate(System.currentTimeMillis())).apply()
            }
            dismiss()
        }
        requireView().findViewById<LinearLayoutCompat>(R.id.event_do_not_show_today).setOnClickListener {
            // performClick toggles the checkbox as a direct tap would, so the whole row acts like
            // its label.
            requireView().findViewById<AppCompatCheckBox>(R.id.event_do_not_show_checkbox).performClick()
        }
        // The adapter is set only when none exists yet. The list field is used first, and the
        // arguments copy is read when the field is null, as it is after the system recreates the
        // fragment.
        if(requireView().findViewById<ViewPager>(R.id.event_viewpager).adapter == null){
            requireView().findViewById<ViewPager>(R.id.event_viewpager).adapter = EventNoticeAdapter((list ?: requireArguments().getStringArrayList("list")!!))
        }
        requireView().findViewById<TabLayout>(R.id.event_indicator).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.event_viewpager))


    }

    override fun onResume() {
        super.onResume()
        this.dialog?.apply {
            window?.apply {
                // Converts 328 dp to pixels. At density 2.0 this gives 656 px, and toInt drops any
                // fraction.
                val deviceWidth = (328f * requireContext().resources.displayMetrics.density).toInt()
                val deviceHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                setLayout(deviceWidth, deviceHeight)
                setGravity(Gravity.CENTER)
                setBackgroundDrawableResource(android.R.color.transparent)
            }
            setCancelable(false)
        }
    }
}
