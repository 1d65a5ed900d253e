/*
 * Collects a business's name, type, description, phone and a picked location, then submits them
 * through UpdateDataViewModel as an "edit-profile" request. onCreate gets the view model and
 * registers the result observer, and onViewCreated wires the click listeners. Tapping the location
 * opens AddressSearch with this fragment as its target, and the chosen address comes back through
 * onActivityResult into the location fields and label. Tapping the button reads the text fields,
 * validates them, builds upValues, shows a progress dialog and fetches. The observer then either
 * returns to MainActivity or re-enables the button and shows an error dialog.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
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
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.AddressDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import java.util.ArrayList
import java.util.HashMap

class AddBusiness : BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Set in onCreate before initUpdateData runs, because the observer registration and every
     * submit dereference it with !!.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    var businessName = ""
    var businessType = ""
    var businessPhone = ""
    /**
     * The country, state and city names and ids, together with latitude, longitude and streetNo,
     * are filled only by the AddressSearch result in onActivityResult.
     */
    var country = ""
    var countryId = ""
    var state = ""
    var stateId = ""
    var city = ""
    var cityId = ""
    var latitude = ""
    var longitude = ""
    var selectionMode = ""
    var location = ""
    var streetNo = ""
    var aboutBusiness = ""
    /**
     * Request parameters for the edit-profile call, cleared and rebuilt on each submit that passes
     * validation.
     */
    override val upValues = HashMap<String, String>()

    /**
     * The view model must exist before initUpdateData, which observes its successData with this
     * fragment as the lifecycle owner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        initUpdateData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.add_bussiness, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView runs here and again after each address result, so listeners are reattached
        // whenever this view is shown.
        initHeader()
        initView()
    }

    private fun initHeader() {
        if (activity == null) {
        }
    }

    private fun initView() {
        try {
            // requireView throws if no view exists yet; that exception is caught and printed
            // below, and a layout without cvButton just leaves every listener unset.
            if (this.requireView().findViewById<CardView>(R.id.cvButton) == null)
                return

            requireView().findViewById<TextView>(R.id.tvSkip).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            // The card and the label inside it both open the address search.
            requireView().findViewById<CardView>(R.id.llLocation).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvLocation).setOnClickListener(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The clicked view is matched by identity against views looked up again from the current
     * layout, so a null or unknown view falls through with no action.
     */
    override fun onClick(v: View?) {
        try {
            if (v === this.requireView().findViewById<TextView>(R.id.tvSkip)) {
                // Skip leaves without saving anything, bringing MainActivity forward and finishing
                // the host activity.
                val intent = Intent(activity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                this.startActivity(intent)
                this.activity!!.finish()

            } else if (v === this.requireView().findViewById<CardView>(R.id.llLocation) || v === this.requireView().findViewById<TextView>(R.id.tvLocation)) {
                try {
                    // Without coarse location permission the click ends here. LOCATION_PERMISSION is
                    // the request code passed with the permission check.
                    if (!checkPermission(
                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                            arrayOf(BaseInterface.LOCATION_PERMISSION)
                        )
                    ) {
                        return
                    }

                    selectionMode = "departure"
                    bundle = Bundle()

                    // Pass the currently chosen address to the search screen
                    if (location.isNotEmpty()) {
                        // The current address is marked checked and typed "departure" so the
                        // search screen can show it as the existing choice.
                        val addressDTO = AddressDTO()
                        addressDTO.isChecked = true
                        addressDTO.location = location
                        addressDTO.latitude = latitude.toDouble()
                        addressDTO.longitude = longitude.toDouble()
                        addressDTO.country = country
                        addressDTO.countryId = countryId
                        addressDTO.state = state
                        addressDTO.stateId = stateId
                        addressDTO.city = city
                        addressDTO.cityId = cityId
                        addressDTO.streetNo = streetNo

                        addressDTO.type = "departure"

                        bundle!!.putString("json_data", Gson().toJson(addressDTO))
                    }

                    bundle!!.putString("from", "start")

                    fragment = AddressSearch()
                    fragment!!.arguments = bundle
                    // Setting this fragment as target makes the search's result arrive in
                    // onActivityResult under this request code.
                    fragment!!.setTargetFragment(this, BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS)
                    // The search is added over the container without removing this fragment, so
                    // the fields typed so far stay in place.
                    addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (v === this.requireView().findViewById<CardView>(R.id.cvButton)) {
                businessName =
                    this.requireView().findViewById<EditText>(R.id.etBusinessName).text.toString()
                businessType =
                    this.requireView().findViewById<EditText>(R.id.etBusinessType).text.toString()
                aboutBusiness =
                    this.requireView().findViewById<EditText>(R.id.etAboutBusiness).text.toString()
                businessPhone =
                    this.requireView().findViewById<EditText>(R.id.etBusinessMobile).text.toString()
                // Location is taken from the label text that onActivityResult formats, not from
                // the raw location returned by the search.
                location = this.requireView().findViewById<TextView>(R.id.tvLocation).text.toString()

                if (!isValid()) {
                    // An invalid form leaves the button clickable so the user can correct the
                    // fields and retry.
                    v!!.setOnClickListener(this)
                    return
                }

                // Removing the listener blocks a second submit while the request runs; the
                // observer reattaches it on failure, and on success the activity finishes.
                v!!.setOnClickListener(null)

                upValues.clear()
                // The token comes from the session's current user; the !! throws if none is
                // stored, and the outer catch prints it.
                upValues["token"] = appSession!!.user!!.token
                upValues["business_name"] = businessName
                upValues["business_city"] = city
                upValues["business_phone_number"] = businessPhone
                upValues["business_type"] = businessType
                upValues["about_business"] = aboutBusiness
                upValues["business_state"] = state
                upValues["business_state_id"] = stateId
                upValues["business_country"] = country
                upValues["business_country_id"] = countryId
                upValues["business_city_id"] = cityId
                // The near-place value is the full formatted label, including street number, city,
                // state and country.
                upValues["business_near_place"] = location
                upValues["business_street_number"] = streetNo
                upValues["business_lat"] = latitude
                upValues["business_long"] = longitude

                // The progress dialog is shown before the fetch and dismissed in onPostUpdateData
                // when the observer receives the result.
                checkPreUpdateData("edit-profile")
                updateDataViewModel!!.fetchData(
                    upValues,
                    appSession!!,
                    utilities!!,
                    "edit-profile"
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Every empty field is checked rather than stopping at the first one, so one dialog lists all
     * problems; with name and phone empty, errorMessages holds two labels and valid is false.
     */
    private fun isValid(): Boolean {
        var valid = true
        val errorMessages = ArrayList<String>()
        if (TextUtils.isEmpty(businessName)) {
            errorMessages.add(this.resources.getString(R.string.business_name))
            valid = false
        }

        if (TextUtils.isEmpty(businessType)) {
            errorMessages.add(this.resources.getString(R.string.business_type))
            valid = false
        }

        if (TextUtils.isEmpty(aboutBusiness)) {
            errorMessages.add(this.resources.getString(R.string.about_business))
            valid = false
        }

        if (TextUtils.isEmpty(businessPhone)) {
            errorMessages.add(this.resources.getString(R.string.business_phone))
            valid = false
        }

        if (TextUtils.isEmpty(location)) {
            errorMessages.add(this.resources.getString(R.string.location))
            valid = false
        }

        if (!valid)
            dialogValidation(
                activity!!,
                this.resources.getString(R.string.validation_title),
                this.resources.getString(R.string.validation_sub_title),
                errorMessages
            )

        return valid
    }

    /**
     * The observer is registered once in onCreate and handles every edit-profile result for this
     * fragment's lifetime.
     */
    override fun initUpdateData() {
        try {
            val updateDataObserver = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    // Success clears the task back to MainActivity and finishes this activity, so
                    // the button listener is not restored on this path.
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                    this.startActivity(intent)
                    this.activity!!.finish()

                } else {
                    // Failure restores the submit listener that was removed before the request.
                    this.requireView().findViewById<CardView>(R.id.cvButton)
                        .setOnClickListener(this)

                    // Codes -1 and 400 show the server's own message, the named BaseInterface
                    // codes show fixed strings, and any other code shows no dialog, though the
                    // progress dialog is still dismissed.
                    when (result.errorType) {
                        -1 -> dialogOK(
                            activity!!,
                            this.resources.getString(R.string.whoops),
                            result.result.message
                        )

                        400 -> dialogOK(
                            activity!!,
                            this.resources.getString(R.string.whoops),
                            result.result.message
                        )

                        BaseInterface.SERVER_ERROR -> dialogOK(
                            activity!!,
                            this.resources.getString(R.string.whoops),
                            this.resources.getString(R.string.server_error)
                        )

                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!,
                            this.resources.getString(R.string.whoops),
                            this.resources.getString(R.string.network_error)
                        )

                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!,
                            this.resources.getString(R.string.whoops),
                            this.resources.getString(R.string.user_info_missing)
                        )

                        // A missing base URL starts BaseUrlTask, then shows the same server-error
                        // dialog as SERVER_ERROR.
                        BaseInterface.BASE_URL_MISSING -> {
                            // Refresh the base URL before reporting the server error
                            BaseUrlTask(
                                activity!!,
                                false
                            ).getData()
                            dialogOK(
                                activity!!,
                                this.resources.getString(R.string.whoops),
                                this.resources.getString(R.string.server_error)
                            )
                        }
                    }
                }

                // This runs on both success and failure, so the progress dialog is always closed.
                onPostUpdateData(result.requestType)
            }

            updateDataViewModel!!.successData.observe(this, updateDataObserver)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any dialog still showing is dismissed first, so repeated submits never stack two progress
     * dialogs.
     */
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

    /**
     * When this fragment was opened with a target and a nonzero request code, that target receives
     * RESULT_OK with an empty Intent as this fragment is destroyed.
     */
    override fun onDestroy() {
        if (targetFragment != null && targetRequestCode != 0)
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        initHeader()
        initView()

        // REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS is the request code set on AddressSearch as the
        // target fragment, so only its result lands here.
        if (requestCode == BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS) {
            // A null Intent or null extras leaves the fields unchanged; non-null extras hide the
            // keyboard first, even when they carry no latitude.
            if (data == null)
                return

            val bundle = data.extras

            if (bundle != null) {

                mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)

                if (!bundle.containsKey("latitude"))
                    return

                // Once latitude is present, all ten keys are expected as non-null strings, and the
                // !! makes any missing one throw here.
                latitude = bundle.getString("latitude")!!
                longitude = bundle.getString("longitude")!!
                country = bundle.getString("country")!!
                countryId = bundle.getString("country_id")!!
                state = bundle.getString("state")!!
                stateId = bundle.getString("state_id")!!
                city = bundle.getString("city")!!
                cityId = bundle.getString("city_id")!!
                location = bundle.getString("location")!!
                streetNo = bundle.getString("street_no")!!

                // With streetNo "4", location "l", city "c", state "s" and country "k", the label
                // text is "4, l c, s, k" before upperCaseFirst; without a street number it is "l
                // c, s, k".
                requireView().findViewById<TextView>(R.id.tvLocation).text =
                    if (streetNo.isNotEmpty())
                        Utilities.upperCaseFirst("$streetNo, $location $city, ${state}, $country")
                    else
                        Utilities.upperCaseFirst("$location ${city}, ${state}, $country")
            }
        }
    }
}
