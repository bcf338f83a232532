/*
 * Feeds a ViewPager one page per drawable resource id in guideImgResList. Each page is a centered
 * ImageView that serves as both the page view and its key object.
 */
package com.draronia.baseballking.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

class SwingGuideAdapter(val guideImgResList: List<Int>)
    : PagerAdapter() {
    override fun getCount(): Int {
        return guideImgResList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // This works because instantiateItem returns the ImageView itself, so the page and its key
        // are the same object.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageview = ImageView(container.context).apply {
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(guideImgResList[position])
        }

        container.addView(imageview, 0)
        return imageview
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the ImageView added in instantiateItem; the cast holds because instantiateItem
        // returns only ImageViews.
        container.removeView(`object` as View)
    }
}
