/*
 * Builds a clip path whenever the size changes and clips each draw to it, so both the image and
 * the background are cut to the shape.
 */
package com.it.postman.roundview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.it.postman.R

/**
 * ImageView whose content (and background) is clipped to a circle, or to a rounded rectangle
 * with riv_oval="false". Any image source works, including Glide's into(imageView).
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val oval: Boolean
    private val cornerRadius: Float
    private val clipPath = Path()
    private val rect = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView)
        try {
            // riv_oval defaults to true, so a plain RoundedImageView is circular; cornerRadius
            // matters only when it is false.
            oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, true)
            cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_cornerRadius,
                resources.getDimension(R.dimen.round_view_corner_radius))
        } finally {
            a.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        if (oval) {
            // The circle fits the shorter side: a 100 x 60 view gets radius 30 centred at (50,
            // 30), so the left and right edges are cut.
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW)
        } else {
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
    }

    override fun draw(canvas: Canvas) {
        // At zero size the path is still empty, and clipping to it would hide everything, so the
        // view draws unclipped.
        if (width == 0 || height == 0) {
            super.draw(canvas)
            return
        }
        // save and restoreToCount keep the clip from affecting whatever the canvas draws after
        // this view.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
