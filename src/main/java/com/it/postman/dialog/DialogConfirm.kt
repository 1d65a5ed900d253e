/*
 * Shows a two-button confirmation dialog whose layout and button labels depend on type and
 * subType, with message always placed in tvMessage. The constructor picks a layout, hides the
 * title area, and wires both buttons to onClick. The user's choice is reported through
 * OnDialogConfirmListener: tvButton1 maps to onNo and tvButton2 to onYes, each after the dialog is
 * dismissed. Any exception during setup is printed and swallowed, which leaves the dialog set up
 * only as far as it got.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.it.postman.R
import com.it.postman.roundview.RoundTextView

class DialogConfirm(
    context: Context,
    message: String,
    onDialogConfirmListener: OnDialogConfirmListener,
    type: String = "", subType: String = ""
) :
    Dialog(context), View.OnClickListener {
    private var onDialogConfirmListener: OnDialogConfirmListener? = null

    init {
        try {
            this.onDialogConfirmListener = onDialogConfirmListener
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Every layout chosen here must contain viewTitle, tvTitle, tvMessage, tvButton1 and
            // tvButton2, since the lines after this when look each one up; a missing id ends setup
            // in the catch below.
            when (type) {
                "BecomeDeliveryBoy" -> {
                    setContentView(R.layout.dialog_become_delivery_boy)
                    // Only the "courier" and "customer" subtypes relabel buttons and block
                    // cancelling. "customer" keeps the layout's own text on tvButton1, and any
                    // other subtype leaves the layout text as it is and the dialog cancelable.
                    if (subType.equals("courier")) {
                        findViewById<RoundTextView>(R.id.tvButton2).setText("Add Business")
                        findViewById<RoundTextView>(R.id.tvButton1).setText("Skip")
                        setCancelable(false)
                    } else if (subType.equals("customer")) {
                        findViewById<RoundTextView>(R.id.tvButton2).setText("Go To Profile")
                        setCancelable(false)
                    }
                }
                "AddBank" -> {
                    setContentView(R.layout.dialog_become_delivery_boy)
                    findViewById<RoundTextView>(R.id.tvButton2).setText("Add Bank")
                    findViewById<RoundTextView>(R.id.tvButton1).setText("Not Now")
                    setCancelable(false)
                }
                "Payment" -> {
                    setContentView(R.layout.dialog_choose_country)
                }
                else -> {
                    setContentView(R.layout.dialog_confirm)
                }
            }

            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The title is hidden for every type and shown again only for "Payment", which uses
            // the dialog_choose_country layout.
            findViewById<View>(R.id.viewTitle).visibility = View.GONE
            findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            if (type.equals("Payment")) {
                findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tvMessage).setText(message)
            findViewById<RoundTextView>(R.id.tvButton1).setOnClickListener(this)
            findViewById<RoundTextView>(R.id.tvButton2).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each button dismisses first and then calls back, so the listener always runs with the dialog
     * already closed.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.tvButton1 -> {
                dismiss()
                if (onDialogConfirmListener != null) {
                    onDialogConfirmListener!!.onNo()
                }
            }
            R.id.tvButton2 -> {
                dismiss()
                if (onDialogConfirmListener != null) {
                    onDialogConfirmListener!!.onYes()
                }
            }
        }
    }

    interface OnDialogConfirmListener {
        fun onYes()
        fun onNo()
    }
}
