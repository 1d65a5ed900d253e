/*
 * Shows an informational dialog with an optional title, a scrolling message and one button that
 * dismisses it. When the message equals the user_info_missing string, the button also clears the
 * stored user and restarts StartActivity on a fresh task, finishing the hosting activity. After
 * construction, setClickableLink can turn part of the message into a tappable link.
 */
package com.it.postman.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.content.ContextCompat
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.util.AppSession
import com.it.postman.util.ClickableSpanApp
import com.it.postman.util.OnClickListenerApp
import kotlinx.android.synthetic.main.dialog_ok.*

class DialogOK(context: Context, title: String, message: String) : Dialog(context) {

    init {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_ok)
            setCanceledOnTouchOutside(false)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setCanceledOnTouchOutside(false)

            if (TextUtils.isEmpty(title)) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
            }
            tvMessage.text = message
            tvMessage.movementMethod = ScrollingMovementMethod()

            tvButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                    // Compares the message text exactly with the resource string, so only a
                    // message equal to that string takes the logout path.
                    if (message == context.resources.getString(R.string.user_info_missing)) {
                        AppSession.getInstance(context).user = null
                        // CLEAR_TOP plus CLEAR_TASK start StartActivity on an emptied task with
                        // isLogout set to true. The cast below requires the context to be an
                        // Activity.
                        context.startActivity(
                            Intent(context, StartActivity::class.java)
                                .putExtra("isLogout", true)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        (context as Activity).finish()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Must be called after construction because it searches the message text set in init. It
    // replaces the scrolling method with link handling so the span receives taps.
    fun setClickableLink(string: String, onClickCallback: OnClickListenerApp.OnClickCallback) {
        try {
            tvMessage.movementMethod = LinkMovementMethod.getInstance()
            // A case-insensitive search finds the first match; for the message "Tap HERE to retry"
            // and the string "here", start is 4 and end is 8.
            val startIndexOfLink: Int = tvMessage.text.toString().toLowerCase().indexOf(string.toLowerCase())
            val endIndexOfLink: Int = startIndexOfLink + string.length
            (tvMessage.text as Spannable).setSpan(object : ClickableSpanApp(ContextCompat.getColor(context, R.color.text_color), true) {
                override fun onClick(widget: View) {
                    // Always passes -1 as the second argument to the callback.
                    onClickCallback.onClicked(widget, -1)
                }
            }, startIndexOfLink, endIndexOfLink, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
