/*
 * Runs the sign-up screen, which registers a user from a form or through Facebook and then routes
 * them by the server's reply. Form taps and Facebook Graph results both fill the shared userDTO
 * and then call login(). login() checks the phone-state permission, copies userDTO into upValues
 * and sends it through UpdateDataViewModel. The observer set up in initUpdateData() then reads the
 * reply and either asks for missing email or mobile, opens MainActivity, or opens VerificationFB.
 * The sign-up button's click listener is removed while a request is pending and put back on each
 * path that stops that request.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogEmailMobile
import com.it.postman.dialog.DialogOK
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.UserDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import io.socket.client.Socket

import java.util.Arrays

import kotlinx.android.synthetic.main.signup.*

import org.json.JSONObject

class SignUp : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {

    /**
     * Created in onCreate before initUpdateData() subscribes to it, so the observer exists before
     * any login() call can post a result.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Built lazily by isSocketConnected() from the chat URL held in the session.
     */
    private var mSocket: Socket? = null
    /**
     * Returns true only when a socket was obtained and reports itself connected; if AppController
     * gives back null, it starts the chat service and reports false.
     */
    private fun isSocketConnected(): Boolean {

        if (mSocket == null) mSocket = (activity!!.application as AppController).getSocket(
            appSession!!.urls!!.chatUrl
        )

        if (mSocket != null) {
            return mSocket!!.connected()
        } else Utilities.getInstance(activity!!).startChatService(true)
        return false
    }

    /**
     * Request parameters that login() rebuilds from userDTO on each call and passes to fetchData.
     */
    override val upValues: HashMap<String, String> = HashMap()

    /**
     * Tracks which password transformation is active, so each tap on ivPassword flips it.
     */
    private var isPasswordVisible = false
    private var firstName = ""
    private var lastName = ""
    private var mobileNo = ""
    /**
     * Digits only, with no plus sign, for example "91" for a country shown as "+91".
     */
    private var countryCode = ""
    private var email = ""
    private var password = ""
    var deviceKey = ""
    private var deviceInfo = ""
    var appVersion = ""
    var fcmToken = ""
    private var callbackManager: CallbackManager? = null
    /**
     * Holds the "type" argument; the value "welcome" makes the sign-in links open LogIn instead of
     * going back.
     */
    private var callback = ""
    /**
     * The pending request shared by the form path, the Facebook path and the email/mobile dialog;
     * the observer calls it this.userDTO to tell it apart from the reply.
     */
    var userDTO: UserDTO = UserDTO()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle leaves callback empty, so the sign-in links fall back to
        // onBackPressed.
        bundle = arguments
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateDataViewModel = ViewModelProviders.of(this)[UpdateDataViewModel::class.java]
        initUpdateData()
        if (bundle != null) {
            if (bundle!!.containsKey("type"))
                callback = bundle!!.getString("type")!!
        }
    }

    /**
     * The synthetic view references used in initView resolve against this inflated layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.signup, container, false)
    }

    /**
     * appSession and utilities are first assigned here, so nothing that dereferences them may run
     * before this point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        initHeader()
        initView()
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        appVersion = utilities!!.appVersion
    }

    private fun initHeader() {
        if (activity == null) return
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * Runs before onViewCreated, so callbackManager already exists when initView registers the
     * Facebook button callback with it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        FacebookSdk.sdkInitialize(context)
        callbackManager = CallbackManager.Factory.create()
    }

    /**
     * Device data is read again after resuming, because the permission or device state may have
     * changed while the screen was paused.
     */
    override fun onResume() {
        super.onResume()
        deviceInfo = utilities!!.deviceInfo.toString()
        deviceKey = utilities!!.deviceId
    }

    /**
     * Called again from onActivityResult, which re-attaches every listener, including the ones
     * removed while a request was pending; the try block only prints any exception from view
     * lookup or Facebook setup.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            cvSignUp.setOnClickListener(this)
            tvCountryCode.setOnClickListener(this)
            ivPassword.setOnClickListener(this)
            tvSignIn.setOnClickListener(this)
            tvSignIn1.setOnClickListener(this)
            etPassword.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable) {}

                override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {}

                // The show/hide eye appears only while the password field has text.
                override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                    if (s.isEmpty())
                        ivPassword.visibility = View.INVISIBLE
                    else
                        ivPassword.visibility = View.VISIBLE
                }

            })
            etPassword.setOnEditorActionListener(object : TextView.OnEditorActionListener {

                // The keyboard's Done action submits the form through the same path as tapping the
                // sign-up button.
                override fun onEditorAction(p0: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                    return if (actionId == EditorInfo.IME_ACTION_DONE) {
                        cvSignUp.performClick()
                        true
                    } else
                        false
                }
            })

            tvFacebookLoing.setOnClickListener(this)
            fbLoginButton.registerCallback(callbackManager, facebookCallback)
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile, email"))
            // Binding the login button to this fragment makes the Facebook login result arrive in
            // this fragment's onActivityResult, which forwards it to callbackManager.
            fbLoginButton.setFragment(this)

            fcmToken = appSession!!.fcmToken

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Receives the country picked in CountrySearch; for a phone code such as "+44" the non-digit
     * strip leaves "44", and the label is redrawn as "+44".
     */
    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            countryCode = countryDTO.phoneCode
            countryCode = countryCode.replace("[^0-9]".toRegex(), "")
            tvCountryCode.text = "+$countryCode"
        }
    }

    /**
     * Bound to the "Reset Password" link in the error dialog; it closes the dialog and opens
     * ForgotPassword with this fragment as its target.
     */
    val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View?, position: Int) {
            dialogOK?.dismiss()
            fragment = ForgotPassword()
            fragment!!.setTargetFragment(this@SignUp, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "ForgotPassword")
        }
    }

    override fun onClick(view: View) {
        try {
            if (view === tvCountryCode) {
                val countryList = utilities!!.countryList
                // An empty country list opens no picker, so the label keeps its current value.
                if (countryList.isNotEmpty()) {
                    val countrySearch = CountrySearch(activity!!, countryList)
                    countrySearch.setOnCompleteListener(onCompleteListener)
                    countrySearch.show()
                }
            } else if (view === tvSignIn || view === tvSignIn1) {
                if (callback != "welcome")
                    activity!!.onBackPressed()
                else {
                    // The tapped link is disabled so a second tap cannot stack another LogIn;
                    // initView re-enables it when this fragment gets an activity result.
                    view.setOnClickListener(null)
                    fragment = LogIn()
                    bundle = Bundle()
                    // Passes whatever userDTO holds at this moment, which may still be empty, as
                    // JSON to LogIn.
                    bundle!!.putString("json_data", Gson().toJson(userDTO))
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "LogIn")
                }
            } else if (view === tvFacebookLoing) {
                // The token is re-read on each tap so a token that arrives after the screen opened
                // is picked up.
                fcmToken = appSession!!.fcmToken
                if (!utilities!!.isNetworkAvailable) {
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    view.setOnClickListener(this)
                } else {
                    if (TextUtils.isEmpty(fcmToken))
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.notification_id_validation))
                    else if (appSession!!.urls == null || TextUtils.isEmpty(appSession!!.urls!!.baseUrl)) {
                        // When no base URL is stored, a fetch is started and the user is told to
                        // retry, so the Facebook login never starts without a server address.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.check_connection))
                    } else
                        fbLoginButton.performClick()
                    // Re-attached on every branch here, so the Facebook link stays clickable
                    // whatever the outcome.
                    view.setOnClickListener(this)
                }
            } else if (view === cvSignUp) {
                fcmToken = appSession!!.fcmToken
                if (TextUtils.isEmpty(fcmToken))
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.notification_id_validation))
                else if (appSession!!.urls == null || TextUtils.isEmpty(appSession!!.urls!!.baseUrl)) {
                    BaseUrlTask(activity!!, false).getData()
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.check_connection))
                } else {
                    // Disabled before validation to block double submission; the listener comes
                    // back on a validation failure, a missing permission in login(), an error
                    // reply, or a later activity result.
                    view.setOnClickListener(null)
                    firstName = retFirstName.text.toString()
                    lastName = retLastname.text.toString()
                    mobileNo = etMobileNumber.text.toString()
                    // The country code is taken from the label rather than from the countryCode
                    // field, with non-digits removed, so "+971" becomes "971".
                    countryCode = tvCountryCode.text.toString().replace("[^0-9]".toRegex(), "")
                    email = retEmail.text.toString()
                    password = etPassword.text.toString()
                    if (!isValid()) {
                        view.setOnClickListener(this)
                        return
                    }
                    mgr!!.hideSoftInputFromWindow(
                        retEmail.windowToken,
                        0
                    )

                    userDTO.firstName = firstName
                    userDTO.lastName = lastName
                    userDTO.mobile = mobileNo
                    userDTO.countryCode = countryCode
                    userDTO.email = email
                    userDTO.password = password
                    userDTO.deviceKey = deviceKey
                    userDTO.deviceInfo = deviceInfo
                    userDTO.appVersion = appVersion
                    // Empty social fields make login() choose the "registration-temp" request
                    // instead of "login-social".
                    userDTO.socialType = ""
                    userDTO.socialKey = ""
                    userDTO.notificationKey = fcmToken

                    login()
                }
            } else if (view === ivPassword) {
                if (isPasswordVisible) {
                    isPasswordVisible = false
                    ivPassword.setImageResource(R.drawable.ic_pass_show)
                    etPassword.transformationMethod = PasswordTransformationMethod()
                } else {
                    isPasswordVisible = true
                    ivPassword.setImageResource(R.drawable.ic_pass_hide)
                    etPassword.transformationMethod = HideReturnsTransformationMethod()
                }
                etPassword.setSelection(etPassword.text.length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the Facebook login outcome. On success it asks the Graph API for the profile and
     * builds a fresh social userDTO from it.
     */
    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            try {
                val request =
                        GraphRequest.newMeRequest(loginResult.accessToken, object : GraphRequest.GraphJSONObjectCallback {
                            // Runs asynchronously once the Graph response arrives; a null object
                            // means no profile came back, so only a toast is shown.
                            override fun onCompleted(`object`: JSONObject?, response: GraphResponse) {
                                try {
                                    if (`object` != null) {
                                        val email = `object`.optString("email")
                                        val socialKey = `object`.optString("id")
                                        val name = `object`.optString("name")
                                        val firstName = `object`.optString("first_name")
                                        val lastName = `object`.optString("last_name")
                                        // If the picture or data object is absent, this chain
                                        // throws, the catch below prints the error, and login() is
                                        // not reached.
                                        val imageUrl = `object`.optJSONObject("picture").optJSONObject("data").optString("url")

                                        // A new UserDTO is built here, so form values typed
                                        // earlier do not carry over into the social request;
                                        // login() later fills in deviceInfo.
                                        userDTO = UserDTO()
                                        userDTO.socialKey = socialKey
                                        // A non-empty socialKey from the "id" field is what sends
                                        // this request as "login-social".
                                        userDTO.socialType = "facebook"
                                        userDTO.email = email
                                        userDTO.name = name
                                        userDTO.password = ""
                                        userDTO.firstName = firstName
                                        userDTO.lastName = lastName
                                        userDTO.deviceKey = deviceKey
                                        userDTO.deviceType = "android"
                                        // Backslashes are removed from the picture URL before it
                                        // is stored.
                                        userDTO.image = imageUrl.replace("\\", "")
                                        userDTO.notificationKey = fcmToken
                                        userDTO.appVersion = appVersion

                                        login()
                                    } else {
                                        Toast.makeText(activity, "User info is not getting!", Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })

                val bundle = Bundle()
                bundle.putString("fields", "id,name,first_name,last_name,link,email, picture, public_profile")
                request.parameters = bundle
                request.executeAsync()
                // Logs out of the Facebook session right after the request is queued; the request
                // still carries the token it was built with, and the next tap starts a fresh
                // Facebook login.
                LoginManager.getInstance().logOut()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCancel() {
            Toast.makeText(activity, "Login cancelled by user!", Toast.LENGTH_LONG).show()
        }

        override fun onError(e: FacebookException) {
            Toast.makeText(activity, "Login unsuccessful!", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Subscribes to the view model's result stream and branches on the reply. Status "2" asks for
     * missing contact data, a token means the user is logged in, and any other success goes to
     * verification. Failures re-enable the sign-up button and show a message chosen by errorType.
     */
    override fun initUpdateData() {
        try {
            // The observer is tied to the fragment's lifecycle, so replies arriving after
            // destruction are not delivered.
            updateDataViewModel!!.successData.observe(this, Observer { liveDataResult ->
                if (liveDataResult.isSuccess) {
                    val userDTO = liveDataResult.result.data as UserDTO
                    // Status "2": the server needs more contact data. A request with no email asks
                    // for email and mobile, otherwise only for mobile, and the answers are written
                    // into this.userDTO before login() is sent again.
                    if (userDTO.status == "2") {
                        if (this.userDTO.email.isEmpty()) {
                            DialogEmailMobile(
                                this!!.activity!!, object : DialogEmailMobile.EmailDialogListener {
                                    override fun onClickOk(email: String, mobileNo: String, countryCode: String) {
                                        this@SignUp.userDTO.mobile = mobileNo
                                        this@SignUp.userDTO.email = email
                                        this@SignUp.userDTO.countryCode = countryCode
                                        login()
                                    }
                                }, email = this.userDTO.email, userCountryCode = this.userDTO.countryCode
                            ).show()
                        } else {
                            DialogEmailMobile(
                                this!!.activity!!, object : DialogEmailMobile.EmailDialogListener {
                                    override fun onClickOk(email: String, mobileNo: String, countryCode: String) {
                                        this@SignUp.userDTO.mobile = mobileNo
                                        this@SignUp.userDTO.email = email
                                        this@SignUp.userDTO.countryCode = countryCode
                                        login()
                                    }
                                }, email = this.userDTO.email, userCountryCode = this.userDTO.countryCode, isOnlyMobile = true
                            ).show()
                        }
                    } else if (userDTO.token.isNotEmpty()) {
                        // The reply user is stored as the session user, while the saved password
                        // comes from the request, which is empty on the Facebook path.
                        appSession!!.user = userDTO
                        appSession!!.tempRequest = TempRequestDTO()
                        appSession!!.loginId = userDTO.email
                        appSession!!.password = this.userDTO.password
                        val intent = Intent(activity, MainActivity::class.java)
                        // These flags bring MainActivity to the front and clear what is above it;
                        // finishing the host activity keeps the sign-up flow off the back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(intent)
                        activity!!.finish()
                    } else {
                        // Neither token nor status "2": the verification code from the reply is
                        // copied into the request, which is handed to VerificationFB as JSON with
                        // an empty type.
                        this.userDTO.mobileVerificationCode = userDTO.mobileVerificationCode
                        bundle = Bundle()
                        bundle!!.putString("json_data", Gson().toJson(this.userDTO))
                        bundle!!.putString("type", "")
                        fragment = VerificationFB()
                        fragment!!.setTargetFragment(this, 9090)
                        fragment!!.arguments = bundle
                        addFragmentWithoutRemove(R.id.container, fragment!!, "VerificationFB")
                    }
                } else {
                    // Every failure re-enables the sign-up button before the message is picked.
                    cvSignUp.setOnClickListener(this)
                    when (liveDataResult.errorType) {
                        -1 -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )
                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        // A 400 reply whose message contains "Reset Password" gets that phrase
                        // turned into a link that runs onClickCallback; other 400 messages are
                        // shown plainly.
                        400 -> if ((liveDataResult.result.message).contains("Reset Password")) {
                            dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                            (dialogOK as DialogOK).setClickableLink("Reset Password", onClickCallback)
                        } else
                            dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                        BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
                // Runs for every result, success or failure, so the progress dialog opened by
                // checkPreUpdateData is always closed.
                onPostUpdateData(liveDataResult.requestType)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any progress dialog still showing is closed before a new one opens, so repeated requests
     * never stack two spinners.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
    }

    /**
     * Shared by the form, Facebook and email/mobile-dialog paths. Without the phone-state
     * permission it re-enables the button and stops; onRequestPermissionsResult calls it again
     * once the permission is granted.
     */
    fun login() { 
        val permission = arrayOf(Manifest.permission.READ_PHONE_STATE)
        if (!checkPermission(permission, arrayOf(BaseInterface.PHONE_STATE))) {
            cvSignUp.setOnClickListener(this)
            return
        }
        // Device ID and info are read again here, because they may only be available after the
        // permission is granted.
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        userDTO.deviceKey = deviceKey
        userDTO.deviceInfo = deviceInfo
        // Cleared first so no key from an earlier request remains.
        upValues.clear()
        upValues["email"] = userDTO.email
        upValues["password"] = userDTO.password
        upValues["device_key"] = userDTO.deviceKey
        upValues["device_type"] = "android"
        upValues["profile_image"] = userDTO.image
        upValues["first_name"] = userDTO.firstName
        upValues["last_name"] = userDTO.lastName
        upValues["notification_key"] = userDTO.notificationKey
        upValues["social_key"] = userDTO.socialKey
        upValues["social_type"] = userDTO.socialType
        upValues["mobile_number"] = userDTO.mobile
        upValues["country_code"] = userDTO.countryCode
        upValues["device_info"] = userDTO.deviceInfo

        // The presence of a social key alone picks the endpoint, so a Facebook user who returns
        // through the email/mobile dialog is still sent as "login-social".
        if (userDTO.socialKey.isNotEmpty()) {
            checkPreUpdateData("login-social")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "login-social")
        } else {
            checkPreUpdateData("registration-temp")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "registration-temp")
        }
    }

    /**
     * Collects every failing field rather than stopping at the first one, then shows them all in a
     * single validation dialog.
     */
    private fun isValid(): Boolean {
        var isValid = true
        val validationList: ArrayList<String> = ArrayList()
        // Fills a missing token from the session, but the token is not itself part of the
        // validation.
        if (TextUtils.isEmpty(fcmToken)) fcmToken = appSession!!.fcmToken

        if (TextUtils.isEmpty(firstName)) {
            isValid = false
            validationList.add(resources.getString(R.string.firstname))
        }
        if (TextUtils.isEmpty(lastName)) {
            isValid = false
            validationList.add(resources.getString(R.string.lastname))
        }
        if (TextUtils.isEmpty(mobileNo)) {
            isValid = false
            validationList.add(resources.getString(R.string.mobile_number))
        } else if (mobileNo.length < 8){
            isValid = false
            validationList.add(resources.getString(R.string.mobile_number_invalid))
        }
        if (TextUtils.isEmpty(email)) {
            isValid = false
            validationList.add(resources.getString(R.string.email_address))
        } else if (!utilities!!.checkEmail(email)) {
            isValid = false
            validationList.add(resources.getString(R.string.email_invalid))
        }
        if (TextUtils.isEmpty(password)) {
            isValid = false
            validationList.add(resources.getString(R.string.password))
        } else if (password.length < 6 || password.length > 20) {
            isValid = false
            validationList.add(resources.getString(R.string.password_invalid))
        }
        if (!isValid)
            dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), validationList)
        return isValid
    }

    /**
     * Before being destroyed, tells the fragment that opened this one RESULT_OK under its request
     * code, so that screen can refresh its header and listeners.
     */
    override fun onDestroy() {
        if (targetFragment != null && targetRequestCode != 0)
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            BaseInterface.PHONE_STATE -> {
                // An empty result array means the request was interrupted, so nothing happens.
                if (grantResults.isEmpty()) return
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, a false rationale flag means the system will no longer show
                    // the prompt, so askForRationale() runs; a denial where the prompt can still
                    // appear does nothing, and the user must tap again.
                    if (!shouldShowRequestPermissionRationale(permissions[0]))
                        askForRationale()
                } else {
                    deviceKey = utilities!!.deviceId
                    deviceInfo = utilities!!.deviceInfo.toString()
                    // Retries the request that was blocked by the permission check, using the
                    // userDTO that was already filled.
                    login()
                }
            }
        }
    }

    /**
     * Results from child fragments that target this one with code 9090 land here. Re-running
     * initHeader and initView hides the header again and restores the listeners removed while a
     * request was pending, and Facebook results are handed to callbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }
}
