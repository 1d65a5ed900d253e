/*
 * TextView whose delegate supplies the rounded background; code restyles it through delegate at
 * runtime.
 */
package com.it.postman.roundview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class RoundTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    val delegate = RoundViewDelegate(this, context, attrs)
}
