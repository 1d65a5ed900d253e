/*
 * Shows a dialog with one text field and a button. Pressing the button passes the trimmed text to
 * a DialogNoteConfirmationListener and closes the dialog. The text is not validated, so a blank
 * entry arrives as an empty string.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.it.postman.R
import kotlinx.android.synthetic.main.dialog_note_confirmation.*

class DialogNoteConfirmation(context: Context, val listener: DialogNoteConfirmationListener) : Dialog(context), View.OnClickListener {

    private var mgr: InputMethodManager? = null

    init {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_note_confirmation)
            window!!.setWindowAnimations(R.style.DialogTheme_Zoom_in_out)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Outside touches do not close it, but the back key still can, and in that case the
            // listener is not called.
            setCanceledOnTouchOutside(false)
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            tvButton.setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface DialogNoteConfirmationListener {
        fun onClickOk(
            data: String
        )
    }

    override fun onClick(view: View) {
        if (view == tvButton) {
            // The listener is called before dismiss, with the text already trimmed.
            listener.onClickOk(etText.text.toString().trim())
            dismiss()
        }
    }
}
