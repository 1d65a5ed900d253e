/*
 * Collects a mobile number and country code for password recovery and passes them as JSON to a
 * VerificationFB fragment of type "forgot-password". Tapping the country code opens a
 * CountrySearch dialog whose listener stores the digits-only phone code. Tapping the card
 * validates the number before filling userDTO. An observer registered in onCreate handles
 * UpdateDataViewModel results: on success it copies the verification code into userDTO and opens
 * VerificationFB the same way; on failure it shows a dialog chosen by errorType.
 * checkPreUpdateData shows the progress dialog, and onPostUpdateData dismisses it after every
 * result.
 */
package com.it.postman.ui

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.UserDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

class ForgotPassword: BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView {

    override val upValues: HashMap<String, String> = hashMapOf()
    /**
     * Null until onCreate assigns it; initUpdateData dereferences it with !!.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null

    private var mobileNo = ""
    /**
     * Used until a country is picked. It always holds digits only and is shown with a "+" prefix.
     */
    private var countryCode = "1"

    /**
     * Reused across submits: mobile and countryCode are overwritten on each tap, and
     * mobileVerificationCode is set by the result observer.
     */
    private var userDTO = UserDTO()

    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        @SuppressLint("SetTextI18n")
        override fun onComplete(countryDTO: CountryDTO) {
            countryCode = countryDTO.phoneCode
            // Strips everything but digits, e.g. "+44" becomes "44" and "1-264" becomes "1264".
            countryCode = countryCode.replace("[^0-9]".toRegex(), "")
            requireView().findViewById<TextView>(R.id.tvCountryCode).text = "+$countryCode"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        bundle = arguments
        @Suppress("SpellCheckingInspection")
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Scopes the view model to this fragment. It must be assigned before initUpdateData, which
        // observes its LiveData.
        updateDataViewModel = ViewModelProviders.of(this@ForgotPassword).get(UpdateDataViewModel::class.java)
        initUpdateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // utilities is set here, so onClick's country list depends on the view having been
        // created.
        appSession = AppSession.getInstance(requireContext())
        utilities = Utilities.getInstance(requireContext())
        initHeader()
        initView()
    }

    private fun initHeader() {

        if (activity == null) { return }
        (activity as StartActivity?)!!.setHeaderVisibility(View.VISIBLE)
    }

    private fun initView() {
        try {
            // A new DialogProgress is built every time initView runs, including after each
            // onActivityResult.
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<CardView>(R.id.cvSignUp).setOnClickListener(this@ForgotPassword)
            requireView().findViewById<TextView>(R.id.tvCountryCode).setOnClickListener(this@ForgotPassword)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {
        try {

            @Suppress("CascadeIf")
            if (view == requireView().findViewById<TextView>(R.id.tvCountryCode)) {

                val countryList = utilities!!.countryList
                // With an empty list no dialog opens, and the tap does nothing.
                if (countryList.isNotEmpty()) {

                    val countrySearch = CountrySearch(activity!!, countryList)
                    countrySearch.setOnCompleteListener(onCompleteListener)
                    countrySearch.show()
                }

            } else if (view == requireView().findViewById<CardView>(R.id.cvSignUp)) {

                // Detaching the listener blocks repeated taps during a submit. It is restored at
                // once if validation fails; otherwise it returns when onActivityResult re-runs
                // initView.
                view.setOnClickListener(null)

                mobileNo = requireView().findViewById<EditText>(R.id.etMobileNumber).text.toString()

                if (!isValid()) { view.setOnClickListener(this); return }

                userDTO.mobile = mobileNo
                userDTO.countryCode = countryCode

                fragment = VerificationFB()
                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(userDTO))
                bundle!!.putString("type", "forgot-password")
                fragment!!.arguments = bundle
                // With request code 9090, VerificationFB's onDestroy calls this fragment's
                // onActivityResult, which re-attaches the header and listeners.
                fragment!!.setTargetFragment(this@ForgotPassword, 9090)

                addFragmentWithoutRemove(R.id.container, fragment!!, "VerificationFB")
                // Hides the keyboard that was opened for the number field.
                mgr!!.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.etMobileNumber).windowToken, 0)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initUpdateData() {
        try {
            val resultObserver =
                Observer<LiveDataResult> { liveDataResult ->

                    if (liveDataResult.isSuccess) {

                        val user = liveDataResult.result.data as UserDTO

                        // Only the verification code is taken from the response; the number and
                        // country code already in userDTO are kept.
                        userDTO.mobileVerificationCode = user.mobileVerificationCode

                        bundle = Bundle()
                        bundle!!.putString("json_data", Gson().toJson(userDTO))
                        fragment = VerificationFB()
                        bundle = Bundle()
                        bundle!!.putString("json_data", Gson().toJson(userDTO))
                        bundle!!.putString("type", "forgot-password")
                        fragment!!.arguments = bundle
                        fragment!!.setTargetFragment(this@ForgotPassword, 9090)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "VerificationFB")

                    } else {
                        // -1 and 400 show the server's own message; the named BaseInterface errors
                        // show fixed string resources. Any other errorType shows no dialog.
                        when (liveDataResult.errorType) {
                            -1 -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                            }
                            400 -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                            }
                            BaseInterface.SERVER_ERROR -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                            }
                            BaseInterface.NETWORK_ERROR -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                            }
                            BaseInterface.USER_INFO_MISSING -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                            }
                            BaseInterface.BASE_URL_MISSING -> {
                                // For BASE_URL_MISSING the base URL is fetched again before the
                                // error dialog is shown.
                                BaseUrlTask(activity!!, false).getData()
                                dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                            }
                        }
                    }

                    // Runs after both success and failure, so the progress dialog is always
                    // dismissed.
                    onPostUpdateData(liveDataResult.requestType)
                }
            // The observer is tied to this fragment's lifecycle, so results are delivered only
            // while it is active, and it is removed on destroy.
            updateDataViewModel!!.getSuccessData().observe(this@ForgotPassword, resultObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun checkPreUpdateData(requestType: String) {
        // Dismisses any dialog still showing before creating a new one, so that only one is
        // visible.
        dialogProgress?.let { if(it.isShowing) it.dismiss() }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress?.let { if(it.isShowing) it.dismiss() }
    }

    /*================================================
    *================ [ END API CALLS ]===============
    *================================================
    */

    /*================================================
    *================ [ BEGIN VALIDATION ]============
    *================================================
    */

    private fun isValid() : Boolean {

        // Collects the labels of failing fields for dialogValidation.
        val errList = java.util.ArrayList<String>() // Stores error values

        // The only rule is non-empty text; any non-empty input passes. E.g. "" adds the
        // mobile_number label, shows the dialog, and returns false.
        val flag = when {
            TextUtils.isEmpty(mobileNo) -> {
                errList.add(resources.getString(R.string.mobile_number))
                false
            }
            else -> { true }
        }

        if (!flag)
            dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), errList)
        return flag

    }

    /*================================================
    *================== [ END VALIDATION ]============
    *================================================
    */

    override fun onDestroy() {
        // ForgotPassword reports RESULT_OK to its own target in the same way as FaqDetails: only
        // when a target and a nonzero code were set.
        if (targetFragment != null) {
            if (targetRequestCode != 0) {
                targetFragment?.onActivityResult(targetRequestCode, RESULT_OK, Intent())
            }
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Called when VerificationFB is destroyed. It shows the header again and re-attaches both
        // click listeners, restoring the one removed on submit.
        initHeader()
        initView()
    }
}
