/*
 * Shows a yes/no confirmation dialog and passes the user's choice to the OnDialogConfirmListener
 * supplied by the caller. Setup inflates the layout and wires both buttons: Yes calls onYes and
 * then dismisses, while No calls onNo and then cancels. Because only cancel runs a registered
 * cancel listener, such a listener fires on the No path but not the Yes path. Any exception during
 * setup is printed and swallowed.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Window
import android.widget.TextView
import com.it.postman.R

class DialogRateReview(
    context: Context,
    private var onDialogConfirmListener: OnDialogConfirmListener,
    type: String = ""
) : Dialog(context, R.style.SheetDialog) {

    init {
        try {
            this.onDialogConfirmListener = onDialogConfirmListener
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_box_rate_review)
            // With cancelable false the back key does not close the dialog, so the user has to
            // pick Yes or No.
            setCancelable(false)
            setCanceledOnTouchOutside(true)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)

            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            val tvDesc = findViewById<TextView>(R.id.tv_Desc_Test)
            // Lets a long description scroll inside its own view.
            tvDesc.movementMethod = ScrollingMovementMethod()
            val tvNo = findViewById<TextView>(R.id.tv_no)
            val tvYes = findViewById<TextView>(R.id.tv_yes)
            tvYes.setOnClickListener {
                Log.i(javaClass.name, "tvYes")
                onDialogConfirmListener.onYes()
                dismiss()
            }
            tvNo.setOnClickListener {
                Log.i(javaClass.name, "tvNo")
                onDialogConfirmListener.onNo()
                cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface OnDialogConfirmListener {
        fun onYes()
        fun onNo()
    }
}
