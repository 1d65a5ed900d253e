/*
 * Signs a user in, either with an email and password or through Facebook, and then opens the main
 * screen. Tapping the login card or the Facebook label first runs the same checks on the network,
 * the notification token and the base URL. The email path then validates the fields and fills
 * userDTO, while the Facebook path fills userDTO from a Graph "me" request. Both paths end in
 * login(), which copies userDTO into upValues and asks UpdateDataViewModel to fetch "login" or
 * "login-social", with a progress dialog shown until the observer set up in onCreate handles the
 * result.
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
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.chat.DB.ChatViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogEmailMobile
import com.it.postman.dialog.DialogOK
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.UserDTO
import com.it.postman.tasks.AutoLoginTask
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities
import io.socket.client.Socket
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Acts as the request host for UpdateDataViewModel through UpdateDataView, supplying upValues and
 * the pre/post hooks that show and close the progress dialog.
 */
class LogIn : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {

    /**
     * Copied from the text fields only when the login card is tapped, then checked by isValid;
     * they are not updated while the user types.
     */
    private var email = ""
    private var password = ""

    /**
     * Tracks whether the password field shows plain text; the eye icon in onClick flips it.
     */
    private var isPasswordVisible = false

    /**
     * Read from Utilities in onViewCreated, and read again in login() and after the phone-state
     * permission is granted, so the value sent is the one current at request time.
     */
    var deviceKey = ""
    private var deviceInfo = ""
    var appVersion = ""
    /**
     * Copied from AppSession in initView and again on each login or Facebook tap; an empty token
     * stops both flows with a dialog.
     */
    var fcmToken = ""

    /**
     * Created in onAttach and fed in onActivityResult, so that the Facebook login button can
     * deliver its outcome to facebookCallback.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Shared request payload. The email path overwrites some fields on the existing object, while
     * the Facebook path replaces it with a new UserDTO before filling it.
     */
    var userDTO = UserDTO()

    private var chatViewModel: ChatViewModel? = null
    /**
     * Taken from AppController on the first isSocketConnected call and reused afterwards.
     */
    private var mSocket: Socket? = null

    /**
     * Holds the "type" argument; only the value "welcome" changes what the sign-in links do.
     */
    private var callback = ""

    /**
     * Runs when the "Reset Password" link inside a 400 error dialog is tapped. It dismisses that
     * dialog before pushing ForgotPassword, so the dialog does not stay over the new fragment.
     */
    val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            if (dialogOK != null) dialogOK!!.dismiss()
            fragment = ForgotPassword()
            fragment!!.setTargetFragment(this@LogIn, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "ForgotPassword")
        }
    }

    /**
     * Gets the socket for the chat URL on the first call and reports whether it is connected. If
     * AppController gives no socket, it starts the chat service and returns false. It dereferences
     * activity and appSession.urls, so its caller wraps it in try/catch.
     */
    internal fun isSocketConnected(): Boolean {
        if (mSocket == null) {
            val controller = activity!!.application as AppController
            mSocket = controller.getSocket(appSession!!.urls!!.chatUrl)
        }
        if (mSocket != null) {
            return mSocket!!.connected()
        }
        Utilities.getInstance(activity!!).startChatService(true)
        return false
    }

    /**
     * The view models and the result observer are set up here, before any view exists, so the
     * observer is registered once per fragment instance. Because the observer calls requireView(),
     * results are expected to arrive only after onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
        initUpdateData()

        // For example, a "type" of "welcome" makes the sign-in links open SignUp instead of going
        // back.
        bundle?.let {
            if (it.containsKey("type")) {
                callback = it.getString("type")!!
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // appSession and utilities are first assigned here, so initView and every click handler
        // depend on onViewCreated having run.
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        initHeader()
        initView()
        // Device values are read here so that a Facebook result can use them; login() reads them
        // again before sending.
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        appVersion = utilities!!.appVersion
        appVersion = utilities!!.appVersion
    }

    /**
     * Hides StartActivity's header; the cast expects the host to be StartActivity.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * The Facebook SDK is initialised and the CallbackManager created here, ahead of
     * onViewCreated, so both exist when initView registers the login button callback.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        FacebookSdk.sdkInitialize(context)
        callbackManager = CallbackManager.Factory.create()
    }

    /**
     * Wires the click listeners, the password field behaviour and Facebook login once the view
     * exists. All steps share one try block, so an exception prints a trace and skips the setup
     * steps after it. onActivityResult also calls this.
     */
    private fun initView() {

        try {
            dialogProgress = DialogProgress(activity!!)


            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivPassword).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvSignIn).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvSignIn1).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(this)
            requireView().findViewById<EditText>(R.id.etPassword).addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {

                    // The show/hide icon is visible only while the password field holds text.
                    if (s.isEmpty()) {
                        requireView().findViewById<ImageView>(R.id.ivPassword).visibility = View.INVISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.ivPassword).visibility = View.VISIBLE
                    }

                }
            })
            requireView().findViewById<EditText>(R.id.etPassword).setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    var handled = false
                    // Pressing Done on the keyboard takes the same path as tapping the login card.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        requireView().findViewById<CardView>(R.id.cvButton).performClick()
                        handled = true
                    }
                    return handled
                }
            })

            fcmToken = appSession!!.fcmToken
            getKeyHash()
            requireView().findViewById<TextView>(R.id.tvFacebookLoing).setOnClickListener(this)
            // Registering with callbackManager lets onActivityResult route the Facebook result to
            // facebookCallback. setFragment makes the button start the login from this fragment,
            // so the result comes back here.
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).registerCallback(callbackManager, facebookCallback)
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).setReadPermissions(listOf("public_profile", "email"))
            requireView().findViewById<LoginButton>(R.id.fbLoginButton).setFragment(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Chooses the action by comparing the tapped view with views looked up in the current layout.
     * Any exception is printed and swallowed.
     */
    override fun onClick(view: View) {
        try {
            if (view == requireView().findViewById<TextView>(R.id.tvSignIn) || view == requireView().findViewById<TextView>(R.id.tvSignIn1)) {

                // When opened from anywhere other than the welcome flow, the sign-in links just go
                // back. From "welcome" they push SignUp with the current userDTO as JSON.
                if (callback != "welcome") {
                    activity!!.onBackPressed()
                } else {
                    fragment = SignUp()
                    bundle = Bundle()
                    bundle!!.putString("json_data", Gson().toJson(userDTO))
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this@LogIn, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "SignUp")
                }


            } else if (view == requireView().findViewById<TextView>(R.id.tvForgotPassword)) {
                fragment = ForgotPassword()
                bundle = Bundle()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@LogIn, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "ForgotPassword")
            } else if (view == requireView().findViewById<CardView>(R.id.cvButton)) {
                // The checks run in order: network, notification token, then base URL. The first
                // one that fails shows a dialog and stops. A missing base URL also starts
                // BaseUrlTask, so a later tap can get past this check.
                fcmToken = appSession!!.fcmToken
                if (!utilities!!.isNetworkAvailable) {
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                } else if (TextUtils.isEmpty(fcmToken)) {
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.notification_id_validation))
                } else if (appSession!!.urls == null || TextUtils.isEmpty(appSession!!.urls!!.baseUrl)) {
                    BaseUrlTask(activity!!, false).getData()
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.check_connection))
                } else {

                    email = requireView().findViewById<EditText>(R.id.retEmail).text.toString()
                    password = requireView().findViewById<EditText>(R.id.etPassword).text.toString()
                    if (!isValid) {
                        view.setOnClickListener(this@LogIn)
                        return
                    }
                    // The keyboard is hidden before the request starts and the progress dialog
                    // appears.
                    mgr!!.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.retEmail).windowToken, 0)
                    view.setOnClickListener(this@LogIn)
                    userDTO.email = email
                    userDTO.password = password
                    userDTO.deviceInfo = deviceInfo
                    userDTO.deviceKey = deviceKey
                    userDTO.notificationKey = fcmToken
                    // An empty socialKey makes login() send the plain "login" request instead of
                    // "login-social".
                    userDTO.socialKey = ""
                    login()
                }
            } else if (view == requireView().findViewById<ImageView>(R.id.ivPassword)) {
                // Switching between PasswordTransformationMethod and
                // HideReturnsTransformationMethod masks or reveals the text; the icon is swapped
                // to match the new state.
                if (isPasswordVisible) {
                    isPasswordVisible = false
                    requireView().findViewById<ImageView>(R.id.ivPassword).setImageResource(R.drawable.ic_pass_show)
                    requireView().findViewById<EditText>(R.id.etPassword).transformationMethod = PasswordTransformationMethod()
                } else {
                    isPasswordVisible = true
                    requireView().findViewById<ImageView>(R.id.ivPassword).setImageResource(R.drawable.ic_pass_hide)
                    requireView().findViewById<EditText>(R.id.etPassword).transformationMethod = HideReturnsTransformationMethod()
                }
                // Puts the cursor after the last character, for example at index 8 for an
                // eight-character password.
                requireView().findViewById<EditText>(R.id.etPassword).setSelection(requireView().findViewById<EditText>(R.id.etPassword).text.length)
                view.setOnClickListener(this@LogIn)
            } else if (view == requireView().findViewById<TextView>(R.id.tvFacebookLoing)) {
                fcmToken = appSession!!.fcmToken
                if (!utilities!!.isNetworkAvailable) {
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    view.setOnClickListener(this@LogIn)
                } else if (TextUtils.isEmpty(fcmToken)) {
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.notification_id_validation))
                } else if (appSession!!.urls == null || TextUtils.isEmpty(appSession!!.urls!!.baseUrl)) {
                    BaseUrlTask(activity!!, false).getData()
                    dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.check_connection))
                } else {
                    requireView().findViewById<LoginButton>(R.id.fbLoginButton).performClick()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    ///FB LOGIN
    private val facebookCallback = object : FacebookCallback<LoginResult> {
        // Asks the Graph API for the profile fields listed in "fields". The lambda runs later,
        // after onSuccess has returned.
        override fun onSuccess(loginResult: LoginResult) {

            try {
                val request = GraphRequest.newMeRequest(loginResult.accessToken
                ) { me, _ ->
                    try {

                        // With no profile object, a toast is shown and login() is not called.
                        if (me == null) {
                            Toast.makeText(activity, "User info is not getting!", Toast.LENGTH_LONG).show()
                        } else {
                            val email = me.optString("email")
                            val id = me.optString("id")
                            val name = me.optString("name")
                            val firstName = me.optString("first_name")
                            val lastName = me.optString("last_name")
                            // Reads the nested picture.data.url. If "picture" or "data" is absent,
                            // optJSONObject returns null and the chained call throws; the catch
                            // below handles it, so login() is not reached.
                            val profileUrl = me
                                    .optJSONObject("picture")
                                    .optJSONObject("data")
                                    .optString("url")

                            userDTO = UserDTO()
                            userDTO.socialKey = id
                            userDTO.socialType = "facebook"
                            userDTO.email = email
                            userDTO.name = name
                            userDTO.password = ""
                            userDTO.firstName = firstName
                            userDTO.lastName = lastName
                            userDTO.deviceKey = deviceKey
                            userDTO.deviceType = "android"
                            // Strips backslashes from the URL, so "a\/b" becomes "a/b".
                            userDTO.image = profileUrl.replace("\\", "")
                            userDTO.notificationKey = fcmToken
                            userDTO.appVersion = appVersion
                            // The password is empty and socialKey holds the Facebook id, so
                            // login() chooses "login-social".
                            login()

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val parameters = Bundle()
                parameters.putString("fields", "id,name,first_name,last_name,link,email,picture")
                request.parameters = parameters
                request.executeAsync()
                // The SDK session is cleared right after the request is queued; the request
                // already holds the access token it was built with.
                LoginManager.getInstance().logOut()

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onCancel() {
            Toast.makeText(activity, "Login cancelled by user!", Toast.LENGTH_LONG).show()
        }

        override fun onError(exception: FacebookException) {
            Toast.makeText(activity, "Login unsuccessful!", Toast.LENGTH_LONG).show()
            exception.printStackTrace()
        }
    }

    /**
     * Handles every result posted to successData, for both "login" and "login-social" requests.
     */
    override fun initUpdateData() {
        val updateDataObserver = Observer<LiveDataResult> {
            // The login card's click listener is set again on every result, whether it succeeded
            // or failed.
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this@LogIn)

            if (it.isSuccess) {
                val result = it.result.data as UserDTO
                // Status "2" asks for contact details. The dialog's last argument is false when
                // userDTO has no email and true otherwise. Either way, OK stores the email, mobile
                // and country code and calls login() again; socialKey is unchanged, so the same
                // request type repeats.
                if (result.status == "2") {
                    if (userDTO.email.isEmpty()) {
                        DialogEmailMobile(activity!!, object : DialogEmailMobile.EmailDialogListener {
                            override fun onClickOk(email: String, mobileNo: String, countryCode: String) {
                                userDTO.mobile = mobileNo
                                userDTO.email = email
                                userDTO.countryCode = countryCode
                                login()
                            }
                        }, "", "", userDTO.email, userDTO.countryCode, false).show()
                    } else {
                        DialogEmailMobile(activity!!, object : DialogEmailMobile.EmailDialogListener {
                            override fun onClickOk(email: String, mobileNo: String, countryCode: String) {
                                userDTO.mobile = mobileNo
                                userDTO.email = email
                                userDTO.countryCode = countryCode
                                login()
                            }
                        }, "", "", userDTO.email, userDTO.countryCode, true).show()

                    }
                } else {
                    // A non-empty token means the user is signed in. The user, the email and the
                    // entered password are stored in AppSession (the password is empty after
                    // Facebook). Then the chat history is loaded, MainActivity is started and the
                    // host activity is finished.
                    if (result.token.isNotEmpty()) {
                        appSession!!.user = result
                        appSession!!.loginId = result.email
                        appSession!!.password = userDTO.password

                        loadChatHistory(activity!!)

                        startActivity(Intent(activity, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        })
                        activity!!.finish()
                        try {
                            // The socket check runs after finish() has been requested; any failure
                            // is only printed.
                            isSocketConnected()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // With no token, the server's verification code is copied into userDTO and
                        // the whole payload is passed to VerificationFB as JSON.
                        userDTO.mobileVerificationCode = result.mobileVerificationCode
                        bundle = Bundle()
                        bundle!!.putString("json_data", Gson().toJson(userDTO))
                        bundle!!.putString("type", "")
                        fragment = VerificationFB()
                        fragment!!.setTargetFragment(this, 9090)
                        fragment!!.arguments = bundle
                        addFragmentWithoutRemove(R.id.container, fragment!!, "VerificationFB")
                    }
                }
            } else {
                // An errorType not listed below shows no dialog, but the progress dialog is still
                // closed after the when block.
                when (it.errorType) {
                    -1 -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                    }
                    400 -> {
                        // When a 400 message contains "Reset Password", that text in the dialog
                        // becomes a link that runs onClickCallback.
                        if (it.result.message.contains("Reset Password")) {
                            dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                            (dialogOK as DialogOK).setClickableLink("Reset Password", onClickCallback)
                        } else {
                            dialogOK(activity!!, resources.getString(R.string.whoops), it.result.message)
                        }

                    }
                    // A missing base URL starts BaseUrlTask again and reports a server error.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    BaseInterface.SERVER_ERROR -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    }
                }
            }
            // Closes the progress dialog on both success and failure.
            onPostUpdateData(it.requestType)
        }

        updateDataViewModel!!.successData.observe(this@LogIn, updateDataObserver)
    }

    /**
     * Replaces any progress dialog already showing with a new one, so only one is on screen.
     * login() calls this before each fetch, and onPostUpdateData closes the dialog.
     */
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress?.let {
            if (it.isShowing) it.dismiss()
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    /**
     * Holds the request fields; each login() call clears and refills it from userDTO.
     */
    override val upValues = HashMap<String, String>()

    override var updateDataViewModel: UpdateDataViewModel? = null

    /**
     * A getter with side effects: it refills an empty fcmToken and shows one validation dialog
     * listing every rule that failed. For example, a 5-character password fails the 6 to 20 length
     * rule, while 6 characters pass.
     */
    private val isValid: Boolean
        get() {
            val error_message = ArrayList<String>()
            var isValid = true
            if (TextUtils.isEmpty(fcmToken)) {
                fcmToken = appSession!!.fcmToken
            }
            if (TextUtils.isEmpty(email)) {
                error_message.add(resources.getString(R.string.email_address))
                isValid = false
            } else if (!utilities!!.checkEmail(email)) {
                error_message.add(resources.getString(R.string.email_invalid))
                isValid = false
            }
            if (TextUtils.isEmpty(password)) {
                error_message.add(resources.getString(R.string.password))
                isValid = false
            } else if (password.length < 6 || password.length > 20) {
                error_message.add(resources.getString(R.string.password_invalid))
                isValid = false
            }
            if (!isValid) {
                dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), error_message)
            }

            return isValid
        }

    /**
     * If a target fragment was set with a non-zero request code, it reports RESULT_OK with an
     * empty Intent, whatever way this screen was closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * Returns early when the phone-state permission is missing; onRequestPermissionsResult calls
     * login() again once it is granted. It then refreshes the device values and copies userDTO
     * into upValues. The request type follows socialKey: a Facebook id such as "123" gives
     * "login-social", and an empty key gives "login".
     */
    internal fun login() {
        if (!checkPermission(arrayOf(Manifest.permission.READ_PHONE_STATE), arrayOf(BaseInterface.PHONE_STATE)))
            return
        deviceKey = utilities!!.deviceId
        deviceInfo = utilities!!.deviceInfo.toString()
        userDTO.deviceKey = deviceKey
        userDTO.deviceInfo = deviceInfo
        upValues.clear()
        upValues["email"] = userDTO.email
        upValues["password"] = userDTO.password
        upValues["device_key"] = userDTO.deviceKey
        upValues["device_type"] = "android"
        upValues["profile_image"] = userDTO.image
        upValues["first_name"] = userDTO.firstName
        upValues["last_name"] = userDTO.lastName
        upValues["notification_key"] = userDTO.notificationKey
        upValues["device_info"] = userDTO.deviceInfo
        upValues["social_key"] = userDTO.socialKey
        upValues["social_type"] = userDTO.socialType
        upValues["mobile_number"] = userDTO.mobile
        upValues["country_code"] = userDTO.countryCode

        if (userDTO.socialKey.isNotEmpty()) {
            checkPreUpdateData("login-social")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "login-social")
        } else {
            checkPreUpdateData("login")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "login")
        }
    }


    /**
     * If the permission is denied and no rationale may be shown, askForRationale runs. An empty
     * grantResults does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BaseInterface.PHONE_STATE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    askForRationale()
                }
            } else {
                deviceKey = utilities!!.deviceId
                deviceInfo = utilities!!.deviceInfo.toString()
                login()
            }
        }
    }

    /**
     * Runs for activity results, including the Facebook login activity. It sets up the header and
     * view again before handing the data to callbackManager, which passes Facebook results on to
     * facebookCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    // Digests the app's signing certificates; the digests are not used further.
    private fun getKeyHash() {
        try {
            val info = activity!!.packageManager.getPackageInfo(
                    activity!!.packageName,
                    PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }


    // Loads what follows the user's newest stored message, or the whole history when none is stored.
    internal fun loadChatHistory(activity: FragmentActivity) {
        try {
            // Nothing loads when no user is stored or the fragment is detached; the observer calls
            // this right after saving the session user.
            if (appSession!!.user == null || context == null) return
            AutoLoginTask(activity).loadChatHistory()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
