/*
 * Collects a profile username in a dialog and shows a live preview of the full link, built from a
 * prefix chosen by type. For "facebook" or "linked_in" the preview label starts as the bare
 * prefix. For any other type the preview label and its constant label are hidden. A text watcher
 * then rebuilds the preview as prefix plus input on every edit. Submitting requires non-blank
 * input. It passes the username text, not the previewed link, to LinkDialogListener.onClickOk and
 * then dismisses the dialog.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.it.postman.R
import com.it.postman.roundview.RoundEditText
import com.it.postman.roundview.RoundTextView

class DialogSocialLinks(
    context: Context,
    val listener: LinkDialogListener,
    title: String = "",
    type: String = "",
    link: String = ""
) : Dialog(context), View.OnClickListener {

    private var countryCode = ""
    private var mgr: InputMethodManager? = null

    init {
        try {

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_social_links)
            window!!.setWindowAnimations(R.style.DialogTheme_Zoom_in_out)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
            // Keeps the keyboard hidden when the dialog opens and resizes the window once it
            // appears, so the field stays visible.
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            findViewById<RoundTextView>(R.id.rtvSubmit).setOnClickListener(this)
            if (title.isNotEmpty()) {
                findViewById<TextView>(R.id.tvTitle).text = title
            }
            // The value of this when becomes the label text: the matching prefix for a known type,
            // otherwise an empty string after both link labels have been hidden.
            findViewById<TextView>(R.id.tvLink).text = when (type) {
                "facebook" -> {
                    link.replace("https://www.facebook.com/", "", false)
                    "https://www.facebook.com/"
                }
                "linked_in" -> {
                    link.replace("https://www.linkedin.com/in/", "", false)
                    "https://www.linkedin.com/in/"
                }
                else -> {
                    findViewById<TextView>(R.id.tvLink).visibility = View.GONE
                    findViewById<TextView>(R.id.tvLinkConstant).visibility = View.GONE
                    ""
                }
            }

            findViewById<RoundEditText>(R.id.etUsername)
                .addTextChangedListener(object :
                    TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Clearing and then appending the prefix and the input rebuilds the
                        // preview from scratch on each change. For example, typing "jo" with type
                        // "linked_in" shows the LinkedIn prefix followed by jo.
                        findViewById<TextView>(R.id.tvLink).text = ""
                        findViewById<TextView>(R.id.tvLink).append(when (type) {
                            "facebook" -> "https://www.facebook.com/"
                            "linked_in" -> "https://www.linkedin.com/in/"
                            else -> ""
                        })

                        findViewById<TextView>(R.id.tvLink).append(s.toString())

                    }

                    override fun afterTextChanged(s: Editable?) {}
                })

            // Setting the text after the watcher is attached fires the watcher once, so the
            // preview starts as the prefix plus the given link.
            if (link.isNotEmpty()) {
                findViewById<RoundEditText>(R.id.etUsername).setText(link)
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface LinkDialogListener {
        fun onClickOk(link: String)
    }

    override fun onClick(view: View) {
        try {
            // Views are matched by identity against the submit button, the only view this class
            // registers itself on.
            when (view) {
                findViewById<RoundTextView>(R.id.rtvSubmit) -> {
                    var validated = true
                    // Whitespace-only input counts as empty, so it shows the required error on the
                    // field instead of submitting.
                    if (TextUtils.isEmpty(findViewById<RoundEditText>(R.id.etUsername).text.toString()
                            .trim())
                    ) {
                        validated = false
                        findViewById<RoundEditText>(R.id.etUsername).error =
                            context.resources.getString(R.string.required)
                    }
                    if (validated) {
                        // The untrimmed text is passed on, so leading or trailing spaces reach the
                        // listener.
                        listener.onClickOk(findViewById<RoundEditText>(R.id.etUsername).text.toString())
                        dismiss()
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



}
