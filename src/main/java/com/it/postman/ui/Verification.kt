/*
 * Runs a phone verification screen that checks a four-digit code against the code carried in the
 * UserDTO passed in as JSON. The "type" argument chooses between a sign-up or social-login flow
 * and a password-reset flow. Digits typed into the OtpView go into code, and the confirm button
 * either hands the user to UpdatePassword or sends upValues through UpdateDataViewModel under a
 * request type that signUp picks. Results come back through the one observer set up in
 * initUpdateData, which branches on requestType, refreshes userDTO and the screen through setData,
 * and closes the progress dialog. A 60-second CountDownTimer controls the resend link, and the
 * inner DialogPhoneNumber lets the user change the number and country code, which asks for a new
 * code.
 */
package com.it.postman.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.UserDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import com.it.postman.view.OtpView

import java.util.ArrayList
import java.util.HashMap

/**
 * Fragment that also serves as the UpdateDataView the view model reports to and as the click
 * listener for the number label, resend link and confirm button.
 */
class Verification : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {

    /**
     * Created in onCreate and scoped to this fragment, so it lives as long as the fragment and not
     * just its view.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * One parameter map reused for every request; each caller clears it before filling it, because
     * a leftover mobile_verification_code key would change which request type signUp picks.
     */
    override val upValues = HashMap<String, String>() // Values

    /**
     * Set to true only by the countdown's onFinish; until then, taps on the resend link are
     * ignored.
     */
    private var canResendCode = false
    /**
     * Latest digits from the OtpView, compared as a string with userDTO.mobileVerificationCode.
     */
    private var code = ""
    /**
     * "forgot-password" selects the password-reset path; any other value, including the empty
     * default, selects the sign-up or social-login path.
     */
    private var from = ""
    /**
     * Stays an empty UserDTO unless the arguments carry "json_data", so later reads of its fields
     * depend on what the caller serialized.
     */
    private var userDTO: UserDTO? = UserDTO()

    private var countDownTimer: CountDownTimer? = null
    private var dialogPhoneNumber: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the arguments in the shared bundle field; the same field is later overwritten with
        // new Bundles when this screen moves on to another fragment.
        bundle = arguments
        // Needed before the view exists because the OTP listener and click handlers use it to hide
        // the keyboard.
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The observer must be registered before any fetchData call, so it is set up here, before
        // the view and any clicks exist.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        initUpdateData()

        if (bundle != null) {

            // Turns the serialized user back into a UserDTO with Gson; a missing key leaves the
            // default empty instance in place.
            val data = bundle!!.getString("json_data")
            if (data != null) {
                val gson = Gson()
                val type = object : TypeToken<UserDTO>() {}.type
                userDTO = gson.fromJson(data, type)
            }

            if(bundle!!.containsKey("type")) {
                // The !! means a "type" key stored with a null value throws here, inside onCreate.
                from = bundle!!.getString("type")!!
            }

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the layout only; listeners and data are attached in onViewCreated once view is
        // non-null.
        return inflater.inflate(R.layout.verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These singletons must be set before initView, because setData and the click paths use
        // them through !!.
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        initHeader()
        initView()
        // setData, called from initView, also starts the timer; startTimer cancels any running
        // countdown first, so only one timer remains.
        startTimer()
    }

    private fun initHeader() {
        // Skips hiding the header when the fragment is not attached; the cast assumes the host is
        // StartActivity.
        if (activity == null) {
            return
        }
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            // A default progress dialog; checkPreUpdateData replaces it with a new one for each
            // request.
            dialogProgress = DialogProgress(activity!!)

            (view!!.findViewById<View>(R.id.otpView) as OtpView).setPinViewEventListener(listener)

            (view!!.findViewById<View>(R.id.tvResend) as TextView).setOnClickListener(this)

            (view!!.findViewById<View>(R.id.cvButton) as CardView).setOnClickListener(this)
            (view!!.findViewById<View>(R.id.cvButton) as CardView).isEnabled = false

            (view!!.findViewById<View>(R.id.tvMobileNumber) as TextView).setOnClickListener(this)

            (view!!.findViewById<View>(R.id.otpView) as OtpView).requestFocus()

            // Fills the labels only after every listener is attached, so the screen is fully wired
            // when the timer restarts.
            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Shows the number as "+<countryCode> <mobile>" (for example "+44 7700900123"), puts the
     * expected code in tvOTP and restarts the countdown; it is called again after each successful
     * code request.
     */
    internal fun setData() {
        try {
            if (userDTO != null) {
                (view!!.findViewById<View>(R.id.tvMobileNumber) as TextView).text = "+" + userDTO!!.countryCode + " " + userDTO!!.mobile
                (view!!.findViewById<View>(R.id.tvOTP) as TextView).text = userDTO!!.mobileVerificationCode
                // Restarting here means every new code also resets the 60-second resend wait.
                startTimer()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs each time the OtpView reports entered digits. The button is enabled only for exactly
     * four digits, and a matching code submits at once through performClick.
     */
    private val listener = object : OtpView.PinViewEventListener{
        override fun onDataEntered(pinview: OtpView, fromUser: Boolean) {
            try {
                code = pinview.value
                // Hides the keyboard on every report, not just when the entry is complete.
                mgr!!.hideSoftInputFromWindow(pinview.windowToken, 0)

                // For example, "123" disables the button, while "1234" enables it and is then
                // compared with the expected code.
                if (code.length == 4) {
                    (view!!.findViewById<View>(R.id.cvButton) as CardView).isEnabled = true
                    // A wrong full code leaves the button enabled but shows an error and skips the
                    // automatic submit.
                    if (code != userDTO!!.mobileVerificationCode) {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.enter_wrong_code))
                        return
                    }
                    (view!!.findViewById<CardView>(R.id.cvButton)).performClick()
                } else {
                    (view!!.findViewById<View>(R.id.cvButton) as CardView).isEnabled = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Tells the sources apart by comparing view references, so each branch works only while the
     * view is the same instance that was inflated.
     */
    override fun onClick(v: View) {
        try {
            // Tapping the number opens the change-number dialog after the keyboard is hidden.
            if (v === view!!.findViewById<View>(R.id.tvMobileNumber)) {
                mgr!!.hideSoftInputFromWindow(view!!.findViewById<OtpView>(R.id.otpView).windowToken, 0)
                dialogPhoneNumber = DialogPhoneNumber(activity!!)
                dialogPhoneNumber!!.show()
            } else if (v === view!!.findViewById<View>(R.id.cvButton)) {
                // Checks the code again, because the button can also be tapped after a wrong
                // four-digit entry.
                if (code == userDTO!!.mobileVerificationCode) {

                    if(from=="forgot-password") {
                        // Removes the button listener so repeated taps cannot start a second
                        // navigation; the timer is stopped so it no longer updates the view.
                        v.setOnClickListener(null)
                        countDownTimer!!.cancel()

                        bundle = Bundle()
                        // Passes the current user, including the verified code, to UpdatePassword
                        // as JSON under the same key this screen reads.
                        bundle!!.putString("json_data", Gson().toJson(userDTO))
                        fragment = UpdatePassword()
                        // Makes this fragment the target with request code 9090; any
                        // onActivityResult sent to it reruns initHeader and initView here.
                        fragment!!.setTargetFragment(this, 9090)
                        fragment!!.arguments = bundle
                        replaceFragmentWithoutBack(R.id.container, this.fragment!!, "UpdatePassword")

                    } else {
                        // Removes the listener to block double submits; the observer puts it back
                        // when a request fails or a resend succeeds.
                        v.setOnClickListener(null)
                        upValues.clear()
                        // Having this key in upValues makes signUp send "registration" instead of
                        // "registration-temp", and it tells the observer that a "login-social"
                        // result is the final login.
                        upValues["mobile_verification_code"] = code
                        signUp()
                    }

                } else {
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.enter_wrong_code))
                }
            } else if (v === view!!.findViewById<View>(R.id.tvResend)) {
                // Ignored until the countdown has finished.
                if (!canResendCode) {
                    return
                }
                v.setOnClickListener(null)

                mgr!!.hideSoftInputFromWindow(view!!.findViewById<OtpView>(R.id.otpView).windowToken, 0)

                if(from=="forgot-password") {
                    upValues.clear()
                    upValues["mobile_number"] = userDTO!!.mobile
                    // The request is sent before the progress dialog is shown; the observer's
                    // onPostUpdateData closes that dialog when the result arrives.
                    updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "forgot-password")
                    checkPreUpdateData("forgot-password")
                } else {
                    // Without a verification code, signUp asks for a new code through
                    // "registration-temp", or through "login-social" when the user has a social
                    // key.
                    upValues.clear()
                    signUp()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Registers the single observer for every request this screen makes. The fragment itself is
     * the lifecycle owner, so results come in while it is at least started, even between view
     * rebuilds.
     */
    override fun initUpdateData() {
        try {
            updateDataViewModel!!.successData.observe(this, Observer {
                if (it!!.isSuccess) {

                    // Any successful result ends the current countdown; branches that set a new
                    // code restart it through setData.
                    countDownTimer!!.cancel()

                    // A new code was issued for a normal sign-up: close the number dialog and take
                    // the new code and number, so the next entry is checked against them.
                    if (it.requestType == "registration-temp") {

                        if (dialogPhoneNumber != null) {
                            if (dialogPhoneNumber!!.isShowing) {
                                dialogPhoneNumber!!.dismiss()
                            }
                        }

                        val tempUser = it.result.data as UserDTO
                        userDTO!!.mobileVerificationCode = tempUser.mobileVerificationCode
                        userDTO!!.mobile = tempUser.mobile
                        setData()

                    } else if(it.requestType=="login-social") {

                        // The key tells the final social login apart from a code request; only the
                        // final login stores the session.
                        if (upValues.containsKey("mobile_verification_code")) {

                            if (dialogPhoneNumber != null) {
                                if (dialogPhoneNumber!!.isShowing) {
                                    dialogPhoneNumber!!.dismiss()
                                }
                            }

                            val user = it.result.data as UserDTO
                            // Saves the returned user and the login credentials from the local
                            // userDTO before asking whether to add a business.
                            appSession!!.setUser(user)
                            appSession!!.setLoginId(userDTO!!.email)
                            appSession!!.setPassword(userDTO!!.password)

                            // Yes replaces this screen with AddBusiness; No opens MainActivity
                            // with a cleared task stack and finishes this activity.
                            DialogConfirm(activity!!, resources.getString(R.string.add_business_message), object :
                                DialogConfirm.OnDialogConfirmListener {
                                override fun onYes() {
                                    view!!.findViewById<CardView>(R.id.cvButton).setOnClickListener(null)
                                    bundle = Bundle()
                                    fragment = AddBusiness()
                                    replaceFragmentWithoutBack(R.id.container, this@Verification.fragment!!, "AddBusiness")
                                }

                                override fun onNo() {
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    startActivity(intent)
                                    activity!!.finish()
                                }
                            }, "BecomeDeliveryBoy", "courier").show()

                        } else {

                            if (dialogPhoneNumber != null) {
                                if (dialogPhoneNumber!!.isShowing) {
                                    dialogPhoneNumber!!.dismiss()
                                }
                            }

                            // Same refresh as the "registration-temp" branch, but it also
                            // reattaches the listeners that onClick removed.
                            val tempUser = it.result.data as UserDTO
                            userDTO!!.mobileVerificationCode = tempUser.mobileVerificationCode
                            userDTO!!.mobile = tempUser.mobile
                            setData()

                            (view!!.findViewById<View>(R.id.tvResend) as TextView).setOnClickListener(this)
                            (view!!.findViewById<View>(R.id.cvButton) as CardView).setOnClickListener(this)

                        }

                    } else if (it.requestType == "registration") {

                        // Final sign-up succeeded: store the session and offer the same
                        // add-business choice as the social login.
                        val user = it.result.data as UserDTO
                        appSession!!.setUser(user)
                        appSession!!.setLoginId(userDTO!!.email)
                        appSession!!.setPassword(userDTO!!.password)

                        DialogConfirm(activity!!, resources.getString(R.string.add_business_message), object :
                            DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                view!!.findViewById<CardView>(R.id.cvButton).setOnClickListener(null)
                                bundle = Bundle()
                                fragment = AddBusiness()
                                replaceFragmentWithoutBack(R.id.container, this@Verification.fragment!!, "AddBusiness")
                            }

                            override fun onNo() {
                                val intent = Intent(activity, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                startActivity(intent)
                                activity!!.finish()
                            }
                        }, "BecomeDeliveryBoy", "courier").show()

                    } else if(it.requestType=="forgot-password") {

                        if (dialogPhoneNumber != null) {
                            if (dialogPhoneNumber!!.isShowing) {
                                dialogPhoneNumber!!.dismiss()
                            }
                        }

                        // Only the code is replaced here; the number was already written into
                        // userDTO by DialogPhoneNumber before the request.
                        val tempUser = it.result.data as UserDTO
                        userDTO!!.mobileVerificationCode = tempUser.mobileVerificationCode
                        setData()

                        (view!!.findViewById<View>(R.id.tvResend) as TextView).setOnClickListener(this)
                        (view!!.findViewById<View>(R.id.cvButton) as CardView).setOnClickListener(this)

                    }

                } else {

                    (view!!.findViewById<View>(R.id.tvResend) as TextView).setOnClickListener(this)
                    (view!!.findViewById<View>(R.id.cvButton) as CardView).setOnClickListener(this)

                    // Chooses the message by errorType: -1 and 400 show the server's own message,
                    // the known BaseInterface codes show fixed strings, and any other type shows
                    // no dialog.
                    when (it.errorType) {
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                        400 -> if (it.result.message.contains("Reset Password"))
                            dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                        else
                            dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        // A missing base URL starts BaseUrlTask to fetch it, so a later retry can
                        // reach the server, and shows a server error.
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        BaseInterface.SERVER_ERROR ->
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }

                // Runs for both success and failure, so the progress dialog opened before the
                // request is always closed.
                onPostUpdateData(it.requestType)
            })

        } catch (e: Exception) {
            try {
                e.printStackTrace()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        }

    }

    /**
     * The request type is not used; this method replaces any showing progress dialog with a new
     * one so that only one is on screen.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Starts a 60-second countdown that ticks each second, shows the remaining time on the resend
     * link, and then turns the link into an underlined call to action.
     */
    private fun startTimer() {

        try {

            // Cancels a running countdown first, so repeated calls from onViewCreated and setData
            // never leave two timers writing to the same label.
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }

            (view!!.findViewById<View>(R.id.tvResend) as TextView).setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.text_color
                )
            )
            // Constructor values are the total time and the tick interval in milliseconds.
            countDownTimer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division drops the fraction: 59400 ms left shows 59, and the last
                    // tick before finishing shows 0 or 1.
                    val seconds = millisUntilFinished / 1000
                    if (view!!.findViewById<View>(R.id.tvResend) != null)
                        (view!!.findViewById<View>(R.id.tvResend) as TextView).text =
                            String.format(resources.getString(R.string.resend_code_in), seconds)
                }

                override fun onFinish() {
                    // The timer can fire after the fragment is detached, so it stops before
                    // touching resources.
                    if (activity == null) {
                        return
                    }
                    canResendCode = true
                    countDownTimer!!.cancel()
                    val content = SpannableString(resources.getString(R.string.resend_code))
                    // Underlines the whole resend text, from index 0 to its length.
                    content.setSpan(UnderlineSpan(), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    view!!.findViewById<TextView>(R.id.tvResend)!!.text = content
                }
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    override fun onDestroyView() {
        // Stops the countdown before the view goes away, so no later tick uses view!! on a
        // destroyed view.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    override fun onDestroy() {
        try {
            // When another fragment made this one its target with a non-zero request code, this
            // tells it RESULT_OK with an empty Intent as this fragment is destroyed.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any result delivered here, such as one for request code 9090, rebuilds the header and view
     * wiring without checking the code or the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }

    /**
     * Adds every user field to upValues and sends one of three requests. The caller must clear
     * upValues first and add mobile_verification_code only when submitting a code.
     */
    private fun signUp() {
        try {

                upValues["email"] = userDTO!!.email
                upValues["password"] = userDTO!!.password
                upValues["device_key"] = userDTO!!.deviceKey
                upValues["device_type"] = "android"
                upValues["profile_image"] = userDTO!!.image
                upValues["first_name"] = userDTO!!.firstName
                upValues["last_name"] = userDTO!!.lastName
                upValues["notification_key"] = userDTO!!.notificationKey
                upValues["social_key"] = userDTO!!.socialKey
                upValues["social_type"] = userDTO!!.socialType
                upValues["mobile_number"] = userDTO!!.mobile
                upValues["app_version"] = userDTO!!.appVersion
                upValues["country_code"] = userDTO!!.countryCode
                upValues["device_info"] = userDTO!!.deviceInfo

                // An empty social key means a normal sign-up. For example, with a code present the
                // request is "registration", and without one it is "registration-temp". Any
                // non-empty social key always sends "login-social".
                if (userDTO!!.socialKey.isEmpty()) {
                    if (upValues.containsKey("mobile_verification_code")) {
                        checkPreUpdateData("registration")
                        updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "registration")
                    } else {
                        checkPreUpdateData("registration-temp")
                        updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "registration-temp")
                    }
                } else {
                    checkPreUpdateData("login-social")
                    updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "login-social")
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Inner dialog that edits the phone number and country code; it reads and writes the outer
     * userDTO, from and upValues and triggers the same requests as the resend link.
     */
    inner class DialogPhoneNumber(context: Context) : Dialog(context), View.OnClickListener {
        private var etMobileNo: EditText? = null
        private var tvTitle: TextView? = null
        private var mobileNo = ""
        var countryCode = ""
        var tvCountryCode: TextView? = null
        var ivFlag: ImageView? = null
        /**
         * The dialog's own keyboard manager, separate from the fragment's mgr.
         */
        private var mgr: InputMethodManager? = null

        init {
            try {
                this.requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_mobile_no)
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                this.setCanceledOnTouchOutside(true)
                // Makes the dialog as wide as the screen and as tall as its content.
                window!!.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                // Keeps the keyboard hidden when the dialog opens and resizes the window when the
                // keyboard appears.
                window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

                mgr = this@Verification.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The etEmail layout field holds the mobile number in this dialog.
                etMobileNo = findViewById<View>(R.id.etEmail) as EditText
                tvTitle = findViewById<View>(R.id.tvTitle) as TextView
                tvTitle!!.text = context.resources.getString(R.string.change_mobile_number)
                etMobileNo!!.setText(userDTO!!.mobile)
                // Puts the cursor after the prefilled number.
                etMobileNo!!.setSelection(etMobileNo!!.length())

                findViewById<View>(R.id.ivCancel).setOnClickListener(this)
                findViewById<View>(R.id.ivCheck).setOnClickListener(this)

                tvCountryCode = findViewById<View>(R.id.tvCountryCode) as TextView
                ivFlag = findViewById<View>(R.id.ivFlag) as ImageView
                findViewById<View>(R.id.rvCountryCode).setOnClickListener(this)

                // Prefills the country from the user's stored code; if no match is found,
                // countryCode stays empty and the label keeps its layout default.
                val country = utilities!!.getCountrySelected(userDTO!!.countryCode)
                if (country != null) {
                    countryCode = country.phoneCode
                    // Keeps only the digits, so "+44" becomes "44"; the label adds one "+" back
                    // for display.
                    countryCode = countryCode.replace("[^0-9]".toRegex(), "")
                    tvCountryCode!!.text = "+$countryCode"
                    ivFlag!!.setImageResource(country.flag)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onClick(v: View) {
            try {
                when (v.id) {
                    R.id.ivCheck -> {
                        val str = etMobileNo!!.text.toString()
                        var start = 0
                        var end = str.length - 1
                        var leadingEdge = true

                        // Trim whitespace from both ends of the entered number
                        while (start <= end) {
                            val c = if (leadingEdge) str[start] else str[end]
                            // Any character at or below U+0020, including tabs and line breaks,
                            // counts as blank.
                            val blank = c.toInt() <= ' '.toInt()
                            if (leadingEdge) {
                                if (!blank) {
                                    leadingEdge = false
                                } else {
                                    start++
                                }
                            } else {
                                if (!blank) {
                                    break
                                }
                                end--
                            }
                        }

                        // For example, " 98765432\n" gives start 1 and end 8, so mobileNo is
                        // "98765432"; an all-blank entry ends with start past end and gives an
                        // empty string.
                        mobileNo = str.subSequence(start, end + 1).toString()

                        if (!isValid()) {
                            return
                        }
                        mgr!!.hideSoftInputFromWindow(etMobileNo!!.windowToken, 0)
                        // The new number and country go into userDTO before the request, so
                        // setData can show them after a successful result.
                        userDTO!!.mobile = mobileNo
                        userDTO!!.countryCode = countryCode

                        if(from=="forgot-password") {
                            upValues.clear()
                            upValues["mobile_number"] = userDTO!!.mobile
                            // Removes any "+" in case the stored code has one; codes picked in
                            // this dialog already hold only digits.
                            upValues["country_code"] = userDTO!!.countryCode.replace("+", "")
                            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "forgot-password")
                            checkPreUpdateData("forgot-password")
                        } else {
                            upValues.clear()
                            // With upValues cleared, signUp asks for a fresh code for the new
                            // number; on success the observer closes this dialog.
                            signUp()
                        }

                    }
                    R.id.ivCancel -> this.dismiss()
                    R.id.rvCountryCode -> {
                        val countryList = utilities!!.getCountryList()
                        // The country picker opens only when at least one country is available.
                        if (!countryList.isEmpty()) {
                            val countrySearch = CountrySearch(context, countryList)
                            countrySearch.setOnCompleteListener(onCompleteListener)
                            countrySearch.show()
                        }
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Applies the picked country the same way the constructor does: digits only in
         * countryCode, a "+" added for display, and the flag image updated.
         */
        private val onCompleteListener = object : CountrySearch.OnCompleteListener {
            override fun onComplete(countryDTO: CountryDTO) {
                countryCode = countryDTO.phoneCode
                countryCode = countryCode.replace("[^0-9]".toRegex(), "")
                tvCountryCode!!.text = "+$countryCode"
                ivFlag!!.setImageResource(countryDTO.flag)
            }
        }

        /**
         * Rejects an empty number or one shorter than eight characters: "1234567" fails and
         * "12345678" passes. Failures are listed in a validation dialog shown on the fragment's
         * activity.
         */
        private fun isValid(): Boolean {
            val validationValue = ArrayList<String>()
            var valid = true
            if (TextUtils.isEmpty(mobileNo)) {
                validationValue.add(resources.getString(R.string.mobile_number))
                valid = false
            } else if (mobileNo.length < 8) {
                validationValue.add(resources.getString(R.string.mobile_number_invalid))
                valid = false
            }
            if (!valid) {
                dialogValidation(activity!!, resources.getString(R.string.validation_title),
                        resources.getString(R.string.validation_sub_title), validationValue)
            }
            return valid
        }


    }


}
