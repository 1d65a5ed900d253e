package com.it.postman.pager

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose page change animation (setCurrentItem with smooth scroll) lasts SCROLL_DURATION ms.
 * ViewPager has no API for it, so its private scroller is replaced by reflection.
 */
class ViewPagerCustomDuration @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    init {
        try {
            // "mScroller" is the name of ViewPager's private field. If the lookup fails, the error
            // is caught and the default animation stays.
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, FixedDurationScroller(context, DECELERATE))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class FixedDurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The requested duration is ignored, so every scroll, settling after a swipe included,
            // lasts SCROLL_DURATION.
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION)
        }
    }

    companion object {
        private const val SCROLL_DURATION = 800
        // same curve as ViewPager's own interpolator
        private val DECELERATE = Interpolator { t ->
            val x = t - 1.0f
            x * x * x * x * x + 1.0f
        }
    }
}
