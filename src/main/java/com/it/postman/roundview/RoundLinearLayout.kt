/*
 * LinearLayout that gets a rounded background from RoundViewDelegate when its layout sets a colour
 * or rv_* attribute.
 */
package com.it.postman.roundview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class RoundLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val delegate = RoundViewDelegate(this, context, attrs)
}
