/*
 * A settings screen collects the old, new and confirmation passwords, checks them locally, and
 * sends a "change-password" request through UpdateDataViewModel. onCreate obtains the view model,
 * and onViewCreated sets up the session, utilities and keyboard manager, then registers the result
 * observer before building the header and fields. A tap on the update button fills upValues, shows
 * a progress dialog and calls fetchData. The observer dismisses that dialog, then on success
 * stores the new password in the session and goes back, or else shows an error dialog chosen by
 * errorType.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.change_password.*

@Suppress("DEPRECATION")
class ChangePassword : BaseFragment(), View.OnClickListener, UpdateDataView {
    override var updateDataViewModel: UpdateDataViewModel? = null
    // Request parameters, cleared and refilled on every submit so no keys from an earlier attempt
    // remain.
    override val upValues: HashMap<String, String> = HashMap()
    private var oldPassword = ""
    // Read again by the result observer, which saves this value into the session once the server
    // accepts the change.
    private var newPassword = ""
    private var confirmPassword = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        // Scoped to this fragment, so the same view model instance is returned while the
        // fragment's owner scope lives.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Registers the observer that later closes the progress dialog and handles the result, so
        // it runs before any tap can start a request.
        initUpdateData()
        initHeader()
        initView()
    }

    private fun initHeader() {
        (activity as MainActivity).apply {
            setHeaderVisibility(View.VISIBLE)
            setHeaderTitle(getString(R.string.change_password))
            setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    private fun initView() {
        dialogProgress = DialogProgress(activity!!)
        etOldPassword.typeface = Typeface.DEFAULT
        etOldPassword.transformationMethod = PasswordTransformationMethod()
        // Every field is masked and capped at 20 characters, matching the upper bound that isValid
        // enforces on the new password.
        etOldPassword.filters = arrayOf(filter, InputFilter.LengthFilter(20))
        etNewPassword.typeface = Typeface.DEFAULT
        etNewPassword.transformationMethod = PasswordTransformationMethod()
        etNewPassword.filters = arrayOf(filter, InputFilter.LengthFilter(20))
        etConfirmPassword.typeface = Typeface.DEFAULT
        etConfirmPassword.transformationMethod = PasswordTransformationMethod()
        etConfirmPassword.filters = arrayOf(filter, InputFilter.LengthFilter(20))
        tvupdate.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == tvupdate) {
            oldPassword = etOldPassword.text.toString()
            newPassword = etNewPassword.text.toString()
            confirmPassword = etConfirmPassword.text.toString()
            if (!isValid())
                return
            oldPassword = etOldPassword.text.toString()
            newPassword = etNewPassword.text.toString()
            confirmPassword = etConfirmPassword.text.toString()
            if (!isValid())
                return
            // Hides the keyboard before the progress dialog appears.
            mgr!!.hideSoftInputFromWindow(v.windowToken, 0)
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["old_password"] = oldPassword
            upValues["new_password"] = newPassword
            upValues["confirm_password"] = confirmPassword
            // Shows progress before the request starts; onPostUpdateData dismisses it when a
            // result arrives.
            checkPreUpdateData("change-password")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "change-password")
        }
    }

    // Runs every check instead of stopping at the first failure, so one dialog lists all problems.
    // With old empty, new "abc" and confirm "abd" it collects three messages: old_password,
    // new_password_valid and password_not_match.
    private fun isValid(): Boolean {
        var valid = true
        val invalidMessage = ArrayList<String>()
        when {
            oldPassword.isEmpty() -> {
                valid = false
                invalidMessage.add(resources.getString(R.string.old_password))
            }
        }
        when {
            newPassword.isEmpty() -> {
                valid = false
                invalidMessage.add(resources.getString(R.string.new_password))
            }
        }
        when {
            // Because these branches share one when, the length rule is checked only if the
            // confirmation is filled in. An empty confirmation with new "abc" reports only the
            // missing confirmation. A filled confirmation with an empty new password adds the
            // length message too, since 0 is below 6.
            confirmPassword.isEmpty() -> {
                valid = false
                invalidMessage.add(resources.getString(R.string.confirm_password))
            }
            newPassword.length < 6 || newPassword.length > 20 -> {
                valid = false
                invalidMessage.add(resources.getString(R.string.new_password_valid))
            }
        }
        when {
            // Rejects a new password equal to the old one, checked only when both are non-empty so
            // an empty field is not reported twice.
            oldPassword.isNotEmpty() && newPassword.isNotEmpty() && oldPassword == newPassword -> {
                valid = false
                invalidMessage.add(resources.getString(R.string.password_match))
            }
        }
        when {
            confirmPassword.isNotEmpty() && newPassword.isNotEmpty() && newPassword != confirmPassword -> {
                valid = false
                invalidMessage.add(resources.getString(R.string.password_not_match))
            }
        }
        if (!valid) dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), invalidMessage)
        return valid
    }

    override fun initUpdateData() {
        // Null results are skipped. Every other result first closes the progress dialog whatever
        // its outcome.
        observeOnce(updateDataViewModel!!.successData, Observer { result ->
            if (result == null) return@Observer
            onPostUpdateData(result.requestType)
            if (result.isSuccess) {
                // The stored session password changes only after the server reports success.
                appSession!!.password = newPassword
                (activity as MainActivity).showSnackBar(result.result.message)
                activity!!.onBackPressed()
            } else {
                when (result.errorType) {
                    -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                    400 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                    BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        // Re-fetch the base URL, then report the server error
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        })
    }

    override fun checkPreUpdateData(requestType: String) {
        // Closes any dialog still showing before creating a new one, so repeated submits never
        // stack progress dialogs.
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    override fun onDestroy() {
        // A request code of 0 counts as no pending request, so RESULT_OK goes back only to a
        // target fragment that set a code.
        if (targetFragment != null && targetRequestCode != 0)
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        super.onDestroy()
    }
}
