/*
 * Lets the user set a new password and sends it, together with mobile details from a UserDTO
 * passed in as JSON arguments, to UpdateDataViewModel. onCreate gets the view model and registers
 * an observer on its result LiveData before any view exists, so results are handled through one
 * path. A tap on cvButton reads both fields, validates them with isValid, fills upValues, shows a
 * progress dialog and calls fetchData with the "new-password" request type. The observer dismisses
 * the progress dialog and then either goes to Welcome or shows an error dialog. Each tapped view
 * loses its click listener until validation fails or the request fails, which blocks repeated
 * taps.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.UserDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

import kotlinx.android.synthetic.main.update_password.view.*

@Suppress("DEPRECATION")
class UpdatePassword : BaseFragment(), View.OnClickListener, UpdateDataView {

    override val upValues = HashMap<String, String>()
    override var updateDataViewModel: UpdateDataViewModel? = null

    private var newPassword = ""
    private var confirmPassword = ""
    private var type = ""
    // Starts as a fresh UserDTO and is replaced only when the arguments carry json_data; onClick
    // reads its mobile fields for the request.
    private var userDTO: UserDTO? = UserDTO()

    // Collects every failed rule before showing one dialog. For example, new "abc" with an empty
    // confirm field reports only confirm_password, because the 6 to 20 length check sits in the
    // else branch. New "abc" with confirm "abc" reports only new_password_valid.
    private fun isValid(): Boolean {
        var valid = true
        val errors = ArrayList<String>()

        if (TextUtils.isEmpty(newPassword)) {
            valid = false
            errors.add(resources.getString(R.string.new_password))
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            valid = false
            errors.add(resources.getString(R.string.confirm_password))
        } else if (newPassword.length < 6 || newPassword.length > 20) {
            valid = false
            errors.add(resources.getString(R.string.new_password_valid))
        }

        // The mismatch check needs both fields to be non-empty, so an empty field is reported once
        // and not also as a mismatch.
        if (newPassword.isNotEmpty() && confirmPassword.isNotEmpty() && newPassword != confirmPassword) {
            valid = false
            errors.add(resources.getString(R.string.password_not_match))
        }

        if (!valid) {
            dialogValidation(activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title), errors)
        }

        return valid
    }

    override fun initUpdateData() {
        try {
            // Dismisses the progress dialog for every non-null result, and null results are
            // ignored. On success the snackbar shows the server message and Welcome replaces this
            // screen.
            val updateDataObserver = Observer<LiveDataResult?> { result ->
                if (result == null) {
                    return@Observer
                }

                onPostUpdateData(result.requestType)
                if (result.isSuccess) {
                    (activity as StartActivity).showSnackBar(result.result.message)

                    // Clearing the back stack first means Back from Welcome does not return to
                    // this form.
                    clearBackStack()
                    replaceFragmentWithoutBack(R.id.container, Welcome(), "Welcome")
                } else {
                    // onClick detached this listener, so it is put back here to allow another try
                    // after a failure.
                    view!!.cvButton.setOnClickListener(this)
                    // Codes -1 and 400 show the server's message, and the BaseInterface codes show
                    // fixed strings. Any other errorType shows no dialog, but the button is still
                    // re-enabled.
                    when (result.errorType) {
                        -1 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops),
                                result.result.message)
                        }
                        400 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops),
                                result.result.message)
                        }
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error))
                        }
                        BaseInterface.USER_INFO_MISSING -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing))
                        }
                        BaseInterface.SERVER_ERROR -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error))
                        }
                        BaseInterface.NETWORK_ERROR -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error))
                        }
                    }
                }
            }

            // Observing with the fragment as lifecycle owner ties delivery to this fragment's
            // lifecycle; any exception during setup is only printed.
            updateDataViewModel!!.getSuccessData().observe(this, updateDataObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Dismisses a dialog that is already showing before creating a new one, so only one progress
    // dialog stays on screen.
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }

        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    // The view model and observer are set up before the arguments are parsed, so they do not
    // depend on json_data being present.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        initUpdateData()

        bundle = arguments
        // The user passed in as JSON supplies the mobile details for the request
        if (bundle != null) {
            val jsonData = bundle!!.getString("json_data")
            if (jsonData != null) {
                // This local holds the reflected UserDTO type that Gson needs; it is separate from
                // the type field.
                val type = object : TypeToken<UserDTO>() {}.type
                userDTO = Gson().fromJson<UserDTO>(jsonData, type)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.update_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept in mgr so onClick can hide the soft keyboard.
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        initHeader()
        initView()
    }

    private fun initHeader() {
        (activity as StartActivity).setHeaderVisibility(View.GONE)
    }

    // Both password fields are masked with PasswordTransformationMethod and shown in the default
    // typeface. Their input is limited by filter and a 20-character LengthFilter.
    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            view!!.cvButton.setOnClickListener(this)
            view!!.ivBack.setOnClickListener(this)

            view!!.etNewPassword.typeface = Typeface.DEFAULT
            view!!.etNewPassword.transformationMethod = PasswordTransformationMethod()
            view!!.etNewPassword.filters = arrayOf(filter, InputFilter.LengthFilter(20))

            view!!.etConfirmPassword.typeface = Typeface.DEFAULT
            view!!.etConfirmPassword.transformationMethod = PasswordTransformationMethod()
            view!!.etConfirmPassword.filters = arrayOf(filter, InputFilter.LengthFilter(20))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        try {
            // The listener is removed before any work. It is restored at once if validation fails,
            // or by the observer if the request fails. On success this screen is replaced.
            v.setOnClickListener(null)
            mgr!!.hideSoftInputFromWindow(view!!.windowToken, 0)
            // Back skips validation and goes straight to Welcome with a cleared back stack.
            if (v === view!!.ivBack) {
                clearBackStack()
                replaceFragmentWithoutBack(R.id.container, Welcome(), "Welcome")
            } else if (v === view!!.cvButton) {
                newPassword = view!!.etNewPassword.text.toString()
                confirmPassword = view!!.etConfirmPassword.text.toString()

                if (!isValid()) {
                    v.setOnClickListener(this)
                    return
                }

                mgr!!.hideSoftInputFromWindow(v.windowToken, 0)

                // Cleared so that no key from an earlier attempt is sent again.
                upValues.clear()
                upValues["password"] = newPassword
                upValues["mobile_verification_code"] = userDTO!!.mobileVerificationCode
                upValues["country_code"] = userDTO!!.countryCode
                upValues["mobile_number"] = userDTO!!.mobile
                upValues["type"] = type

                // The progress dialog is shown before fetchData, and the observer dismisses it
                // when the result arrives.
                checkPreUpdateData("new-password")
                updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "new-password")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Reports RESULT_OK with an empty Intent to a target fragment, but only when one is set
        // with a non-zero request code.
        if (targetFragment != null && targetRequestCode != 0)
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result can arrive while the fragment has no activity. Returning early avoids the
        // StartActivity cast in initHeader.
        if (activity == null)
            return

        // Hides the activity header again, because it may have been made visible while another
        // screen was on top.
        initHeader()
    }
}
