/*
 * Non-cancelable dialog with exit and update buttons that reports the choice over the default
 * EventBus and then closes. Both buttons share this fragment as their click listener. onClick
 * posts SendUpdateDialogActionEvent with true for update and false for exit, then dismisses.
 * onResume sizes the window to 328 dp wide and centers it.
 */
package com.draronia.baseballking.view.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.view.base.BaseDialogFragment
import org.greenrobot.eventbus.EventBus

class UpdateNoticeDialogFragment :  BaseDialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance(): UpdateNoticeDialogFragment {
            return UpdateNoticeDialogFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_update_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatTextView>(R.id.update_notice_exit_btn).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.update_notice_update_btn).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        this.dialog?.apply {
            window?.apply {
                // At density 3.0 the width is 984 px. The height wraps the content.
                val deviceWidth = (328f * requireContext().resources.displayMetrics.density).toInt()
                val deviceHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                setLayout(deviceWidth, deviceHeight)
                setGravity(Gravity.CENTER)
            }
            setCancelable(false)
        }
    }

    override fun onClick(v: View?) {
        // Any other view id posts nothing, but the dialog is still dismissed below.
        when(v!!.id){
            R.id.update_notice_exit_btn -> EventBus.getDefault().post(Event.SendUpdateDialogActionEvent(false))
            R.id.update_notice_update_btn -> EventBus.getDefault().post(Event.SendUpdateDialogActionEvent(true))
            else -> {
            }
        }
        this.dismiss()
    }
}
