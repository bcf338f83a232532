package com.draronia.baseballking.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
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
            // ViewPager keeps only its own params; a wrap_content height lets Glide load before the
            // pager, as tall as its tallest page, has any height.
            layoutParams = ViewPager.LayoutParams().apply { height = ViewPager.LayoutParams.WRAP_CONTENT }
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
