/*
 * A clickable text span that draws in the given color, underlined or not, on a transparent
 * background; subclasses supply the click action by overriding onClick.
 */
package com.it.postman.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

open class ClickableSpanApp(private var color: Int, private var isUnderLine: Boolean) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = isUnderLine
        ds.bgColor = Color.TRANSPARENT
    }

    override fun onClick(widget: View) {

    }

}
