/*
 * Lists schools in a RecyclerView and lets the user pick one, recording the pick in UserInfoUtils.
 * A click sends payload notifications: "unselected" to the previously picked position and
 * "selected" to the clicked one, and the payload bind restyles only those rows. A full bind with
 * no payload marks a row as picked when its code equals UserInfoUtils.schoolCode.
 * prevSelectedViewPos is shared by all holders and is updated by each selected bind.
 */
package com.draronia.baseballking.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.draronia.baseballking.R
import com.draronia.baseballking.model.SchoolModel
import com.draronia.baseballking.util.UserInfoUtils

class SchoolAdapter(
    val schoolList: MutableList<SchoolModel>
): RecyclerView.Adapter<SchoolAdapter.ViewHolder>() {
    /**
     * The value -1 means nothing has been picked yet in this adapter, so the click handler sends
     * no "unselected" payload.
     */
    var prevSelectedViewPos = -1

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<TextView>(R.id.school_name_text)
        var address = itemView.findViewById<TextView>(R.id.school_address_text)

        fun bindTo(schoolModel: SchoolModel) {
            // The listener is attached again on each plain bind and reads adapterPosition when the
            // click happens, so it uses the row's current position.
            itemView.setOnClickListener {
                // 이전 선택 되었던 아이템 취소
                if(prevSelectedViewPos != -1)
                    notifyItemChanged(prevSelectedViewPos, "unselected")

                notifyItemChanged(adapterPosition, "selected")
            }

            itemView.setBackgroundColor(ResourcesCompat.getColor(itemView.resources, R.color.transparent, null))
            name.text = schoolModel.name
            address.text = schoolModel.address
        }

        fun bindSelectedItemTo(schoolModel: SchoolModel) {
            itemView.background = ResourcesCompat.getDrawable(itemView.resources, R.drawable.background_select_item_radius_8dp, null)
            name.text = schoolModel.name
            address.text = schoolModel.address

            // Selecting a row writes its code, name and grade into UserInfoUtils; later full binds
            // compare against that code to restore the highlight.
            UserInfoUtils.schoolCode = schoolModel.code
            UserInfoUtils.schoolName = schoolModel.name
            UserInfoUtils.schoolGrade = schoolModel.schoolGrade

            prevSelectedViewPos = adapterPosition
        }
    }

    override fun getItemCount(): Int {
        return schoolList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_school_item, parent, false)
        return ViewHolder(view)
    }

    // Binding is done in the payload variant below
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payload, for example after setFilter or when a row scrolls back into view, the
        // selection comes from UserInfoUtils.schoolCode rather than prevSelectedViewPos.
        if(payloads.isEmpty()) {
            if(schoolList[holder.adapterPosition].code == UserInfoUtils.schoolCode) {
                holder.bindSelectedItemTo(schoolList[holder.adapterPosition])
            }
            else {
                holder.bindTo(schoolList[holder.adapterPosition])
            }
        }
        else {
            if(payloads.contains("selected"))
                holder.bindSelectedItemTo(schoolList[holder.adapterPosition])
            else if(payloads.contains("unselected"))
                holder.bindTo(schoolList[holder.adapterPosition])
        }
    }

    /**
     * Replaces the contents of the adapter's own list in place with the given items, then rebinds
     * every row.
     */
    fun setFilter(schoolList: List<SchoolModel>) {
        this.schoolList.clear()
        this.schoolList.addAll(schoolList)
        notifyDataSetChanged()
    }
}
