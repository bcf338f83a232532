/*
 * Shows the cities of the ranking screen with one highlighted, starting from initCity. Tapping an
 * unhighlighted city posts SendRankingCityChangedEvent with that city on the default EventBus. It
 * then uses payload updates to highlight the tapped item and unhighlight the one recorded in
 * prevSelectedPos. The highlighted bind stores its own position there, so after the rebind the
 * tapped item becomes the previous selection.
 */
package com.draronia.baseballking.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.draronia.baseballking.Event
import com.draronia.baseballking.R

import org.greenrobot.eventbus.EventBus

class CitySelectInRankingAdapter(val cityList: List<String>, val initCity: String) : RecyclerView.Adapter<CitySelectInRankingAdapter.ViewHolder>() {

    /**
     * Stays NO_POSITION until a highlighted item has been bound.
     */
    private var prevSelectedPos = RecyclerView.NO_POSITION

    override fun getItemCount(): Int = cityList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_city_select_in_ranking_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNullOrEmpty()) {
            // Full binds highlight by initCity; later taps are reflected only through payload
            // updates.
            if (cityList[holder.adapterPosition] == initCity)
                holder.bindToSelectedCity(cityList[holder.adapterPosition])
            else
                holder.bindTo(cityList[holder.adapterPosition])
        } else {
            if (payloads.contains("selected")) {
                holder.bindToSelectedCity(cityList[holder.adapterPosition])
            } else if (payloads.contains("unselected")) {
                holder.bindTo(cityList[holder.adapterPosition])
            }
        }
    }

    // Binding is done in the payload overload above.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    inner class ViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
        fun bindTo(city: String) {
            (itemView as TextView).run {
                text = city
                setTextColor(ResourcesCompat.getColor(resources, R.color.white_opacity_50, null))

                // Only bindTo installs a listener; bindToSelectedCity sets none.
                setOnClickListener {
                    // adapterPosition is read at click time, so it follows moves made after
                    // binding.
                    EventBus.getDefault().post(Event.SendRankingCityChangedEvent(cityList[this@ViewHolder.adapterPosition]))

                    notifyItemChanged(this@ViewHolder.adapterPosition, "selected")
                    // prevSelectedPos still refers to the old item because the "selected" rebind
                    // that overwrites it has only been scheduled.
                    if (prevSelectedPos != RecyclerView.NO_POSITION)
                        notifyItemChanged(prevSelectedPos, "unselected")
                }
            }
        }

        fun bindToSelectedCity(city: String) {
            (itemView as TextView).run {
                text = city
                setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
            }
            // Runs on both the initial full bind and each "selected" payload rebind.
            prevSelectedPos = this@ViewHolder.adapterPosition
        }
    }
}
