/*
 * Supplies the rows of a spinner of ranking options from a list of strings, inflating
 * view_ranking_spinner_item for each one and styling its text white, 16sp and noto_sans_bold; each
 * item id is just its position.
 */
package com.draronia.baseballking.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.res.ResourcesCompat
import com.draronia.baseballking.R
import kotlinx.android.synthetic.main.view_ranking_spinner_item.view.*

class RankingSpinnerAdapter(private val context: Context, private val data: List<String>): BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view is inflated on every call and convertView is not reused, so no styling
        // carries over between rows.
        val view = inflater.inflate(R.layout.view_ranking_spinner_item, parent, false)

        view.option_ranking_text.run {
            text = data[position]
            setTextColor(ResourcesCompat.getColor(context.resources, android.R.color.white, null))
            textSize = 16f
            typeface = ResourcesCompat.getFont(context, R.font.noto_sans_bold)
        }

        return view
    }

    override fun getItem(position: Int): String {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
