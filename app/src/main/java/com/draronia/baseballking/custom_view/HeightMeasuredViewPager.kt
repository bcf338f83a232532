/*
 * Gives a ViewPager the height of its tallest child. Each child is first measured at the pager's
 * width with unbounded height, and then the pager measures itself with that maximum as an exact
 * height.
 */
package com.draronia.baseballking.custom_view

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

class HeightMeasuredViewPager : ViewPager {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This stays 0 when there are no children, so an empty pager is measured 0 pixels tall.
        var maxChildMeasureHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)) //높이를 UNSPECIFIED로 설정하여 자식에게 본인이 원하는 높이 만큼 레이아웃 요청을 허락
            val childMeasureHeight = child.measuredHeight
            if (childMeasureHeight > maxChildMeasureHeight) {
                maxChildMeasureHeight = childMeasureHeight
            }
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxChildMeasureHeight, MeasureSpec.EXACTLY)) //가장 높이가 큰 자식뷰 기준으로 높이 통일
    }
}
