/*
 * Sizes and draws a row of dots from the pager adapter's count and redraws when the selected page
 * changes. setViewPager registers this view as the pager's page listener and copies its current
 * item. onPageSelected updates currentPage and then forwards to the optional outside listener;
 * scroll events pass straight through. onMeasure and onDraw use the same formula for the row
 * width, so the dots are centred in whatever width the parent grants.
 */
package com.it.postman.pager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.it.postman.R

/**
 * One circle per page of a ViewPager: the current page filled, the others outlined.
 * Page changes of the pager are forwarded to the listener set with setOnPageChangeListener.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), ViewPager.OnPageChangeListener {

    /**
     * Sizes are dp times density: at density 2 the radius is 8 px and the gap 16 px.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val gap = 8 * resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.widget_indicator_selected)
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.widget_indicator_unselected)
    }
    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    private var currentPage = 0

    fun setViewPager(pager: ViewPager) {
        // Detaches from an earlier pager first, so a second setViewPager call doesn't leave this
        // view listening to two pagers.
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        pager.addOnPageChangeListener(this)
        currentPage = pager.currentItem
        // The new pager can have a different page count, so the measured width must be computed
        // again.
        requestLayout()
        invalidate()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        this.listener = listener
    }

    /**
     * 0 when no pager or adapter is set, which makes onMeasure ask only for padding and stroke and
     * makes onDraw draw nothing.
     */
    private fun pageCount(): Int = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pageCount()
        // Example: 3 pages, radius 8, gap 16 give 3*16 + 2*16 = 80 px; the stroke width is added
        // on both sides so outlines aren't cut off.
        val wanted = if (count == 0) 0f else count * 2 * radius + (count - 1) * gap
        val width = resolveSize((wanted + paddingLeft + paddingRight + 2 * strokePaint.strokeWidth).toInt(), widthMeasureSpec)
        val height = resolveSize((2 * radius + paddingTop + paddingBottom + 2 * strokePaint.strokeWidth).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount()
        if (count == 0) return
        val total = count * 2 * radius + (count - 1) * gap
        val contentWidth = width - paddingLeft - paddingRight
        // cx starts at the first dot's centre: the left padding, plus half the leftover width,
        // plus one radius.
        var cx = paddingLeft + (contentWidth - total) / 2f + radius
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            canvas.drawCircle(cx, cy, radius, if (i == currentPage) fillPaint else strokePaint)
            cx += 2 * radius + gap
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
