/*
 * Verifies a phone number by SMS code through Firebase phone authentication, then either opens a
 * password-update screen or sends registration or social-login data to the backend. onCreate
 * builds the Firebase callbacks and reads a UserDTO from the "json_data" argument. onViewCreated
 * wires the views and starts a 60-second resend countdown. setData shows the number and, after a
 * short delay, asks Firebase to send a code; onCodeSent stores the verification id. Entering six
 * digits auto-clicks the verify button, and the sign-in result flows through updateUI into signUp,
 * whose LiveData result drives the observer in initUpdateData. The progress dialog, the click
 * listeners and the upValues map are shared across these steps.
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
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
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

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.data.retrofit.model.LiveDataResult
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
import java.util.concurrent.TimeUnit

class VerificationFB : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {

    /**
     * Runs on every OTP entry: it stores the value and hides the keyboard. Reaching exactly six
     * characters enables the verify button and clicks it, so a complete code starts sign-in at
     * once. Any shorter value disables the button again.
     */
    private val listener: OtpView.PinViewEventListener = object : OtpView.PinViewEventListener {
        override fun onDataEntered(pinView: OtpView, fromUser: Boolean) {
            try {
                // code is read later by onClick for the credential and by updateUI for the
                // mobile_verification_code request field.
                code = pinView.value
                mgr!!.hideSoftInputFromWindow(pinView.windowToken, 0)
                if (code.length == 6) {
                    requireView().findViewById<CardView>(R.id.cvButton).isEnabled = true
                    requireView().findViewById<CardView>(R.id.cvButton).performClick()
                } else {
                    requireView().findViewById<CardView>(R.id.cvButton).isEnabled = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters for signUp. Whether it holds "mobile_verification_code" decides which
     * backend request is made and which login-social branch the observer takes.
     */
    override val upValues = HashMap<String, String>()
    /**
     * Kept so the result observer can dismiss the change-number dialog once the backend answers.
     */
    var dialogPhoneNumber: Dialog? = null
    /**
     * Replaced on each startTimer call and cancelled on a successful result, on navigation to
     * UpdatePassword and in onDestroyView.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Stays false until the countdown's onFinish runs. Resend taps are ignored until then.
     */
    private var canResendCode: Boolean = false
    private var code = ""
    /**
     * Set from the "type" argument. The value "forgot-password" sends a successful verification to
     * UpdatePassword instead of signUp.
     */
    private var from = ""
    var userDTO: UserDTO? = UserDTO()
    /**
     * Empty until Firebase calls onCodeSent. The verify button builds its credential from this id
     * and the typed code.
     */
    private var storedVerificationId: String = ""
    /**
     * The token Firebase hands over in onCodeSent, which resendVerificationCode passes back for a
     * forced resend.
     */
    private var resendToken: ForceResendingToken? = null
    private lateinit var auth: FirebaseAuth
    private var verificationInProgress = false
    /**
     * Null until setupFireBaseAuth succeeds. startPhoneNumberVerification checks it before sending
     * anything.
     */
    private var callbacks: OnVerificationStateChangedCallbacks? = null

    /**
     * UI states that updateUI dispatches on. They are plain ints, so any other value falls through
     * its when without effect.
     */
    companion object {
        private const val STATE_INITIALIZED = 1
        private const val STATE_CODE_SENT = 2
        private const val STATE_VERIFY_FAILED = 3
        private const val STATE_VERIFY_SUCCESS = 4
        private const val STATE_SIGNIN_FAILED = 5
        private const val STATE_SIGNIN_SUCCESS = 6
    }

    /**
     * Firebase setup comes first, so the callbacks exist before setData can request a code.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFireBaseAuth()

        bundle = arguments
        // This input manager hides the soft keyboard on OTP entry, before the change-number dialog
        // and before a resend.
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        // The observer is registered here, before any request is sent, so that no backend result
        // is missed.
        initUpdateData()
        if (bundle != null) {
            val jsonData = bundle!!.getString("json_data")
            if (jsonData != null) {
                // An anonymous TypeToken subclass keeps the UserDTO type for Gson. Without
                // "json_data", the default empty UserDTO stays in place.
                val type = object : TypeToken<UserDTO>() {
                }.type
                userDTO = Gson().fromJson(jsonData, type)
            }
            if (bundle!!.containsKey("type")) {
                from = bundle!!.getString("type")!!
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.verification, container, false)
    }

    /**
     * appSession and utilities must be set before initView, because setData reads utilities for
     * the network check.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)

        initHeader()
        initView()
        // startTimer cancels any running timer first, so setData calling it again restarts the
        // countdown rather than adding a second one.
        startTimer()
    }

    /**
     * Hides the host's header. The cast assumes the host is StartActivity and throws
     * ClassCastException otherwise.
     */
    private fun initHeader() {
        if (activity == null)
            return
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * The verify button starts disabled and only the OTP listener enables it. Focus goes to the
     * OTP view so typing can start at once.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<OtpView>(R.id.otpView).setPinViewEventListener(listener)
            requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvButton).isEnabled = false
            requireView().findViewById<TextView>(R.id.tvMobileNumber).setOnClickListener(this)

            requireView().findViewById<OtpView>(R.id.otpView).requestFocus()

            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the number, restarts the countdown, shows the progress dialog and posts a verification
     * request. Both the dialog's save action and the backend observer call it again after changing
     * userDTO.
     */
    fun setData() {
        try {
            if (userDTO != null) {
                requireView().findViewById<TextView>(R.id.tvMobileNumber).text =
                    "+" + userDTO!!.countryCode + " " + userDTO!!.mobile

                // Collapses a doubled plus when countryCode already carries one. For example,
                // countryCode "+91" first gives "++91 9876543210", which becomes "+91 9876543210".
                requireView().findViewById<TextView>(R.id.tvMobileNumber).text =
                    requireView().findViewById<TextView>(R.id.tvMobileNumber).text.toString()
                        .replace("++", "+")
                // Displays the verification code that came back from the backend in userDTO.
                requireView().findViewById<TextView>(R.id.tvOTP).text =
                    userDTO!!.mobileVerificationCode
                startTimer()
                // Shows the progress dialog. onCodeSent or onVerificationFailed dismisses it
                // through onPostUpdateData.
                checkPreUpdateData()

                // The 350 ms delay runs the network check and Firebase request after the view
                // updates above. Without a network, a dialog is shown and no code is requested.
                Handler().postDelayed({
                    if (utilities!!.isNetworkAvailable())
                        startPhoneNumberVerification("+" + userDTO!!.countryCode + userDTO!!.mobile)
                    else
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                }, 350)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Picks the clicked view by identity, comparing it with fresh lookups of the three clickable
     * views.
     */
    override fun onClick(v: View) {
        try {
            if (v === requireView().findViewById<TextView>(R.id.tvMobileNumber)) {
                mgr!!.hideSoftInputFromWindow(requireView().findViewById<OtpView>(R.id.otpView).windowToken, 0)
                dialogPhoneNumber = DialogPhoneNumber(activity!!)
                dialogPhoneNumber!!.show()
            } else if (v === requireView().findViewById<CardView>(R.id.cvButton)) {
                // If onCodeSent has not yet run, storedVerificationId is still empty when the
                // credential is built.
                verifyPhoneNumberWithCode(storedVerificationId, code)
            } else if (v === requireView().findViewById<TextView>(R.id.tvResend)) {
                if (!canResendCode) return
                // Detaching the resend listener blocks repeated taps while a request is pending.
                // updateUI and the result observer attach it again.
                requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener(null)
                mgr!!.hideSoftInputFromWindow(requireView().findViewById<OtpView>(R.id.otpView).windowToken, 0)
                // Sends a fresh verification request without resendToken, reusing the current
                // country code and mobile.
                startPhoneNumberVerification("+" + userDTO!!.countryCode + userDTO!!.mobile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An inner class, so it can read and change the fragment's userDTO and utilities and call
     * setData and startPhoneNumberVerification.
     */
    inner class DialogPhoneNumber(context: Context) : Dialog(context), View.OnClickListener {
        private var mobileNo = ""
        private var etMobileNo: EditText? = null
        private var tvTitle: TextView? = null
        var tvCountryCode: TextView? = null
        var ivFlag: ImageView? = null
        var countryCode = ""
        /**
         * This dialog's own input manager. It shadows the fragment's mgr inside the class.
         */
        private var mgr: InputMethodManager? = null

        init {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_mobile_no)
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCanceledOnTouchOutside(true)
                window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                window!!.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
                mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                etMobileNo = findViewById(R.id.etMobileNo)
                tvTitle = findViewById(R.id.tvTitle)
                tvTitle!!.text = context.resources.getString(R.string.change_mobile_number)
                // Prefills the current mobile and puts the cursor at the end.
                etMobileNo!!.setText(userDTO!!.mobile)
                etMobileNo!!.setSelection(etMobileNo!!.length())
                findViewById<View>(R.id.ivClose).setOnClickListener(this)
                findViewById<View>(R.id.tvSave).setOnClickListener(this)
                tvCountryCode = findViewById(R.id.tvCountryCode)
                ivFlag = findViewById(R.id.ivFlag)
                findViewById<View>(R.id.ivDropDown).setOnClickListener(this)
                // Preselects the country matching the user's stored code. If no match is found,
                // countryCode stays empty and the code label keeps its layout text.
                val countrySelected =
                    utilities!!.getCountrySelected(userDTO!!.countryCode)
                if (countrySelected != null) {
                    countryCode = countrySelected.phoneCode
                    // Keeps digits only, so "+44" becomes "44". The label then adds a single plus
                    // back.
                    countryCode = countryCode.replace("[^0-9]".toRegex(), "")
                    tvCountryCode!!.text = "+$countryCode"
                    ivFlag!!.setImageResource(countrySelected.flag)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onClick(v: View) {
            try {
                when (v.id) {
                    R.id.ivDropDown -> {
                        // The country picker opens only when utilities returns at least one
                        // country.
                        val countryList = utilities!!.getCountryList()
                        if (countryList.isNotEmpty()) {
                            val dialog = CountrySearch(context, countryList)
                            dialog.setOnCompleteListener(onCompleteListener)
                            dialog.show()
                        }
                    }
                    R.id.ivClose -> dismiss()
                    R.id.tvSave -> {
                        // Trimming drops leading and trailing characters up to the space
                        // character, which covers whitespace and control characters.
                        mobileNo = etMobileNo!!.text.toString().trim { it <= ' ' }
                        if (!isValid()) return
                        mgr!!.hideSoftInputFromWindow(etMobileNo!!.windowToken, 0)
                        // The new number is written into the shared userDTO before setData, so the
                        // display and the request use it.
                        userDTO!!.mobile = mobileNo
                        userDTO!!.countryCode = countryCode
                        // Each setData call also posts its own delayed verification request, in
                        // addition to the direct call that follows.
                        setData()
                        startPhoneNumberVerification("+" + userDTO!!.countryCode + userDTO!!.mobile)
                        setData()
                        dismiss()
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Returns true for any non-empty number of eight or more characters. For example,
         * "1234567" (7) fails and "12345678" passes. At most one error is collected, and it is
         * shown in a validation dialog.
         */
        private fun isValid(): Boolean {
            val errorList = ArrayList<String>()
            if (TextUtils.isEmpty(mobileNo))
                errorList.add(resources.getString(R.string.mobile_number))
            else if (mobileNo.length < 8)
                errorList.add(resources.getString(R.string.mobile_number_invalid))
            else return true
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title),
                errorList
            )
            return false
        }

        /**
         * This property is initialized after the init block has run. That is enough because only
         * onClick, which runs later, reads it.
         */
        private val onCompleteListener = object : CountrySearch.OnCompleteListener {
            override fun onComplete(country: CountryDTO) {
                // Applies the chosen country the same way init does, keeping only digits.
                countryCode = country.phoneCode
                countryCode = countryCode.replace("[^0-9]".toRegex(), "")
                tvCountryCode!!.text = "+$countryCode"
                ivFlag!!.setImageResource(country.flag)
            }
        }
    }

    /**
     * Handles each backend result. It branches on requestType for success and on errorType for
     * failure, and always ends by dismissing the progress dialog.
     */
    override fun initUpdateData() {
        try {
            // The lambda's "this" is the fragment, so the setOnClickListener(this) calls below
            // re-attach the fragment's onClick.
            updateDataViewModel!!.successData.observe(this,
                Observer { result: LiveDataResult ->
                    if (result.isSuccess) {
                        // Any successful result stops the resend countdown.
                        countDownTimer!!.cancel()
                        // A temporary registration returns a fresh mobile code and number, which
                        // are copied into userDTO and shown again by setData.
                        if (result.requestType == "registration-temp") {
                            if (dialogPhoneNumber != null && dialogPhoneNumber!!.isShowing) {
                                dialogPhoneNumber!!.dismiss()
                            }
                            val user = result.result.data as UserDTO
                            userDTO!!.mobileVerificationCode = user!!.mobileVerificationCode
                            userDTO!!.mobile = user!!.mobile
                            setData()
                        } else if (result.requestType == "login-social") {
                            // A social login that carried a verification code is final: the user
                            // and credentials are saved to the session, and the user chooses the
                            // next screen.
                            if (upValues.containsKey("mobile_verification_code")) {
                                if (dialogPhoneNumber != null && dialogPhoneNumber!!.isShowing)
                                    dialogPhoneNumber!!.dismiss()
                                val user = result.result.data as UserDTO
                                appSession!!.setUser(user)
                                appSession!!.loginId = userDTO!!.email
                                appSession!!.setPassword(userDTO!!.password)
                                // Yes opens AddBusiness without a back entry. No starts
                                // MainActivity with flags that bring an existing instance forward
                                // and clear the activities above it, then finishes this activity.
                                DialogConfirm(activity!!,
                                    resources.getString(R.string.add_business_message),
                                    object : DialogConfirm.OnDialogConfirmListener {
                                        override fun onYes() {
                                            // Detaching the verify button keeps a late click from
                                            // starting another sign-in during navigation.
                                            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(null)
                                            bundle = Bundle()
                                            fragment = AddBusiness()
                                            replaceFragmentWithoutBack(
                                                R.id.container,
                                                fragment!!,
                                                "AddBusiness"
                                            )
                                        }

                                        override fun onNo() {
                                            startActivity(Intent(activity, MainActivity::class.java)
                                                    .setFlags(
                                                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                                    )
                                            )
                                            activity!!.finish()
                                        }
                                    },
                                    "BecomeDeliveryBoy",
                                    "courier").show()
                            } else {
                                // A social login without a verification code is handled like a
                                // temporary registration: the returned code and mobile are copied
                                // and redisplayed.
                                if (dialogPhoneNumber != null && dialogPhoneNumber!!.isShowing)
                                    dialogPhoneNumber!!.dismiss()
                                val user = result.result.data as UserDTO
                                userDTO!!.mobileVerificationCode = user!!.mobileVerificationCode
                                userDTO!!.mobile = user!!.mobile
                                setData()
                                requireView().findViewById<TextView>(R.id.tvResend)
                                    .setOnClickListener(this)
                                requireView().findViewById<CardView>(R.id.cvButton)
                                    .setOnClickListener(this)
                            }
                        } else if (result.requestType == "registration") {
                            val user = result.result.data as UserDTO
                            appSession!!.setUser(user)
                            appSession!!.loginId = userDTO!!.email
                            appSession!!.setPassword(userDTO!!.password)

                            DialogConfirm(activity!!,
                                resources.getString(R.string.add_business_message),
                                object : DialogConfirm.OnDialogConfirmListener {
                                    override fun onYes() {
                                        requireView().findViewById<CardView>(R.id.cvButton)
                                            .setOnClickListener(null)
                                        bundle = Bundle()
                                        fragment =
                                            AddBusiness()
                                        replaceFragmentWithoutBack(
                                            R.id.container,
                                            fragment!!,
                                            "AddBusiness"
                                        )
                                    }

                                    override fun onNo() {
                                        startActivity(
                                            Intent(activity, MainActivity::class.java)
                                                .setFlags(
                                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                                )
                                        )
                                        activity!!.finish()
                                    }
                                },
                                "BecomeDeliveryBoy",
                                "courier").show()
                        }
                        // Listeners are attached again after any success, undoing the detach that
                        // the resend tap does.
                        requireView().findViewById<TextView>(R.id.tvResend)
                            .setOnClickListener(this)
                        requireView().findViewById<CardView>(R.id.cvButton)
                            .setOnClickListener(this)
                    } else {
                        requireView().findViewById<TextView>(R.id.tvResend)
                            .setOnClickListener(this)
                        requireView().findViewById<CardView>(R.id.cvButton)
                            .setOnClickListener(this)
                        // Error types not listed here attach the listeners again but show no
                        // message.
                        when (result.errorType) {
                            -1 -> {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    result.result.message
                                )
                            }
                            400 -> {
                                if (result.result.message.contains("Reset Password")) {
                                    dialogOK(
                                        activity!!,
                                        resources.getString(R.string.whoops),
                                        result.result.message
                                    )
                                } else {
                                    dialogOK(
                                        activity!!,
                                        resources.getString(R.string.whoops),
                                        result.result.message
                                    )
                                }
                            }
                            BaseInterface.USER_INFO_MISSING -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(
                                    R.string.user_info_missing
                                )
                            )
                            BaseInterface.BASE_URL_MISSING -> {
                                // When the base URL is missing, a refetch starts and the user gets
                                // a server error message.
                                BaseUrlTask(activity!!, false).getData()
                                dialogOK(
                                    activity!!, resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                            BaseInterface.SERVER_ERROR -> dialogOK(
                                activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                            BaseInterface.NETWORK_ERROR -> dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error)
                            )
                        }
                    }
                    // Runs for success and failure alike, so the progress dialog never stays open
                    // after a result.
                    onPostUpdateData(result.requestType)
                })
        } catch (ex: Exception) {
            try {
                ex.printStackTrace()
            } catch (exa1: Exception) {
                exa1.printStackTrace()
            }

        }
    }

    /**
     * Any progress dialog already showing is dismissed first, so at most one is ever visible.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * A 60-second countdown with one-second ticks that labels the resend text. When it finishes,
     * resending is allowed.
     */
    private fun startTimer() {
        try {
            if (countDownTimer != null) countDownTimer!!.cancel()
            requireView().findViewById<TextView>(R.id.tvResend).setTextColor(
                ContextCompat.getColor(activity!!, R.color.text_color)
            )
            // 60 * 1000 gives 60 000 ms in total, with a tick every 1 000 ms.
            countDownTimer = object : CountDownTimer(60 * 1000.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division drops the fraction. For example, 59 987 ms left shows 59.
                    val seconds = millisUntilFinished / 1000
                    if (requireView().findViewById<TextView>(R.id.tvResend) != null) requireView().findViewById<TextView>(
                        R.id.tvResend
                    ).text =
                        String.format(
                            resources.getString(R.string.resend_code_in),
                            seconds
                        )
                }

                override fun onFinish() {
                    // Returns early when the fragment is no longer attached, so no resources or
                    // views are read.
                    if (activity == null) return
                    canResendCode = true
                    countDownTimer!!.cancel()
                    val content = SpannableString(resources.getString(R.string.resend_code))
                    // Underlines the whole resend label to mark it as tappable once the countdown
                    // ends.
                    content.setSpan(UnderlineSpan(), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    requireView().findViewById<TextView>(R.id.tvResend).text = content
                }
            }
            (countDownTimer as CountDownTimer).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Cancelling here stops ticks from reaching requireView after the view is gone.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * Reports RESULT_OK with an empty intent to a target fragment, but only if one was set with a
     * non-zero request code.
     */
    override fun onDestroy() {
        try {
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Called when UpdatePassword, targeted with request code 9090, reports back. Re-running
     * initView also runs setData, which shows progress and requests a new code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }

    /**
     * Copies the user's profile into upValues and picks the request. With an empty socialKey,
     * "registration" is used if a verification code is present and "registration-temp" if not;
     * otherwise "login-social" is used.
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

            // For example, an email signup with upValues already holding the code sends
            // "registration", while any non-empty socialKey always sends "login-social".
            if (userDTO!!.socialKey.isEmpty()) {
                if (upValues.containsKey("mobile_verification_code")) {
                    checkPreUpdateData("registration")
                    updateDataViewModel!!.fetchData(
                        upValues,
                        appSession!!,
                        utilities!!,
                        "registration"
                    )
                } else {
                    checkPreUpdateData("registration-temp")
                    updateDataViewModel!!.fetchData(
                        upValues,
                        appSession!!,
                        utilities!!,
                        "registration-temp"
                    )
                }
            } else {
                checkPreUpdateData("login-social")
                updateDataViewModel!!.fetchData(
                    upValues,
                    appSession!!,
                    utilities!!,
                    "login-social"
                )
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Creates the Firebase auth instance and the callbacks that all phone verification requests
     * use.
     */
    private fun setupFireBaseAuth() {
        try {
            auth = FirebaseAuth.getInstance()

            callbacks = object : OnVerificationStateChangedCallbacks() {
                // Fires when Firebase verifies the number without a typed code. It goes straight
                // to STATE_VERIFY_SUCCESS with the credential and skips signInWithCredential.
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    Log.i(javaClass.name, "!!!!!!!!!!!!!!!!!!!!!!!!! onVerificationCompleted:$credential")
                    verificationInProgress = false
                    updateUI(STATE_VERIFY_SUCCESS, credential)
                }

                // Both exception subtypes fall through to the same handling: the progress dialog
                // is dismissed and Firebase's message is shown.
                override fun onVerificationFailed(e: FirebaseException) {
                    Log.i(javaClass.name, "@@@@@@@@@@@@@@@@@@@ onVerificationFailed : $e")
                    verificationInProgress = false
                    if (e is FirebaseAuthInvalidCredentialsException) {
                        // Invalid request
                    } else if (e is FirebaseTooManyRequestsException) {
                        // The SMS quota for the project has been exceeded
                    }
                    onPostUpdateData()
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        e.message!!
                    )
                }

                // Saves the id needed to build a credential and the token for forced resends, then
                // dismisses the progress dialog.
                override fun onCodeSent(
                    verificationId: String,
                    token: ForceResendingToken
                ) {
                    Log.i(javaClass.name, "################ onCodeSent:$verificationId")
                    storedVerificationId = verificationId
                    resendToken = token
                    updateUI(STATE_CODE_SENT)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * If the callbacks are missing, it builds them and returns without sending, so the caller has
     * to trigger a new request.
     */
    private fun startPhoneNumberVerification(phoneNumber: String) {
        if (callbacks == null) {
            setupFireBaseAuth()
            return
        }

        try {
            Log.i(javaClass.name, "$$$$$$$$$$$$$$$$$$$$ send opt on $phoneNumber")
            // Collapses a doubled plus. For example, "+" plus countryCode "+91" and mobile
            // "9876543210" becomes "+919876543210".
            val phone = phoneNumber.replace("++", "+")
            // The code times out after 60 seconds, and the callbacks are bound to the host
            // activity.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phone,
                60L,
                TimeUnit.SECONDS,
                activity!!,
                callbacks!!
            )

            verificationInProgress = true

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same request as startPhoneNumberVerification, but passing the stored token asks Firebase to
     * send the code again.
     */
    private fun resendVerificationCode(
        phoneNumber: String,
        token: ForceResendingToken
    ) {
        try {
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60L,
                TimeUnit.SECONDS,
                activity!!,
                callbacks!!,
                token
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the progress dialog, builds a credential from the stored id and the typed code, and
     * signs in with it.
     */
    private fun verifyPhoneNumberWithCode(verificationId: String, code: String) {
        Log.i(
            javaClass.name,
            "%%%%%%%%%%%%%%%%%%%% verification start with vId : $verificationId"
        )
        checkPreUpdateData()
        val credential = PhoneAuthProvider.getCredential(verificationId, code)
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Signs in with the credential. Success leads to STATE_SIGNIN_SUCCESS with the returned user;
     * any failure shows the wrong-code message.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
            .addOnCompleteListener(OnCompleteListener<AuthResult> { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    verificationInProgress = false
                    updateUI(STATE_SIGNIN_SUCCESS, task.result?.user)
                } else {
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                    }
                    updateUI(STATE_SIGNIN_FAILED)
                }
            })
    }

    /**
     * Maps a signed-in user to STATE_SIGNIN_SUCCESS and a null user to STATE_INITIALIZED.
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            updateUI(STATE_SIGNIN_SUCCESS, user)
        } else {
            updateUI(STATE_INITIALIZED)
        }
    }

    /**
     * Passes an explicit null user, so auth.currentUser is not used as the default.
     */
    private fun updateUI(uiState: Int, cred: PhoneAuthCredential) {
        updateUI(uiState, null, cred)
    }

    /**
     * Central state handler. Every call re-attaches the resend listener, and every state except
     * STATE_INITIALIZED dismisses the progress dialog. user defaults to auth.currentUser at the
     * time of the call.
     */
    private fun updateUI(
        uiState: Int,
        user: FirebaseUser? = auth.currentUser,
        cred: PhoneAuthCredential? = null,
        message: String = "Something went wrong"
    ) {

        requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener(this)

        when (uiState) {
            STATE_INITIALIZED -> {
            }
            STATE_CODE_SENT -> {
                onPostUpdateData()
            }
            STATE_VERIFY_FAILED -> {
                onPostUpdateData()
                dialogOK(
                    activity!!,
                    resources.getString(R.string.whoops),
                    message
                )
            }
            // code holds whatever the OTP view last reported, which is what gets sent when
            // verification completes without typing.
            STATE_VERIFY_SUCCESS -> {
                onPostUpdateData()
                // In the forgot-password flow, the user is serialized into the arguments of
                // UpdatePassword. Request code 9090 routes its result back to onActivityResult.
                if (from == "forgot-password") {
                    countDownTimer!!.cancel()
                    bundle = Bundle()
                    bundle!!.putString("json_data", Gson().toJson(userDTO))
                    fragment =
                        UpdatePassword()
                    (fragment!!).setTargetFragment(this@VerificationFB, 9090)
                    fragment!!.arguments = bundle
                    replaceFragmentWithoutBack(R.id.container, fragment!!, "UpdatePassword")
                } else {
                    // Clearing first means the map holds only the code before signUp adds the
                    // profile fields, so signUp always sees "mobile_verification_code".
                    upValues.clear()
                    upValues["mobile_verification_code"] = code
                    signUp()
                }
            }
            STATE_SIGNIN_FAILED -> {
                onPostUpdateData()
                dialogOK(
                    activity!!,
                    resources.getString(R.string.whoops),
                    resources.getString(R.string.enter_wrong_code)
                )
            }
            // A successful sign-in follows the same two routes as STATE_VERIFY_SUCCESS.
            STATE_SIGNIN_SUCCESS -> {
                onPostUpdateData()
                if (from == "forgot-password") {
                    countDownTimer!!.cancel()
                    bundle = Bundle()
                    bundle!!.putString("json_data", Gson().toJson(userDTO))
                    fragment =
                        UpdatePassword()
                    (fragment!!).setTargetFragment(this@VerificationFB, 9090)
                    fragment!!.arguments = bundle
                    replaceFragmentWithoutBack(R.id.container, fragment!!, "UpdatePassword")
                } else {
                    upValues.clear()
                    upValues["mobile_verification_code"] = code
                    signUp()
                }
            }
        }
    }

}
