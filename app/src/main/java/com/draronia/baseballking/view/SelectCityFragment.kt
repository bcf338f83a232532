/*
 * Shows the resource string array of location areas as a two-column grid of cities. The array is
 * read once, lazily, and used twice: as a list for CityAdapter and as the item count for
 * GridItemDecoration, so the adapter and the decoration work from the same number of cells.
 */
package com.draronia.baseballking.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draronia.baseballking.R
import com.draronia.baseballking.adapter.CityAdapter
import com.draronia.baseballking.decoration.GridItemDecoration
import com.draronia.baseballking.view.base.BaseFragment

class SelectCityFragment : BaseFragment() {
    /**
     * Lazy and backed by resources, so it must first be read only while the fragment is attached,
     * as it is in onViewCreated.
     */
    private val cityArray: Array<String> by lazy { resources.getStringArray(R.array.location_area) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_city, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.select_city_list)

        with(recyclerView) {
            layoutManager = GridLayoutManager(context, 2)
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
            adapter = CityAdapter(cityArray.toList())

            // Spacing is 8 times the density already truncated to Int: density 2.75 gives 8 * 2 =
            // 16 px, and a density below 1 gives 0. The 2 must match the span count above.
            addItemDecoration(
                GridItemDecoration(
                    8 * resources.displayMetrics.density.toInt(),
                    2,
                    cityArray.size
                )
            )
        }
    }
}
