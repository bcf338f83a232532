/*
 * Lists cities as tappable text items, with one highlighted as the chosen city and written to
 * UserInfoUtils.city. A full bind highlights the item equal to UserInfoUtils.city. A tap sends
 * payload updates that unhighlight the previously chosen position and highlight the tapped one.
 * The highlighted bind then stores both the city and its position. prevSelectedViewPos carries the
 * state from one highlight to the next tap.
 */
package com.draronia.baseballking.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.draronia.baseballking.R
import com.draronia.baseballking.util.UserInfoUtils

class CityAdapter(val cityList: List<String>) : RecyclerView.Adapter<CityAdapter.ViewHolder>() {

    /**
     * -1 means no highlighted item has been bound yet; only bindSelectedItemTo changes it.
     */
    private var prevSelectedViewPos: Int = -1

    override fun getItemCount(): Int = cityList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_city_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * If both payloads are merged into one list, "selected" wins because it is checked first.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNullOrEmpty()) {
            if (cityList[holder.adapterPosition] == UserInfoUtils.city) {
                holder.bindSelectedItemTo(cityList[holder.adapterPosition])
            } else {
                holder.bindTo(cityList[holder.adapterPosition])
            }
        } else {
            if (payloads.contains("selected")) {
                holder.bindSelectedItemTo(cityList[holder.adapterPosition])
            } else if (payloads.contains("unselected") || payloads.isNullOrEmpty()) {
                holder.bindTo(cityList[holder.adapterPosition])
            }
        }
    }

    // Binding is done in the payload overload above.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindTo(city: String) {
            (itemView as TextView).apply {
                text = city
                setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                setBackgroundResource(R.drawable.btn_background_normal)

                typeface = ResourcesCompat.getFont(context, R.font.noto_sans_medium)

                // This listener is set only in bindTo.
                setOnClickListener {
                    if (prevSelectedViewPos != -1) {
                        // prevSelectedViewPos still holds the old item here because
                        // notifyItemChanged only schedules the rebind.
                        notifyItemChanged(prevSelectedViewPos, "unselected")
                    }

                    notifyItemChanged(adapterPosition, "selected")
                }
            }

        }

        fun bindSelectedItemTo(city: String) {
            (itemView as TextView).apply {
                setBackgroundResource(R.drawable.btn_background_selected)
                text = city
                setTextColor(ResourcesCompat.getColor(resources, R.color.black, null))
                typeface = ResourcesCompat.getFont(context, R.font.noto_sans_bold)
            }

            // The global city changes here during the payload rebind, not in the click listener,
            // so it updates only once RecyclerView redraws the tapped item.
            UserInfoUtils.city = city
            prevSelectedViewPos = adapterPosition
        }
    }
}
