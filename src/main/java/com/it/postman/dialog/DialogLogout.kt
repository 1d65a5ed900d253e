/*
 * Shows a dialog with a title, a message and a single button that the user must press to leave,
 * then notifies an OnDialogListener. The back key and outside touches cannot dismiss it, so the
 * button is the only way out that the code provides.
 */
package com.it.postman.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.it.postman.R
import kotlinx.android.synthetic.main.dialog_ok.*

@SuppressLint("SetTextI18n")
class DialogLogout(context: Context, title: String, message: String, onDialogListener: OnDialogListener) :
    Dialog(context), View.OnClickListener {

    // Nullable, but set from the non-null constructor argument on the first line of init.
    private var onDialogListener: OnDialogListener? = null

    init {
        try {
            this.onDialogListener = onDialogListener

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_ok)
            setCanceledOnTouchOutside(false)
            // Together with the line above, this blocks dismissal by both the back key and outside
            // touches.
            setCancelable(false)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // An empty title hides the title view instead of leaving a blank gap.
            if (TextUtils.isEmpty(title)) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = "$title"
            }
            tvMessage.text = "$message"
            tvMessage.movementMethod = ScrollingMovementMethod()

            tvButton.setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface OnDialogListener {
        /**
         * The empty default body means implementers do not have to override onOk.
         */
        fun onOk() {}
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvButton -> {
                // Dismisses first and then calls onOk, so the listener runs after the dialog has
                // started closing.
                dismiss()
                onDialogListener?.onOk()
            }
        }
    }
}
