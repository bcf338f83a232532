package com.draronia.baseballking.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import com.draronia.baseballking.util.ImageUtils

/**
 * One page per event image URL, each loaded through ImageUtils.
 */
class EventNoticeAdapter(val eventImgList: List<String>)
    : PagerAdapter() {
    override fun getCount(): Int {
        return eventImgList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageview = ImageView(container.context).apply {
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
            adjustViewBounds = true
        }
        ImageUtils.setImg(container.context, eventImgList[position], imageview)

        container.addView(imageview, 0)
        return imageview
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
