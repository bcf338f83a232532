/*
 * Shows four tutorial images in a swipeable pager and, on the last page, swaps the page indicator
 * for a button that opens MainActivity as a new task. The pager gets an adapter built from the
 * drawable list. A page listener compares the selected position with the list's last index to set
 * which of the two views is visible. The indicator is bound to the same pager.
 */
package com.draronia.baseballking.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.draronia.baseballking.R
import com.draronia.baseballking.adapter.SwingGuideAdapter
import com.draronia.baseballking.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_guide.*
import org.jetbrains.anko.intentFor

class GuideActivity : BaseActivity() {

    private val guideImgList: List<Int> by lazy {
        listOf(
            R.drawable.tutorial_01,
            R.drawable.tutorial_02,
            R.drawable.tutorial_03,
            R.drawable.tutorial_04
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        guide_img_viewpager.adapter = SwingGuideAdapter(guideImgList)
        guide_img_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The last index is size - 1, so with four images only position 3 shows the
                // button. onPageSelected runs only when the page changes, so on the first page
                // visibility comes from the layout.
                if (position == guideImgList.size - 1) {
                    // 마지막 페이지
                    play_game_btn.visibility = View.VISIBLE
                    guide_img_indicator.visibility = View.GONE
                } else {
                    play_game_btn.visibility = View.GONE
                    guide_img_indicator.visibility = View.VISIBLE
                }
            }
        })

        guide_img_indicator.setupWithViewPager(guide_img_viewpager)

        play_game_btn.setOnClickListener {
            val intent =
                intentFor<MainActivity>().apply {
                    // CLEAR_TASK takes effect only together with NEW_TASK. It removes the existing
                    // task, so pressing back in MainActivity does not return to this guide.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            startActivity(intent)
        }
    }
}
