/*
 * EditText with the standard editText style that gets its rounded background from
 * RoundViewDelegate and the view's attributes.
 */
package com.it.postman.roundview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class RoundEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs, android.R.attr.editTextStyle) {

    val delegate = RoundViewDelegate(this, context, attrs)
}
