/*
 * Limits an edit field to six numeric characters and reports when it becomes full. Two input
 * filters cap the length and drop non-digits, a text watcher checks the length after each change,
 * and the setText override sets a flag so the watcher can tell text set from code apart from
 * typing.
 */
package com.it.postman.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Single-line field for a DIGITS-digit code. When the last digit is entered the listener's
 * onDataEntered is called (fromUser = false when the text was set from code).
 */
class OtpView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs, android.R.attr.editTextStyle) {

    interface PinViewEventListener {
        fun onDataEntered(pinView: OtpView, fromUser: Boolean)
    }

    private var listener: PinViewEventListener? = null
    // set while setText runs (also during the super constructor, when it is still false)
    private var settingText = false

    val value: String
        get() = text?.toString() ?: ""

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Filters run in array order, so text is cut to fit before non-digits are removed; pasting
        // "12a3456" into an empty field is cut to "12a345" and then inserted as "12345".
        filters = arrayOf(InputFilter.LengthFilter(DIGITS), InputFilter { source, start, end, _, _, _ ->
            val digits = StringBuilder()
            for (i in start until end) {
                if (Character.isDigit(source[i])) digits.append(source[i])
            }
            // Returning null keeps the insertion as it is when each inserted character is a digit.
            if (digits.length == end - start) null else digits
        })
        isSingleLine = true
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // This fires on every change that leaves exactly six characters, so deleting the
                // last digit and typing it again fires the listener a second time.
                if (s.length == DIGITS) {
                    listener?.onDataEntered(this@OtpView, !settingText)
                }
            }
        })
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        settingText = true
        try {
            super.setText(text, type)
        } finally {
            settingText = false
        }
    }

    fun setPinViewEventListener(listener: PinViewEventListener) {
        this.listener = listener
    }

    companion object {
        private const val DIGITS = 6
    }
}
