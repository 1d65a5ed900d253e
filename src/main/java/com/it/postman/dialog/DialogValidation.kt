/*
 * Displays a title, a subtitle and one row per validation message in a dialog. The user can close
 * it with its button or the back key, but not by touching outside it. Rows follow the list order,
 * and a null list leaves the container empty.
 */
package com.it.postman.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.it.postman.R
import com.it.postman.roundview.RoundTextView

class DialogValidation(
    context: Context,
    title: String,
    subTitle: String,
    messages: ArrayList<String>?
) :
    Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_validation)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(false)
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        findViewById<RoundTextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvSubTitle).text = subTitle
        if (messages != null) {
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            val inflater =
                (context as Activity).layoutInflater
            for (i in 0 until messages.size) {
                // Passing the container as parent with attach set to false gives the row the
                // container's layout params without adding it; addView below attaches it.
                val view =
                    inflater.inflate(
                        R.layout.validation_view,
                        findViewById<LinearLayout>(R.id.llValidation),
                        false
                    )

                view.findViewById<TextView>(R.id.tvName).text = messages[i]
                findViewById<LinearLayout>(R.id.llValidation).addView(view)
            }
        }
        findViewById<RoundTextView>(R.id.tvButton).setOnClickListener {
            dismiss()
        }
    }


}
