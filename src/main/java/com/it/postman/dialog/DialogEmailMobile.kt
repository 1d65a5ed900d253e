/*
 * Shows a dialog that collects a mobile number, a country dialling code and, unless isOnlyMobile
 * is set, an email address, and hands them to an EmailDialogListener. The init block builds the
 * window, pre-fills the email field and sets the default country from Utilities. Tapping the
 * country row opens CountrySearch, whose completion callback rewrites countryCode and the flag.
 * Tapping submit validates the fields and, only when every check passes, calls onClickOk and
 * dismisses. countryCode is the state shared by setup, the picker callback and submit.
 */
package com.it.postman.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import com.it.postman.R
import com.it.postman.dto.CountryDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.dialog_mobile_email.*

class DialogEmailMobile(
    context: Context,
    val listener: EmailDialogListener,
    text: String = "",
    hint: String = "",
    email: String = "",
    userCountryCode: String = "",
    private val isOnlyMobile: Boolean = false
) : Dialog(context), View.OnClickListener {

    private var mgr: InputMethodManager? = null
    // Holds only the digits of the chosen dialling code, so "+91" becomes "91". It stays empty
    // when no default country is found and none is picked, and it is passed to onClickOk in that
    // form.
    private var countryCode: String = ""

    init {
        // Any exception during setup is printed and swallowed, so the dialog can still be shown
        // with some views left unset.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_mobile_email)
            window!!.setWindowAnimations(R.style.DialogTheme_Zoom_in_out)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Keeps the keyboard hidden when the dialog opens and resizes the window when the
            // keyboard appears.
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            findViewById<RoundTextView>(R.id.rtvSubmit).setOnClickListener(this)

            if (text.isNotEmpty()) etEmail.setText(text)

            if (hint.isNotEmpty()) {
                etEmail.hint = hint
            }

            // Runs after the text check, so when both text and email are non-empty the email value
            // wins.
            if (email.isNotEmpty()) {
                etEmail.setText(email)
            }

            // In mobile-only mode the email field is hidden but still exists, and its text is
            // still sent to the listener.
            if (isOnlyMobile) {
                etEmail.visibility = View.GONE
            } else {
                etEmail.visibility = View.VISIBLE
            }

            findViewById<LinearLayout>(R.id.llCountryCode).setOnClickListener(this)

            val countrySelected = Utilities.getInstance(context).getCountrySelected(userCountryCode)
            if (countrySelected != null) {
                countryCode = countrySelected.phoneCode
                // Strips every non-digit so the label can add exactly one plus sign; for example
                // "+1-684" becomes "1684".
                countryCode = countryCode.replace("[^0-9]".toRegex(), "")
                tvCountryCode.text = "+$countryCode"
                ivFlag.setImageResource(countrySelected.flag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Declared after init, so it is initialised only once the init block finishes. It is
    // referenced only from onClick, which runs after construction, and it applies the same digit
    // cleanup as the default country.
    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            countryCode = countryDTO.phoneCode
            countryCode = countryCode.replace("[^0-9]".toRegex(), "")
            tvCountryCode.text = "+$countryCode"
            ivFlag.setImageResource(countryDTO.flag)
        }
    }

    interface EmailDialogListener {
        fun onClickOk(
            email: String,
            mobileNo: String,
            countryCode: String
        )
    }

    override fun onClick(view: View) {
        try {
            if (view == llCountryCode) {
                val list = Utilities.getInstance(context).countryList
                // If the country list is empty, no picker opens and the current code stays as it
                // is.
                if (!list.isEmpty()) {
                    val search = CountrySearch(context, list)
                    search.setOnCompleteListener(onCompleteListener)
                    search.show()
                }
            } else if (view == rtvSubmit) {
                val emailStr = etEmail.text.toString()
                val emailStrTrim = emailStr.trim()

                val mobileNoStr = etMobileNo.text.toString()
                val mobileTrim = mobileNoStr.trim()

                // Records the result of every check instead of returning early, so both fields can
                // show their errors at once.
                var isSave = true

                // A trimmed number of 7 characters such as "1234567" fails, while 8 or more passes
                // whatever the characters are.
                if (TextUtils.isEmpty(mobileTrim)) {
                    etMobileNo.error = context.resources.getString(R.string.mobile_number_invalid)
                    isSave = false
                } else if (mobileTrim.length < 8) {
                    etMobileNo.error = context.resources.getString(R.string.mobile_number_invalid)
                    isSave = false
                }

                // The email is checked only when its field is shown; in mobile-only mode its
                // content plays no part in validation.
                if (!isOnlyMobile) {
                    if (TextUtils.isEmpty(emailStrTrim)) {
                        etEmail.error = context.resources.getString(R.string.email_invalid)
                        isSave = false
                    } else {
                        if (!Utilities.getInstance(context).checkEmail(emailStrTrim)) {
                            etEmail.error = context.resources.getString(R.string.email_invalid)
                            isSave = false
                        }
                    }
                }

                if (isSave) {
                    // Passes the raw field text, not the trimmed copies used by the checks,
                    // together with the digit-only country code.
                    listener.onClickOk(etEmail.text.toString(), etMobileNo.text.toString(), countryCode)
                    dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
