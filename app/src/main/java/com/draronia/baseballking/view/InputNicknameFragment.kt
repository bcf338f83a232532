/*
 * Holds a nickname field that copies every edit into UserInfoUtils.nickname and posts an EventBus
 * event saying whether a button elsewhere should be enabled. onViewCreated registers this fragment
 * as the text watcher, wires the clear icon and prefills any saved nickname. onResume posts the
 * enable state for the stored nickname, and onTextChanged posts it again after each edit.
 */
package com.draronia.baseballking.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_input_nickname.view.*
import org.greenrobot.eventbus.EventBus

class InputNicknameFragment : BaseFragment(), TextWatcher {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_input_nickname, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().input_nickname_field.addTextChangedListener(this)
        requireView().input_nickname_field_clear.setOnClickListener {
            // Clearing fires onTextChanged with empty text, which stores "" and posts false.
            requireView().input_nickname_field.text!!.clear()
        }

        // setText also fires onTextChanged, so a prefilled nickname is applied through the length
        // rule.
        if (UserInfoUtils.nickname.isNotEmpty()) {
            requireView().input_nickname_field.setText(UserInfoUtils.nickname)
        }
    }

    override fun onResume() {
        // Here any non-empty stored nickname enables the button. onTextChanged requires more than
        // one character.
        if (UserInfoUtils.nickname.isEmpty()) {
            EventBus.getDefault().post(Event.SendEnableButton(false))
        } else {
            EventBus.getDefault().post(Event.SendEnableButton(true))
        }


        super.onResume()
    }
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each keystroke overwrites the shared nickname. For example, "A" has length 1 and posts
        // false, while "AB" has length 2 and posts true.
        UserInfoUtils.nickname = s.toString()
        if (UserInfoUtils.nickname.length <= 1){
            EventBus.getDefault().post(Event.SendEnableButton(false))
        }else if (UserInfoUtils.nickname.length > 1){
            EventBus.getDefault().post(Event.SendEnableButton(true))
        }
    }
}
