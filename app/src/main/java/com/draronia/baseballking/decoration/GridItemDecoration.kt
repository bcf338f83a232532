/*
 * Sets the spacing of grid items by their adapter position. Inner rows get a top margin, every row
 * except an incomplete last row gets a bottom margin, and the first and last columns get side
 * margins.
 */
package com.draronia.baseballking.decoration

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * GridItemDecoration
 * 그리드 레이아웃 간격 조절 클래스
 */

class GridItemDecoration(
    val margin: Int,
    val spanCount: Int,
    val itemCount: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.top = if (position >= spanCount) margin else 0
        // With spanCount 3 and itemCount 8, the limit is 6, so positions 6 and 7 get no bottom
        // margin. With itemCount 9, every row gets one.
        outRect.bottom = if (position < itemCount - itemCount % spanCount) margin else 0
        outRect.left = if (position % spanCount ==spanCount - 1) margin else 0
        outRect.right =  if (position == 0 || position % spanCount == 0) margin else 0
    }
}
