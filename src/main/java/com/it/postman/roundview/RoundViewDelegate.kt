package com.it.postman.roundview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import com.it.postman.R

/**
 * Draws a rounded background (fill colour, stroke, corner radius) on its view. The initial values
 * come from a plain android:background colour and the optional rv_* attributes.
 *
 * Callers use both `delegate.backgroundColor = x` and `delegate.setBackgroundColor(x)` (same for
 * strokeWidth), so the property setters get another JVM name and the set functions exist besides.
 */
class RoundViewDelegate(private val view: View, context: Context, attrs: AttributeSet?) {

    /**
     * Has no setter, so a change here is drawn only by the next setBgSelector() call.
     */
    private var cornerRadius = context.resources.getDimension(R.dimen.round_view_corner_radius)

    var backgroundColor = Color.TRANSPARENT
        /**
         * Every change rebuilds the background drawable.
         */
        @JvmName("updateBackgroundColor") set(value) {
            field = value
            setBgSelector()
        }

    var strokeWidth = 0
        @JvmName("updateStrokeWidth") set(value) {
            field = value
            setBgSelector()
        }

    /**
     * Has no set function, so it needs no other JVM name.
     */
    var strokeColor = Color.TRANSPARENT
        set(value) {
            field = value
            setBgSelector()
        }

    init {
        var apply = false
        val background = view.background
        // Only a plain colour background is taken over. Any other drawable stays unless an rv_*
        // attribute replaces it.
        if (background is ColorDrawable) {
            backgroundColor = background.color
            apply = true
        }
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.RoundView)
            try {
                if (a.hasValue(R.styleable.RoundView_rv_backgroundColor)) {
                    // The current colour is the default, so rv_backgroundColor overrides
                    // android:background.
                    backgroundColor = a.getColor(R.styleable.RoundView_rv_backgroundColor, backgroundColor)
                    apply = true
                }
                if (a.hasValue(R.styleable.RoundView_rv_strokeColor)) {
                    strokeColor = a.getColor(R.styleable.RoundView_rv_strokeColor, strokeColor)
                    apply = true
                }
                if (a.hasValue(R.styleable.RoundView_rv_strokeWidth)) {
                    // Rounded to whole pixels, as GradientDrawable.setStroke takes an int width.
                    strokeWidth = a.getDimensionPixelSize(R.styleable.RoundView_rv_strokeWidth, strokeWidth)
                    apply = true
                }
                if (a.hasValue(R.styleable.RoundView_rv_cornerRadius)) {
                    cornerRadius = a.getDimension(R.styleable.RoundView_rv_cornerRadius, cornerRadius)
                    apply = true
                }
            } finally {
                // In finally so the TypedArray is recycled even if reading an attribute throws.
                a.recycle()
            }
        }
        // without any of these the view keeps the background from its layout
        if (apply) {
            // Needed even though the setters already redraw: cornerRadius has no setter, so it is
            // applied only here.
            setBgSelector()
        }
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setStrokeWidth(width: Int) {
        strokeWidth = width
    }

    private fun setBgSelector() {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = cornerRadius
        drawable.setColor(backgroundColor)
        // A width of 0 draws no outline.
        drawable.setStroke(strokeWidth, strokeColor)
        // Replaces whatever background the view had before.
        view.background = drawable
    }
}
