/*
 * Lets the user search a school list parsed from a spreadsheet, or skip the step. Typing in the
 * name field drives onTextChanged, which either rebuilds filteredList from schoolList or restores
 * the full list, and pushes the result into the SchoolAdapter. Skipping clears the school fields
 * in UserInfoUtils and posts an EventBus event. A school name already held in UserInfoUtils is
 * written into the field after the listener is attached, so it filters the list as soon as the
 * view opens.
 */
package com.draronia.baseballking.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draronia.baseballking.Event
import com.draronia.baseballking.R
import com.draronia.baseballking.adapter.SchoolAdapter
import com.draronia.baseballking.model.SchoolModel
import com.draronia.baseballking.util.UserInfoUtils
import com.draronia.baseballking.util.XlsParserUtils
import com.draronia.baseballking.view.base.BaseFragment
import org.greenrobot.eventbus.EventBus

class SelectSchoolFragment : BaseFragment(), View.OnClickListener, TextWatcher {
    /**
     * Parsed on first access with context!!, so this must first be read while attached;
     * onViewCreated does that when it builds the adapter.
     */
    private val schoolList: List<SchoolModel> by lazy {
        XlsParserUtils.getSchoolList(context!!)
    }

    /**
     * One shared instance, cleared and refilled on each non-empty query, so the adapter is handed
     * the same list object every time.
     */
    private val filteredList: MutableList<SchoolModel> by lazy {
        mutableListOf<SchoolModel>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_school, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatEditText>(R.id.input_school_name_field).addTextChangedListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.input_school_name_field_clear).setOnClickListener {
            requireView().findViewById<AppCompatEditText>(R.id.input_school_name_field).text!!.clear()
        }

        requireView().findViewById<AppCompatTextView>(R.id.school_skip_text).setOnClickListener(this)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.select_school_list)

        with(recyclerView) {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
            // The adapter gets its own mutable copy of the full list; schoolList itself stays the
            // unfiltered source for every later query.
            adapter = SchoolAdapter(schoolList.toMutableList())
        }

        // Must run after the text listener is added at the top of this method, so setText triggers
        // onTextChanged and the list opens already filtered.
        if(UserInfoUtils.schoolName.isNotEmpty()){
            requireView().findViewById<AppCompatEditText>(R.id.input_school_name_field).setText(UserInfoUtils.schoolName)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // The branch compares the clicked view with a fresh lookup of the skip label; only
            // that view is registered with this listener.
            requireView().findViewById<AppCompatTextView>(R.id.school_skip_text) -> {
                UserInfoUtils.schoolGrade = ""
                UserInfoUtils.schoolName = ""
                UserInfoUtils.schoolCode = ""

                EventBus.getDefault().post(Event.SendSchoolSelectSkipEvent())
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // An empty query, including after the clear button, shows the whole list again instead of
        // an empty filter result.
        if (s.toString().isNotEmpty()) {
            if (!filteredList.isEmpty()) {
                filteredList.clear()
            }

            for (i in schoolList.indices) {
                // A case-sensitive substring match, so typing "high" and "High" give different
                // results, and the order of schoolList is kept.
                if (schoolList[i].name.contains(s.toString())) {
                    filteredList.add(schoolList[i])
                }
            }

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.select_school_list)
            recyclerView.adapter?.let {
                (it as SchoolAdapter).setFilter(filteredList)
            }
        } else {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.select_school_list)
            recyclerView.adapter?.let {
                (it as SchoolAdapter).setFilter(schoolList)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

}
