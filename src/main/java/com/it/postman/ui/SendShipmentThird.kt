/*
 * Shows the third step of sending a shipment: sender and receiver names, phones, meeting addresses
 * and a note for the courier, prefilled from the in-progress request kept in AppSession. Tapping a
 * location row opens AddressSearch as a target fragment, and the chosen address comes back through
 * onActivityResult into whichever side selectionMode names. The submit card validates the form,
 * copies it into tempRequestDTO and saves that back to the session. It then either opens
 * MatchingTrips or, when an existing package is being edited, posts every field through
 * UpdateDataViewModel with request type update-package. The observer set up in initUpdateData
 * shows an error dialog or, on success, resets the session request and calls clearBackStack for
 * the two earlier steps.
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

import androidx.drawerlayout.widget.DrawerLayout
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
import com.it.postman.dto.TempRequestDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.Utilities

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Acts as its own click listener for the location rows and the submit card, and as the
 * UpdateDataView that owns the progress dialog around the update call. Lifecycle order matters:
 * onCreate builds the view model and loads tempRequestDTO, then onViewCreated registers the
 * observer and fills the form.
 */
class SendShipmentThird : BaseFragment(), View.OnClickListener, UpdateDataView {
    /**
     * Created in onCreate. initUpdateData and sendPackage both dereference it with !!, so they
     * rely on onCreate having run without an exception first.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request body for the update call. sendPackage clears it and refills every key before each
     * send, so values from an earlier attempt never carry over.
     */
    override val upValues = HashMap<String, String>()
    /**
     * Working copy of the multi-step request, replaced in onCreate by the session's tempRequest.
     * The submit handler writes the form back into it and stores it in the session again.
     */
    private var tempRequestDTO = TempRequestDTO()

    /**
     * Holds departure or arrival. It is set just before AddressSearch opens and read in
     * onActivityResult to pick which side the result fills. Any other value, including the initial
     * empty string, sends the result to the receiver fields.
     */
    private var selectionMode = ""

    /**
     * Sender name and mobile are read from the EditTexts at submit time. The address parts and
     * coordinates are filled only by initView, setData and onActivityResult, never typed directly.
     */
    private var nameSender = ""
    private var mobileSender = ""
    private var meetUpSender = ""
    private var streetNoSender = ""
    private var countrySender = ""
    private var countrySenderId = ""
    private var stateSender = ""
    private var stateSenderId = ""
    private var citySender = ""
    private var citySenderId = ""
    /**
     * Coordinates stay 0.0 until a departure value or a picker result sets them.
     */
    private var latitudeSender = 0.0
    private var longitudeSender = 0.0

    /**
     * The receiver block mirrors the sender block. deliveryBoyNote holds the free-text instruction
     * shown in etInstruction.
     */
    private var nameReceiver = ""
    private var mobileReceiver = ""
    private var meetUpReceiver = ""
    private var streetNoReceiver = ""
    private var deliveryBoyNote = ""
    private var countryReceiver = ""
    private var countryReceiverId = ""
    private var stateReceiver = ""
    private var stateReceiverId = ""
    private var cityReceiver = ""
    private var cityReceiverId = ""
    private var latitudeReceiver = 0.0
    private var longitudeReceiver = 0.0

    /**
     * Registers the result observer for the update-package request. It runs from onViewCreated, so
     * the listener is in place before sendPackage can be reached from a tap.
     */
    override fun initUpdateData() {
        try {
            // Every branch ends in onPostUpdateData, so the progress dialog opened by
            // checkPreUpdateData is dismissed on success and on each error code alike.
            val resultObserver = Observer<LiveDataResult> { liveDataResult ->
                if (liveDataResult.isSuccess) {
                    // On success the session's in-progress request is replaced with an empty one,
                    // so the next shipment starts from blank fields. The tags of the two earlier
                    // steps are then passed to clearBackStack.
                    appSession!!.tempRequest = TempRequestDTO()
                    clearBackStack("SendShipmentFirst")
                    clearBackStack("SendShipmentSecond")
                } else {
                    // Codes -1 and 400 show the message the server sent. The named BaseInterface
                    // codes show a fixed string resource. Any other code shows no dialog at all.
                    when (liveDataResult.errorType) {

                        -1 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )

                        400 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            liveDataResult.result.message
                        )

                        BaseInterface.SERVER_ERROR -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )

                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )

                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )

                        BaseInterface.BASE_URL_MISSING -> {
                            // Refresh the base URL before reporting the server error
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }

                    }
                }
                // Runs after the branch above, with the request type the result carries rather
                // than a fixed string.
                onPostUpdateData(liveDataResult.requestType)
            }
            // observeOnce receives the view model's successData. Because of the catch, a missing
            // view model only prints a stack trace and leaves no observer registered.
            observeOnce(updateDataViewModel!!.successData, resultObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so repeated calls do not stack
     * progress dialogs. requestType is not used here.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    /**
     * Called from the observer for every result. It only hides the dialog and leaves navigation to
     * the observer.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
    }

    /**
     * Must run first: it sets up the view model, session, utilities, loaded request and input
     * manager that later methods use with !!. If the session holds no tempRequest, the !! on that
     * line throws and the catch prints it. mgr is then left null, so the hideSoftInputFromWindow
     * call in onViewCreated throws inside that method's own try, after the form has already been
     * filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            updateDataViewModel = ViewModelProviders.of(this).get(
                UpdateDataViewModel::class.java
            )
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            tempRequestDTO = appSession!!.tempRequest!!
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters here: the observer is registered before the form is filled. initView creates
     * the progress dialog and reads the tempRequestDTO loaded in onCreate.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            super.onViewCreated(view, savedInstanceState)
            initUpdateData()
            initHeader()
            initView()
            mgr!!.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates the layout whose ids initView, setData and onClick look up through requireView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.send_shipment_third, container, false)
    }

    /**
     * Returns early when detached; otherwise the host must be MainActivity, because the cast
     * throws for any other activity. The header shown here is hidden again in onDestroy, and
     * onActivityResult calls this method each time a child screen returns.
     */
    private fun initHeader() {
        if (activity == null) return
        val activity = activity as MainActivity
        activity.setHeaderVisibility(View.VISIBLE)
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val title = getString(R.string.send_shipment_details)
        activity.setHeaderTitle(title)
    }

    /**
     * Wires both the row container and its text for each location, so a tap on either opens the
     * picker. It then seeds the address fields from the route's departure and arrival values, so
     * the meeting points default to the trip ends.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<View>(R.id.cvFindPostman).setOnClickListener(this)
            requireView().findViewById<View>(R.id.llLocationSender).setOnClickListener(this)
            requireView().findViewById<View>(R.id.tvLocationSender).setOnClickListener(this)
            requireView().findViewById<View>(R.id.llLocationReceiver).setOnClickListener(this)
            requireView().findViewById<View>(R.id.tvLocationReceiver).setOnClickListener(this)

            countrySenderId = tempRequestDTO.departureCountryId
            countrySender = tempRequestDTO.departureCountry
            stateSenderId = tempRequestDTO.departureStateId
            stateSender = tempRequestDTO.departureState
            citySender = tempRequestDTO.departureCity
            citySenderId = tempRequestDTO.departureCityId
            meetUpSender = tempRequestDTO.departureLocation
            streetNoSender = tempRequestDTO.departureStreetNo
            latitudeSender = tempRequestDTO.departureLocationLatitude
            longitudeSender = tempRequestDTO.departureLocationLongitude

            countryReceiverId = tempRequestDTO.arrivalCountryId
            countryReceiver = tempRequestDTO.arrivalCountry
            stateReceiver = tempRequestDTO.arrivalState
            stateReceiverId = tempRequestDTO.arrivalStateId
            cityReceiver = tempRequestDTO.arrivalCity
            cityReceiverId = tempRequestDTO.arrivalCityId
            meetUpReceiver = tempRequestDTO.arrivalLocation
            streetNoReceiver = tempRequestDTO.arrivalStreetNo
            latitudeReceiver = tempRequestDTO.arrivalLocationLatitude
            longitudeReceiver = tempRequestDTO.arrivalLocationLongitude

            // For a logged-in user the sender name and mobile are prefilled. setData below may
            // overwrite them with saved values.
            if (appSession!!.user != null) {
                requireView().findViewById<EditText>(R.id.etNameSender).setText(
                    "${Utilities.upperCaseFirst(
                        appSession!!.user!!.firstName + " "
                                + appSession!!.user!!.lastName
                    )}"
                )
                requireView().findViewById<EditText>(R.id.etMobileSender).setText(
                    appSession!!.user!!.mobile
                )
            }

            // Saved contact data is restored when editing an existing package, or when senderName
            // is non-empty, which holds once the submit handler has stored this step before. A
            // first visit keeps only the prefilled user details.
            if (tempRequestDTO.isUpdate)
                setData()
            else {
                if (tempRequestDTO.senderName.isNotEmpty())
                    setData()

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Also relabels the submit button as update when the request has an id, so the same screen
     * serves both creation and edit.
     */
    private fun setData() {
        try {
            if (tempRequestDTO.id.isNotEmpty()){
                requireView().findViewById<TextView>(R.id.tvButton).text =
                    getString(R.string.update)
            }

            // meetUpReceiver is reloaded from arrivalLocation here. The receiver address parts
            // keep the values initView copied from the arrival fields.
            nameSender = tempRequestDTO.senderName
            mobileSender = tempRequestDTO.senderMobileNo
            nameReceiver = tempRequestDTO.receiverName
            meetUpReceiver = tempRequestDTO.arrivalLocation
            deliveryBoyNote = tempRequestDTO.deliveryBoyNote

            requireView().findViewById<EditText>(R.id.etInstruction)
                .setText(tempRequestDTO.deliveryBoyNote)

            requireView().findViewById<EditText>(R.id.etNameSender)
                .setText(tempRequestDTO.senderName)

            requireView().findViewById<EditText>(R.id.etMobileSender)
                .setText(tempRequestDTO.senderMobileNo)
            requireView().findViewById<EditText>(R.id.etNameReceiver)
                .setText(tempRequestDTO.receiverName)

            requireView().findViewById<EditText>(R.id.etMobileReceiver)
                .setText(tempRequestDTO.receiverMobileNo)
            requireView().findViewById<EditText>(R.id.etInstruction)
                .setText(tempRequestDTO.deliveryBoyNote)

            // The street number is prefixed only when non-empty. With street number 12 and meeting
            // point Main Rd, the label starts 12, Main Rd; with an empty street number it starts
            // Main Rd. Either way city, state and country follow before upperCaseFirst is applied.
            requireView().findViewById<TextView>(R.id.tvLocationReceiver).text = if (streetNoReceiver.isNotEmpty())
                Utilities.upperCaseFirst("$streetNoReceiver, $meetUpReceiver, $cityReceiver, $stateReceiver, $countryReceiver")
            else
                Utilities.upperCaseFirst("$meetUpReceiver, $cityReceiver, $stateReceiver, $countryReceiver")


            requireView().findViewById<TextView>(R.id.tvLocationSender).text = if (streetNoSender.isNotEmpty())
                Utilities.upperCaseFirst("$streetNoSender, $meetUpSender, $citySender, $stateSender, $countrySender")
            else
                Utilities.upperCaseFirst("$meetUpSender, $citySender, $stateSender, $countrySender")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The when compares the clicked view to views looked up by id, so only the five views
     * registered in initView can match. Everything runs inside a try, so any exception is printed
     * and the tap does nothing further.
     */
    override fun onClick(view: View) {
        try {
            when (view) {

                requireView().findViewById<View>(R.id.llLocationSender),
                requireView().findViewById<TextView>(R.id.tvLocationSender) -> {
                    // Without coarse location permission the picker does not open;
                    // LOCATION_PERMISSION is the request code passed for the permission prompt.
                    if (!checkPermission(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            arrayOf(
                                BaseInterface.LOCATION_PERMISSION
                            )
                        )
                    )
                        return
                    // A fresh Bundle is made on each tap. The current address is passed as JSON
                    // under json_data only when a meeting point exists, so a first pick opens
                    // AddressSearch with an empty bundle.
                    bundle = Bundle()
                    if (meetUpSender.isNotEmpty()) {
                        val addressDTO = AddressDTO().apply {
                            isChecked = true
                            location = meetUpSender
                            streetNo = streetNoSender
                            latitude = latitudeSender
                            longitude = longitudeSender
                            country = countrySender
                            countryId = countrySenderId
                            state = stateSender
                            stateId = stateSenderId
                            city = citySender
                            cityId = citySenderId
                            type = "departure"
                        }
                        val jsonData = Gson().toJson(addressDTO)
                        bundle!!.putString("json_data", jsonData)
                    }

                    // Set before the picker opens, because onActivityResult uses it to route the
                    // returned address to the sender fields.
                    selectionMode = "departure"
                    fragment = AddressSearch()
                    fragment!!.arguments = bundle
                    // The target and request code let AddressSearch hand its result back to this
                    // fragment's onActivityResult.
                    fragment!!.setTargetFragment(
                        this,
                        BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS
                    )
                    addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
                }

                requireView().findViewById<View>(R.id.llLocationReceiver),
                requireView().findViewById<TextView>(R.id.tvLocationReceiver) -> {
                    if (!checkPermission(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            arrayOf(
                                BaseInterface.LOCATION_PERMISSION
                            )
                        )
                    )
                        return
                    // Same flow as the sender branch, with type and selectionMode set to arrival,
                    // so the returned address fills the receiver fields.
                    bundle = Bundle()
                    if (meetUpReceiver.isNotEmpty()) {
                        val addressDTO = AddressDTO().apply {
                            isChecked = true
                            location = meetUpReceiver
                            streetNo = streetNoReceiver
                            latitude = latitudeReceiver
                            longitude = longitudeReceiver
                            country = countryReceiver
                            countryId = countryReceiverId
                            state = stateReceiver
                            stateId = stateReceiverId
                            city = cityReceiver
                            cityId = cityReceiverId
                            type = "arrival"
                        }
                        val jsonData = Gson().toJson(addressDTO)
                        bundle!!.putString("json_data", jsonData)
                    }

                    selectionMode = "arrival"
                    fragment = AddressSearch()
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(
                        this,
                        BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS
                    )
                    addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
                }

                requireView().findViewById<View>(R.id.cvFindPostman) -> {
                    // Names, phones and the note are read from the EditTexts only at this moment.
                    // The meeting points come from state set by the picker, so nothing typed can
                    // change them.
                    nameSender = requireView().findViewById<EditText>(R.id.etNameSender).text.toString()
                    mobileSender = requireView().findViewById<EditText>(R.id.etMobileSender).text.toString()
                    nameReceiver = requireView().findViewById<EditText>(R.id.etNameReceiver).text.toString()
                    mobileReceiver = requireView().findViewById<EditText>(R.id.etMobileReceiver).text.toString()
                    deliveryBoyNote = requireView().findViewById<EditText>(R.id.etInstruction).text.toString()

                    // isValid shows its own dialog on failure, so nothing is stored unless every
                    // required field passes.
                    if (isValid()) {
                        // Values go into the sender and receiver fields of the request, and each
                        // meeting point is written both as MeetLocation and as Location. The
                        // departure and arrival fields are left untouched.
                        tempRequestDTO.senderName = nameSender
                        tempRequestDTO.senderMobileNo = mobileSender
                        tempRequestDTO.senderMeetLocation = meetUpSender
                        tempRequestDTO.senderMeetStreetNo = streetNoSender
                        tempRequestDTO.senderCountry = countrySender
                        tempRequestDTO.senderCountryId = countrySenderId
                        tempRequestDTO.senderState = stateSender
                        tempRequestDTO.senderStateId = stateSenderId
                        tempRequestDTO.senderCity = citySender
                        tempRequestDTO.senderCityId = citySenderId
                        tempRequestDTO.senderLocation = meetUpSender
                        tempRequestDTO.senderLocationLatitude = latitudeSender
                        tempRequestDTO.senderLocationLongitude = longitudeSender

                        tempRequestDTO.receiverName = nameReceiver
                        tempRequestDTO.receiverMobileNo = mobileReceiver
                        tempRequestDTO.receiverMeetLocation = meetUpReceiver
                        tempRequestDTO.receiverMeetStreetNo = streetNoReceiver
                        tempRequestDTO.receiverCountry = countryReceiver
                        tempRequestDTO.receiverCountryId = countryReceiverId
                        tempRequestDTO.receiverState = stateReceiver
                        tempRequestDTO.receiverStateId = stateReceiverId
                        tempRequestDTO.receiverCity = cityReceiver
                        tempRequestDTO.receiverCityId = cityReceiverId
                        tempRequestDTO.receiverLocation = meetUpReceiver
                        tempRequestDTO.receiverLocationLatitude = latitudeReceiver
                        tempRequestDTO.receiverLocationLongitude = longitudeReceiver

                        tempRequestDTO.deliveryBoyNote = deliveryBoyNote
                        // Saving to the session before navigating lets a later return to this
                        // screen restore the form through setData, since senderName is then
                        // non-empty.
                        appSession!!.tempRequest = tempRequestDTO

                        // An edit of an existing package is posted straight away through
                        // sendPackage instead of searching for trips.
                        if (tempRequestDTO.isUpdate){
                            sendPackage()
                            return
                        }
                        // For a new shipment, MatchingTrips opens with this fragment as target and
                        // request code 9090. When its result carries extras under a code other
                        // than the address one, onActivityResult re-runs initView.
                        fragment = MatchingTrips()
                        fragment!!.setTargetFragment(
                            this,
                            9090
                        )
                        addFragmentWithoutRemove(R.id.container, fragment!!, "MatchingTrips")
                    } else
                        view.setOnClickListener(this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks every rule before reporting, so the dialog lists all missing or short fields at once,
     * not just the first. A phone number is checked for emptiness first and for length second:
     * 1234567 has 7 characters and adds the phone_sender_valid message, while 12345678 passes.
     * Only the meeting points are checked for the addresses; coordinates and ids are not checked.
     */
    private fun isValid(): Boolean {
        var valid = true
        val errorList = ArrayList<String>()
        if (TextUtils.isEmpty(nameSender)) {
            errorList.add(
                resources.getString(
                    R.string.name_sender
                )
            )
            valid = false
        }
        if (TextUtils.isEmpty(mobileSender)) {
            errorList.add(
                resources.getString(
                    R.string.phone_sender
                )
            )
            valid = false
        } else if (mobileSender.length < 8) {
            errorList.add(
                resources.getString(
                    R.string.phone_sender_valid
                )
            )
            valid = false
        }
        if (TextUtils.isEmpty(meetUpSender)) {
            errorList.add(
                resources.getString(
                    R.string.meetup_sender
                )
            )
            valid = false
        }

        if (TextUtils.isEmpty(nameReceiver)) {
            errorList.add(
                resources.getString(
                    R.string.name_receiver
                )
            )
            valid = false
        }
        if (TextUtils.isEmpty(mobileReceiver)) {
            errorList.add(
                resources.getString(
                    R.string.phone_receiver
                )
            )
            valid = false
        } else if (mobileReceiver.length < 8) {
            errorList.add(
                resources.getString(
                    R.string.phone_receiver_valid
                )
            )
            valid = false
        }
        if (TextUtils.isEmpty(meetUpReceiver)) {
            errorList.add(
                resources.getString(
                    R.string.meetup_receiver
                )
            )
            valid = false
        }

        if (!valid) {
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title),
                errorList
            )
        }
        return valid
    }

    /**
     * initHeader runs whenever a child screen returns, even with no data, to restore this screen's
     * header and title.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null) return
        initHeader()
        // A null Intent stops here. So does one with no extras, like the empty Intent this class
        // sends from its own onDestroy, which stops at the extras check below.
        if (data == null) return
        val extras = data.extras
        if (extras != null) {
            // The address code is handled below. Every other code with extras re-runs initView,
            // which registers the click listeners again and resets the address fields to the
            // departure and arrival values in tempRequestDTO.
            when (requestCode) {
                BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS -> {
                    mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)

                    // A result without latitude changes nothing. Once latitude is present, every
                    // other key read below must be present too, since !! throws on a missing one,
                    // and latitude and longitude must parse as doubles. This method has no try
                    // block, so such an exception is not caught here.
                    if (!extras.containsKey("latitude")) return
                    // selectionMode, set in onClick before the picker opened, decides which side's
                    // ten fields the result replaces. The label is rebuilt with the same
                    // street-number rule as setData.
                    if (selectionMode == "departure") {
                        latitudeSender = extras.getString("latitude")!!.toDouble()
                        longitudeSender = extras.getString("longitude")!!.toDouble()
                        countrySender = extras.getString("country")!!
                        countrySenderId = extras.getString("country_id")!!
                        stateSenderId = extras.getString("state_id")!!
                        stateSender = extras.getString("state")!!
                        citySender = extras.getString("city")!!
                        citySenderId = extras.getString("city_id")!!
                        meetUpSender = extras.getString("location")!!
                        streetNoSender = extras.getString("street_no")!!
                        if (streetNoSender.isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvLocationSender).text =
                                Utilities.upperCaseFirst("$streetNoSender, $meetUpSender, $citySender, $stateSender, $countrySender")
                        } else {
                            requireView().findViewById<TextView>(R.id.tvLocationSender).text =
                                Utilities.upperCaseFirst("$meetUpSender, $citySender, $stateSender, $countrySender")
                        }
                    } else {
                        // Any mode other than departure fills the receiver side.
                        latitudeReceiver = extras.getString("latitude")!!.toDouble()
                        longitudeReceiver = extras.getString("longitude")!!.toDouble()
                        countryReceiver = extras.getString("country")!!
                        countryReceiverId = extras.getString("country_id")!!
                        stateReceiverId = extras.getString("state_id")!!
                        stateReceiver = extras.getString("state")!!
                        cityReceiver = extras.getString("city")!!
                        cityReceiverId = extras.getString("city_id")!!
                        meetUpReceiver = extras.getString("location")!!
                        streetNoReceiver = extras.getString("street_no")!!
                        if (streetNoReceiver.isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvLocationReceiver).text =
                                Utilities.upperCaseFirst("$streetNoReceiver, $meetUpReceiver, $cityReceiver, $stateReceiver, $countryReceiver")
                        } else {
                            requireView().findViewById<TextView>(R.id.tvLocationReceiver).text =
                                Utilities.upperCaseFirst("$meetUpReceiver, $cityReceiver, $stateReceiver, $countryReceiver")
                        }
                    }
                }

                else -> { initView() }
            }
        }
    }

    /**
     * Hides the shared header. When this fragment was opened with a target and a nonzero request
     * code, it calls the target's onActivityResult with RESULT_OK and an Intent that has no
     * extras, so the caller only learns that the screen closed.
     */
    override fun onDestroy() {
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        // Let the calling fragment know this screen is closing
        if (targetFragment != null && targetRequestCode != 0)
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        super.onDestroy()
    }

    /**
     * Only reached from the submit handler in edit mode, after tempRequestDTO has been updated and
     * saved. Every value is sent as a string: coordinates go through Kotlin's Double to String, so
     * 0.0 is sent as 0.0, and the dimensions become one JSON string from getDimension. The route
     * keys use the departure and arrival fields, while the contact and meeting keys use the sender
     * and receiver fields set on submit.
     */
    private fun sendPackage() {
        try {
            upValues.clear()

            // Requires a logged-in user. With none, the !! throws, the catch prints it, and
            // neither the request nor the progress dialog starts.
            upValues["token"] = appSession!!.user!!.token
            upValues["package_type"] = tempRequestDTO.packageType
            upValues["item_photo"] = tempRequestDTO.packageImage
            upValues["size_dimensions"] = getDimension()
            upValues["weight"] = tempRequestDTO.weight
            upValues["item_value"] = tempRequestDTO.itemValue
            upValues["item_name"] = tempRequestDTO.itemName
            upValues["item_description"] = tempRequestDTO.itemDescription
            upValues["currency"] = tempRequestDTO.itemValueCurrency
            upValues["departure_country"] = tempRequestDTO.departureCountry
            upValues["departure_state"] = tempRequestDTO.departureState
            upValues["departure_city"] = tempRequestDTO.departureCity
            upValues["departure_country_id"] = tempRequestDTO.departureCountryId
            upValues["departure_state_id"] = tempRequestDTO.departureStateId
            upValues["departure_location_type"] = tempRequestDTO.departureLocationType
            upValues["departure_location"] = tempRequestDTO.departureLocation
            upValues["departure_location_lat"] =
                "${tempRequestDTO.departureLocationLatitude}"
            upValues["departure_location_long"] =
                "${tempRequestDTO.departureLocationLongitude}"

            // The stored departure time is a millisecond value. Only its yyyy-MM-dd part is kept
            // and a fixed 00:00:00 is appended, so the time of day travels separately as
            // departure_time.
            val calendarDeparture = Calendar.getInstance().apply {
                timeInMillis = tempRequestDTO.departureDateTime
            }
            val departureDate = DateUtilsApp.getUTCFormattedDateTimeString(
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                calendarDeparture.time
            )
            upValues["departure_date_time"] = "$departureDate 00:00:00"

            upValues["departure_time"] = tempRequestDTO.departureTime
            upValues["arrival_country"] = tempRequestDTO.arrivalCountry
            upValues["arrival_state"] = tempRequestDTO.arrivalState
            upValues["arrival_city"] = tempRequestDTO.arrivalCity
            upValues["arrival_country_id"] = tempRequestDTO.arrivalCountryId
            upValues["arrival_state_id"] = tempRequestDTO.arrivalStateId
            upValues["arrival_location_type"] = tempRequestDTO.arrivalLocationType
            upValues["arrival_location"] = tempRequestDTO.arrivalLocation
            upValues["arrival_location_lat"] = tempRequestDTO.arrivalLocationLatitude.toString()
            upValues["arrival_location_long"] =
                "${tempRequestDTO.arrivalLocationLongitude}"

            // Arrival uses the same conversion, with arrival_time carrying the time of day.
            val calendarArrival = Calendar.getInstance().apply {
                timeInMillis = tempRequestDTO.arrivalDateTime
            }
            val arrivalDate = DateUtilsApp.getUTCFormattedDateTimeString(
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                calendarArrival.time
            )
            upValues["arrival_date_time"] = "$arrivalDate 00:00:00"

            upValues["arrival_time"] = tempRequestDTO.arrivalTime
            upValues["estimate_sending_cost"] = tempRequestDTO.estimatedCost
            upValues["sender_name"] = tempRequestDTO.senderName
            upValues["sender_phone"] = tempRequestDTO.senderMobileNo
            upValues["sender_location"] = tempRequestDTO.senderMeetLocation
            upValues["sender_country"] = tempRequestDTO.senderCountry
            upValues["sender_country_id"] = tempRequestDTO.senderCountryId
            upValues["sender_state"] = tempRequestDTO.senderState
            upValues["sender_state_id"] = tempRequestDTO.senderStateId
            upValues["sender_city"] = tempRequestDTO.senderCity
            upValues["sender_city_id"] = tempRequestDTO.senderCityId
            upValues["sender_street_number"] = tempRequestDTO.senderMeetStreetNo
            upValues["sender_location_lat"] =
                "${tempRequestDTO.senderLocationLatitude}"
            upValues["sender_location_long"] =
                "${tempRequestDTO.senderLocationLongitude}"
            upValues["receiver_name"] = tempRequestDTO.receiverName
            upValues["receiver_phone"] = tempRequestDTO.receiverMobileNo
            upValues["receiver_location"] = tempRequestDTO.receiverMeetLocation
            upValues["receiver_country"] = tempRequestDTO.receiverCountry
            upValues["receiver_country_id"] = tempRequestDTO.receiverCountryId
            upValues["receiver_state"] = tempRequestDTO.receiverState
            upValues["receiver_state_id"] = tempRequestDTO.receiverStateId
            upValues["receiver_city"] = tempRequestDTO.receiverCity
            upValues["receiver_city_id"] = tempRequestDTO.receiverCityId
            upValues["receiver_street_number"] = tempRequestDTO.receiverMeetStreetNo
            upValues["receiver_location_lat"] =
                "${tempRequestDTO.receiverLocationLatitude}"
            upValues["receiver_location_long"] =
                "${tempRequestDTO.receiverLocationLongitude}"
            upValues["delivery_note"] = tempRequestDTO.deliveryBoyNote
            // package_id carries tempRequestDTO.id, naming the package being edited.
            upValues["package_id"] = tempRequestDTO.id

            // The progress dialog is shown before fetchData, and the observer's onPostUpdateData
            // hides it when the result arrives.
            checkPreUpdateData("update-package")
            updateDataViewModel!!.fetchData(
                upValues, appSession!!, utilities!!, "update-package"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Packs length, width and height into one JSON object string, for example
     * {"length":10,"width":5,"height":2} when those are the numeric values. If building it throws,
     * the initial empty string is returned instead.
     */
    private fun getDimension(): String {
        var size = ""
        try {
            val json = JSONObject()
            json.put("length", tempRequestDTO.length)
            json.put("width", tempRequestDTO.width)
            json.put("height", tempRequestDTO.height)
            size = json.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return size
    }
}
