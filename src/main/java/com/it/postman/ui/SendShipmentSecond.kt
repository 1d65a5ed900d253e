/*
 * Collects the departure and arrival addresses, dates, hour-long time slots and estimated cost for
 * a shipment draft held in AppSession, then hands the draft to the next step. Addresses come back
 * from AddressSearch through onActivityResult. Once both ends have non-zero coordinates, getData
 * posts a "shipping-cost" request, and the observer set in initGetData writes the price into the
 * cost field. Dates come from DatePickerFragment, and setTime rebuilds the slot list shown by
 * CountrySearch. selectionMode links these flows, because each picker or search writes back to
 * whichever side was last selected. The continue button validates the fields, copies them into
 * tempRequestDTO, saves it to the session and opens SendShipmentThird.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.AddressDTO
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DatePickerFragment
import com.it.postman.util.Utilities

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Second step of the send-shipment flow. It acts as its own click listener for every tappable
 * view, and as a GetDataView for the cost request.
 */
class SendShipmentSecond : BaseFragment(), View.OnClickListener, GetDataView {

    /**
     * Holds the chosen departure day. The time of day is the moment the picker opened, because
     * datePickerDialog resets it to now before the date is set. The continue branch uses !! on it,
     * so setData or datePickerDialog must have run first.
     */
    private var calendarDateDeparture: Calendar? = null
    private var calendarDateArrival: Calendar? = null
    /**
     * Time slots from the most recent setTime call, shared by both time pickers. While it is
     * empty, tapping a time field shows nothing.
     */
    private val times: ArrayList<CountryDTO> = ArrayList()
    /**
     * A value of 0.0 means no address has been chosen yet, and fetchEstimatedCost reads it that
     * way.
     */
    private var latitudeDeparture = 0.0
    private var latitudeArrival = 0.0
    private var longitudeDeparture = 0.0
    private var longitudeArrival = 0.0

    /**
     * Request parameters, cleared and rebuilt on each getData call.
     */
    override var values  = HashMap<String, String>()
    override  var getDataViewModel: GetDataViewModel? = null

    /**
     * Replaced in onCreate by the session's draft. This fragment edits that draft's fields and
     * stores it back on continue.
     */
    private var tempRequestDTO = TempRequestDTO()

    /**
     * These strings hold the parts of each address. They are filled by setData or by an
     * AddressSearch result. An empty locationDeparture or locationArrival fails isValid.
     */
    private var countryDeparture = ""
    private var countryDepartureId = ""
    private var stateDeparture = ""
    private var stateDepartureId = ""
    private var cityDeparture = ""
    private var cityDepartureId = ""
    private var locationTypeDeparture = ""
    private var locationDeparture = ""
    private var streetNoDeparture = ""
    private var dateDeparture = ""
    private var timeDeparture = ""
    private var locationTypeArrival = ""
    private var locationArrival = ""
    private var streetNoArrival = ""
    private var dateArrival = ""
    private var timeArrival = ""
    private var countryArrival = ""
    private var countryArrivalId = ""
    private var stateArrival = ""
    private var stateArrivalId = ""
    private var cityArrival = ""
    private var cityArrivalId = ""

    /**
     * Either "departure" or "arrival". It decides which calendar onDateSetListener updates, which
     * side an address result fills, and where setTime starts. Opening an address search also sets
     * it, so later date or address callbacks go to whichever side was tapped last.
     */
    private var selectionMode = ""
    /**
     * Tells onCompleteListener which time field gets the chosen slot. It is either
     * "departure_date_time" or "arrival_date_time".
     */
    private var selectionAddressMode = ""

    /**
     * Read from the cost field only when continue is pressed, then checked by isValid.
     */
    private var estimatedCost = ""

    /**
     * The observer is registered before the draft is read. Any exception, such as a missing
     * session draft, is printed and skips the rest of this block.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            bundle = arguments
            // The ViewModel is scoped to this fragment, so its successData survives configuration
            // changes together with the observer added in initGetData.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())

            initGetData()

            tempRequestDTO = appSession!!.tempRequest!!
            mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after onCreateView has inflated the layout, so requireView lookups in initHeader and
     * initView have a view to search.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.send_shipment_second, container, false)
    }

    /**
     * Assumes the host is MainActivity. It shows the header, locks the drawer closed and sets the
     * title. onActivityResult calls it again so the header is restored when a child screen closes.
     */
    private fun initHeader() {
        if (activity == null) return
        (activity as MainActivity?)!!.setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity?)!!.setHeaderTitle(getString(R.string.send_shipment_details))
    }

    /**
     * Wires the nine tappable views to onClick and shows the draft's currency next to the cost.
     * When the draft is being updated, it refills the fields from that draft.
     */
    private fun initView() {
        try {
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvDateDeparture).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvTimeDeparture).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvDateArrival).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvTimeArrival).setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llLocationDeparture).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvLocationDeparture).setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llLocationArrival).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvLocationArrival).setOnClickListener(this)

            requireView().findViewById<TextView>(R.id.tvCurrency).text = tempRequestDTO.itemValueCurrency

            if (tempRequestDTO.isUpdate) {
                setData()
            }

            // Closes the keyboard after setup.
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Copies the draft's addresses, coordinates and times into the fields. Only the cost and the
     * two location labels are written to the screen here. The date and time TextViews are not
     * written, yet the continue branch reads those TextViews.
     */
    private fun setData() {
        try {

            countryDepartureId =tempRequestDTO.departureCountryId
            countryDeparture = tempRequestDTO.departureCountry
            stateDepartureId = tempRequestDTO.departureStateId
            stateDeparture = tempRequestDTO.departureState
            cityDeparture = tempRequestDTO.departureCity
            cityDepartureId = tempRequestDTO.departureCityId
            locationDeparture = tempRequestDTO.departureLocation
            streetNoDeparture = tempRequestDTO.departureStreetNo
            latitudeDeparture = tempRequestDTO.departureLocationLatitude
            longitudeDeparture = tempRequestDTO.departureLocationLongitude

            timeDeparture = tempRequestDTO.departureTime

            countryArrivalId = tempRequestDTO.arrivalCountryId
            countryArrival = tempRequestDTO.arrivalCountry
            stateArrival = tempRequestDTO.arrivalState
            stateArrivalId = tempRequestDTO.arrivalStateId
            cityArrival = tempRequestDTO.arrivalCity
            cityArrivalId = tempRequestDTO.arrivalCityId
            locationArrival = tempRequestDTO.arrivalLocation
            streetNoArrival = tempRequestDTO.arrivalStreetNo
            latitudeArrival = tempRequestDTO.arrivalLocationLatitude
            longitudeArrival = tempRequestDTO.arrivalLocationLongitude

            timeArrival =  tempRequestDTO.arrivalTime

            requireView().findViewById<TextView>(R.id.etEstimateCost).text = tempRequestDTO.estimatedCost

            // The street number is placed in front only when it is present. For example, street
            // "12" gives "12, Main Rd, Springfield, North, Land", and an empty street gives "Main
            // Rd, Springfield, North, Land".
            requireView().findViewById<TextView>(R.id.tvLocationArrival).text = if (streetNoArrival.isNotEmpty()) {
                Utilities.upperCaseFirst("$streetNoArrival, $locationArrival, $cityArrival, $stateArrival, $countryArrival")
            } else {
                Utilities.upperCaseFirst("$locationArrival, $cityArrival, $stateArrival, $countryArrival")
            }

            requireView().findViewById<TextView>(R.id.tvLocationDeparture).text = if (streetNoDeparture.isNotEmpty()) {
                Utilities.upperCaseFirst("$streetNoDeparture, $locationDeparture, $cityDeparture, $stateDeparture, $countryDeparture")
            } else {
                Utilities.upperCaseFirst("$locationDeparture, $cityDeparture, $stateDeparture, $countryDeparture")
            }

            // Both calendars are set to now so the continue branch's !! has a value even if no
            // date is picked again.
            calendarDateDeparture = Calendar.getInstance()
            calendarDateArrival = Calendar.getInstance()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each tapped view is matched by identity against the views found in the layout.
     */
    override fun onClick ( v: View?) {
        if ( v == requireView().findViewById<View>(R.id.tvDateDeparture)) {
            selectionMode = "departure"
            datePickerDialog()
        } else if ( v == requireView().findViewById<View>(R.id.tvDateArrival)) {
            selectionMode = "arrival"
            datePickerDialog()
        } else if ( v == requireView().findViewById<View>(R.id.tvTimeDeparture)) {
            // A departure time needs a departure date. The slot dialog opens only when setTime has
            // produced at least one slot.
            if (requireView().findViewById<TextView>(R.id.tvDateDeparture).text.isEmpty()) {
                Toast.makeText(requireActivity(),"Select departure date first", Toast.LENGTH_SHORT).show()
            } else {
                selectionAddressMode = "departure_date_time"
                if (times.isNotEmpty()) {
                    val countrySearch = CountrySearch(requireActivity(), times, "address",
                        getString(R.string.time_departure))
                    countrySearch.setOnCompleteListener(onCompleteListener)
                    countrySearch.show()
                }
            }
        } else if ( v == requireView().findViewById<View>(R.id.tvTimeArrival)) {
            // Arrival time requires, in order, a departure date, a departure time and an arrival
            // date. Each missing step shows a toast and returns.
            if (requireView().findViewById<TextView>(R.id.tvDateDeparture).text.isEmpty() ||
                requireView().findViewById<TextView>(R.id.tvTimeDeparture).text.isEmpty()) {
                Toast.makeText(requireActivity(),"Select departure date time first", Toast.LENGTH_SHORT).show()
                return
            } else if (requireView().findViewById<TextView>(R.id.tvDateArrival).text.isEmpty()) {
                Toast.makeText(requireActivity(),"Select arrival date first", Toast.LENGTH_SHORT).show()
                return
            }
            selectionAddressMode = "arrival_date_time"
            if (times.isNotEmpty()) {
                val countrySearch = CountrySearch(requireActivity(), times, "address", getString(R.string.time_arrival))
                countrySearch.setOnCompleteListener(onCompleteListener)
                countrySearch.show()
            }
        } else if ( v == requireView().findViewById<LinearLayout>(R.id.llLocationArrival) || v == requireView().findViewById<TextView>(R.id.tvLocationArrival)) {
            try {
                // If checkPermission returns false, no search opens and selectionMode stays
                // unchanged.
                if (!checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), arrayOf(BaseInterface.LOCATION_PERMISSION) )) return
                selectionMode = "arrival"

                // A fresh bundle is used. The current address is added as JSON under "json_data"
                // only when one has been chosen, so AddressSearch can start from it.
                bundle = Bundle()
                if (locationArrival.isNotEmpty()) {
                    val addressDTO = AddressDTO()
                    addressDTO.isChecked = true
                    addressDTO.location = locationArrival
                    addressDTO.streetNo = streetNoArrival
                    addressDTO.latitude = latitudeArrival
                    addressDTO.longitude = longitudeArrival
                    addressDTO.country = countryArrival
                    addressDTO.countryId = countryArrivalId
                    addressDTO.state = stateArrival
                    addressDTO.stateId = stateArrivalId
                    addressDTO.city = cityArrival
                    addressDTO.cityId = cityArrivalId
                    addressDTO.type = "arrival"
                    bundle!!.putString("json_data", Gson().toJson(addressDTO))
                }
                fragment = AddressSearch()
                fragment!!.arguments = bundle
                // The address result comes back to onActivityResult under
                // REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS, and selectionMode set above decides
                // which side it fills.
                fragment!!.setTargetFragment(this, BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS)
                addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if ( v == requireView().findViewById<LinearLayout>(R.id.llLocationDeparture) || v == requireView().findViewById<TextView>(R.id.tvLocationDeparture)) {
            try {
                if (!checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), arrayOf(BaseInterface.LOCATION_PERMISSION) )) return
                selectionMode = "departure"
                bundle = Bundle()
                // Same as the arrival branch, filled from the departure fields and typed
                // "departure".
                if (locationDeparture.isNotEmpty()) {
                    val addressDTO = AddressDTO()
                    addressDTO.isChecked = true
                    addressDTO.location = locationDeparture
                    addressDTO.streetNo = streetNoDeparture
                    addressDTO.latitude = latitudeDeparture
                    addressDTO.longitude = longitudeDeparture
                    addressDTO.country = countryDeparture
                    addressDTO.countryId = countryDepartureId
                    addressDTO.state = stateDeparture
                    addressDTO.stateId = stateDepartureId
                    addressDTO.city = cityDeparture
                    addressDTO.cityId = cityDepartureId
                    addressDTO.type = "departure"
                    bundle!!.putString("json_data", Gson().toJson(addressDTO))
                }
                fragment = AddressSearch()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS)
                addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (v ==requireView().findViewById<CardView>(R.id.cvButton)) {
            // The button's listener is detached to ignore repeated taps. It is reattached here
            // when validation fails, and in onActivityResult when a child screen reports back.
            v!!.setOnClickListener(null)

            // The dates, times and cost are taken from what is shown on screen, replacing any
            // values copied by setData.
            dateDeparture = requireView().findViewById<TextView>(R.id.tvDateDeparture).text.toString()
            timeDeparture = requireView().findViewById<TextView>(R.id.tvTimeDeparture).text.toString()
            dateArrival = requireView().findViewById<TextView>(R.id.tvDateArrival).text.toString()
            timeArrival = requireView().findViewById<TextView>(R.id.tvTimeArrival).text.toString()
            estimatedCost = requireView().findViewById<TextView>(R.id.etEstimateCost).text.toString()

            if (!isValid()) {
                v.setOnClickListener(this)
                return
            }

            tempRequestDTO.departureCountry = countryDeparture
            tempRequestDTO.departureCountryId = countryDepartureId
            tempRequestDTO.departureState = stateDeparture
            tempRequestDTO.departureStateId = stateDepartureId
            tempRequestDTO.departureCity = cityDeparture
            tempRequestDTO.departureCityId = cityDepartureId
            tempRequestDTO.departureLocation = locationDeparture
            tempRequestDTO.departureStreetNo = streetNoDeparture
            tempRequestDTO.departureLocationLatitude = latitudeDeparture
            tempRequestDTO.departureLocationLongitude = longitudeDeparture
            tempRequestDTO.departureDate = dateDeparture
            tempRequestDTO.departureTime = timeDeparture
            // The stored date-time is the calendar's milliseconds, so it carries the time of day
            // from when the picker opened, not the chosen slot.
            tempRequestDTO.departureDateTime = calendarDateDeparture!!.timeInMillis
            tempRequestDTO.arrivalCountry = countryArrival
            tempRequestDTO.arrivalCountryId = countryArrivalId
            tempRequestDTO.arrivalState = stateArrival
            tempRequestDTO.arrivalStateId = stateArrivalId
            tempRequestDTO.arrivalCity = cityArrival
            tempRequestDTO.arrivalCityId = cityArrivalId
            tempRequestDTO.arrivalLocation = locationArrival
            tempRequestDTO.arrivalStreetNo = streetNoArrival
            tempRequestDTO.arrivalLocationLatitude = latitudeArrival
            tempRequestDTO.arrivalLocationLongitude = longitudeArrival
            tempRequestDTO.arrivalDate = dateArrival
            tempRequestDTO.arrivalTime = timeArrival
            tempRequestDTO.arrivalDateTime = calendarDateArrival!!.timeInMillis
            tempRequestDTO.estimatedCost = estimatedCost

            // The draft must be saved to the session before the next step opens, because it reads
            // the draft from there.
            appSession!!.tempRequest = tempRequestDTO
            fragment = SendShipmentThird()
            // When a child screen reports back, onActivityResult restores the header and the
            // button. Its else branch, which calls initView, runs only if the intent has extras.
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "SendShipmentThird")
        }
    }


    /**
     * Writes the chosen slot's label, such as "03:00PM - 04:00PM", into the time field that
     * selectionAddressMode names. The slot's millSec is not used here.
     */
    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            when (selectionAddressMode) {
                "departure_date_time" -> {
                    requireView().findViewById<TextView>( R.id.tvTimeDeparture).text = countryDTO.name
                }
                "arrival_date_time" -> {
                    requireView().findViewById<TextView>(R.id.tvTimeArrival).text = countryDTO.name
                }
            }
        }
    }


    /**
     * Checks the seven required values and collects a label for each one that is empty. All
     * missing labels appear in one dialog. For example, if the arrival time and cost are empty,
     * the dialog lists two items and the method returns false.
     */
    private fun isValid(): Boolean {
        var flag = true
        val validationItemList: ArrayList<String> = ArrayList()
        if (TextUtils.isEmpty(locationDeparture)) {
            validationItemList.add(resources.getString(R.string.location_departure))
            flag = false
        }

        if (TextUtils.isEmpty(dateDeparture)) {
            validationItemList.add(resources.getString(R.string.date_departure))
            flag = false
        }

        if (TextUtils.isEmpty(timeDeparture)) {
            validationItemList.add(resources.getString(R.string.time_departure))
            flag = false
        }

        if (TextUtils.isEmpty(locationArrival)) {
            validationItemList.add(resources.getString(R.string.location_arrival))
            flag = false
        }

        if (TextUtils.isEmpty(dateArrival)) {
            validationItemList.add(resources.getString(R.string.date_arrival))
            flag = false
        }

        if (TextUtils.isEmpty(timeArrival)) {
            validationItemList.add(resources.getString(R.string.time_arrival))
            flag = false
        }

        if (TextUtils.isEmpty(estimatedCost)) {
            validationItemList.add(resources.getString(R.string.estimate_of_sending_cost))
            flag = false
        }

        if (!flag) {
            dialogValidation(requireActivity(), resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), validationItemList)
        }
        return flag
    }


    /**
     * Makes sure both calendars exist before either branch dereferences them. The minimum date is
     * passed to the picker as "min_date" in milliseconds.
     */
    private fun datePickerDialog() {
        if (calendarDateArrival == null) calendarDateArrival = Calendar.getInstance()
        if (calendarDateDeparture == null) calendarDateDeparture = Calendar.getInstance()

        bundle = Bundle()
        if (selectionMode == "departure") {
            // Departure always starts from now, with today as the earliest date, so its time of
            // day becomes the current moment. setTime relies on that to offer only later slots for
            // today.
            calendarDateDeparture = Calendar.getInstance()
            val datePickerFragment = DatePickerFragment.newInstance(requireActivity(), calendarDateDeparture!!, onDateSetListener)
            bundle!!.putLong("min_date",   Calendar.getInstance().getTimeInMillis())
            datePickerFragment!!.arguments = bundle
            datePickerFragment!!.show(fragmentManager!!, "datePicker")
        } else {

            // Arrival can only be picked once the departure date and time are shown. Its earliest
            // selectable date is the departure calendar.
            if (requireView().findViewById<TextView>(R.id.tvDateDeparture).text.isEmpty() ||
                requireView().findViewById<TextView>(R.id.tvTimeDeparture).text.isEmpty()) {
                Toast.makeText(requireActivity(),"Select departure date time first", Toast.LENGTH_SHORT).show()
                return
            }

            // After a departure date is set, the arrival calendar has been copied from it, so the
            // arrival picker opens on the departure day.
            val datePickerFragment = DatePickerFragment.newInstance(requireActivity(), calendarDateArrival!!, onDateSetListener)
            bundle!!.putLong("min_date", calendarDateDeparture!!.getTimeInMillis())
            datePickerFragment!!.arguments = bundle
            datePickerFragment!!.show(fragmentManager!!, "datePicker")
        }
    }

    /**
     * Callbacks from a picker that is no longer shown are ignored.
     */
    private val onDateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
        if (!view.isShown) return@OnDateSetListener
        if (selectionMode == "departure") {
            calendarDateDeparture!![Calendar.YEAR] = year
            calendarDateDeparture!![Calendar.MONTH] = month
            calendarDateDeparture!![Calendar.DAY_OF_MONTH] = day
            requireView().findViewById<TextView>(R.id.tvDateDeparture).text = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendarDateDeparture!!.time)
            // A new departure date carries over to the arrival calendar. The departure time,
            // arrival date and arrival time are then cleared, so every later choice has to be made
            // again in order.
            calendarDateArrival!!.time = calendarDateDeparture!!.time
            // Rebuilds the slots for the new departure day, using the mode set for the departure
            // picker.
            setTime()

            requireView().findViewById<TextView>(R.id.tvTimeDeparture).text = ""
            requireView().findViewById<TextView>(R.id.tvDateArrival).text = ""
            requireView().findViewById<TextView>(R.id.tvTimeArrival).text = ""
        } else {
            calendarDateArrival!![Calendar.YEAR] = year
            calendarDateArrival!![Calendar.MONTH] = month
            calendarDateArrival!![Calendar.DAY_OF_MONTH] = day
            // Dates are shown as yyyy-MM-dd with US digits, for example 2024-03-05. These strings
            // are what the continue branch saves as the dates.
            requireView().findViewById<TextView>(R.id.tvDateArrival).text = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendarDateArrival!!.time)
            // Arrival slots always cover the whole day, whatever the departure time.
            setTime()

            requireView().findViewById<TextView>(R.id.tvTimeArrival).text = ""
        }
    }

    /**
     * The header and the continue button are restored on every result, including the empty Intent
     * sent by a closing child, before any check on extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        try {
            if (activity == null) return
            initHeader()
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)

            if (intent == null) return
            if (intent.extras == null) return

            if (requestCode == BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS) {
                mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
                // Each extra is read with !!, so a missing key throws partway through. The
                // exception is caught, and the fields already assigned keep their new values.
                // Coordinates arrive as strings, for example "48.2" becomes 48.2.
                if (intent.extras!!.containsKey("latitude")) {

                    if (selectionMode == "departure") {
                        latitudeDeparture = intent.extras!!.getString("latitude")!!.toDouble()
                        longitudeDeparture = intent.extras!!.getString("longitude")!!.toDouble()
                        countryDeparture = intent.extras!!.getString("country")!!
                        countryDepartureId = intent.extras!!.getString("country_id")!!
                        stateDepartureId = intent.extras!!.getString("state_id")!!
                        stateDeparture = intent.extras!!.getString("state")!!
                        cityDeparture = intent.extras!!.getString("city")!!
                        cityDepartureId = intent.extras!!.getString("city_id")!!
                        locationDeparture = intent.extras!!.getString("location")!!
                        streetNoDeparture = intent.extras!!.getString("street_no")!!

                        // This label is built without Utilities.upperCaseFirst, unlike the one
                        // built in setData.
                        requireView().findViewById<TextView>(R.id.tvLocationDeparture).text = if (streetNoDeparture.isNotEmpty()) {
                            "$streetNoDeparture, $locationDeparture, $cityDeparture, $stateDeparture, $countryDeparture"
                        } else {
                            "$locationDeparture, $cityDeparture, $stateDeparture, $countryDeparture"
                        }
                        // Requests the cost again only if the other side already has coordinates.
                        fetchEstimatedCost()
                    } else {
                        latitudeArrival = intent.extras!!.getString("latitude")!!.toDouble()
                        longitudeArrival = intent.extras!!.getString("longitude")!!.toDouble()
                        countryArrival = intent.extras!!.getString("country")!!
                        countryArrivalId = intent.extras!!.getString("country_id")!!
                        stateArrivalId = intent.extras!!.getString("state_id")!!
                        stateArrival = intent.extras!!.getString("state")!!
                        cityArrival = intent.extras!!.getString("city")!!
                        cityArrivalId = intent.extras!!.getString("city_id")!!
                        locationArrival = intent.extras!!.getString("location")!!
                        streetNoArrival = intent.extras!!.getString("street_no")!!

                        requireView().findViewById<TextView>(R.id.tvLocationArrival).text = if (streetNoArrival.isNotEmpty()) {
                            "$streetNoArrival, $locationArrival, $cityArrival, $stateArrival, $countryArrival"
                        } else {
                            "$locationArrival, $cityArrival, $stateArrival, $countryArrival"
                        }
                        fetchEstimatedCost()
                    }
                }
            } else {
                // Any other request code that carries extras rewires the views. If the draft is an
                // update, this also reloads the fields from it.
                initView()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the header. It then notifies the target with RESULT_OK and an empty Intent, which in
     * this class's onActivityResult only restores the header and the button.
     */
    override fun onDestroy() {
        try {
            (activity as MainActivity?)!!.setHeaderVisibility(View.GONE)
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Builds one-hour time slots from the start hour up to midnight.
    private fun setTime() {
        // Example for departure today with the picker opened at 14:35. slotStart becomes 15:35,
        // and the first slot is "03:00PM - 04:00PM" because the pattern prints a literal 00 for
        // minutes. Slots continue until the hour wraps to 0, so the last is "11:00PM - 12:00AM",
        // nine slots in all.
        try {
            val slotStart = Calendar.getInstance()
            times.clear()

            if (selectionMode == "departure") {
                // If the departure day differs from today's date, slots cover the whole
                // day from hour 0. Otherwise they start one hour after the departure calendar's
                // time, which is the moment the picker opened, so no slot is offered for the hour
                // already under way.
                if (calendarDateDeparture!![Calendar.DAY_OF_YEAR] != Calendar.getInstance()[Calendar.DAY_OF_YEAR] ||
                    calendarDateDeparture!![Calendar.YEAR] != Calendar.getInstance()[Calendar.YEAR]) {
                    // Only the hour is set to 0 and the minutes are kept. The loop then yields 24
                    // slots, from "12:00AM - 01:00AM" to "11:00PM - 12:00AM".
                    slotStart.set(Calendar.HOUR_OF_DAY, 0) //for whole day
                } else {
                    slotStart.timeInMillis = calendarDateDeparture!!.timeInMillis
                    slotStart.add(Calendar.HOUR, 1)
                }
            } else slotStart.set(Calendar.HOUR_OF_DAY, 0)

            // A do-while loop always adds at least one slot, even when the start hour is already
            // 0.
            do {
                val countryDTO = CountryDTO()
                val nextTime = Calendar.getInstance()
                nextTime.timeInMillis = slotStart.timeInMillis
                nextTime.add(Calendar.HOUR, 1)
                // The am/pm text follows the device locale, while the dates use Locale.US.
                val timeSlot = SimpleDateFormat("hh:00a", Locale.getDefault()).format(slotStart.time) + " - " +
                    SimpleDateFormat("hh:00a", Locale.getDefault()).format(nextTime.time)
                // millSec keeps the start of the slot in milliseconds. The label is what the time
                // field shows.
                countryDTO.millSec = slotStart.timeInMillis
                countryDTO.name = timeSlot
                times.add(countryDTO)
                slotStart.add(Calendar.HOUR, 1)
            } while (slotStart[Calendar.HOUR_OF_DAY] != 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The cost is requested only when all four coordinates are non-zero. So the first address
     * chosen never triggers a request, the second does, and each later change requests again. A
     * coordinate of exactly 0.0 counts as not chosen.
     */
    private fun fetchEstimatedCost() {
       try {
           if ( latitudeArrival != 0.0 && longitudeArrival != 0.0 &&
               latitudeDeparture != 0.0 && longitudeDeparture != 0.0) {
               getData()
           }
       } catch (e: Exception) {
           e.printStackTrace()
       }
    }

    /**
     * Sends names and coordinates for both ends, plus the draft's weight and the user's token, to
     * "shipping-cost". The progress dialog is shown before the fetch starts, and any extra
     * arguments are passed on to fetchData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["departure_country"] = countryDeparture
        values["departure_state"] = stateDeparture
        values["departure_city"] = cityDeparture
        values["departure_location_lat"] = latitudeDeparture.toString()
        values["departure_location_long"] = longitudeDeparture.toString()
        values["arrival_country"] = countryArrival
        values["arrival_state"] = stateArrival
        values["arrival_city"] = cityArrival
        values["arrival_location_lat"] = latitudeArrival.toString()
        values["arrival_location_long"] = longitudeArrival.toString()
        values["weight"] = tempRequestDTO.weight
        checkPreGetData("shipping-cost")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!,  "shipping-cost", *data )
    }

    /**
     * The observer is tied to this fragment's lifecycle and closes the progress dialog before
     * handling any result.
     */
    override fun initGetData() {
        getDataViewModel!!.successData.observe(this, {
            onPostGetData(it.requestType)
            if ( it.isSuccess) {
                // Among the returned UtilityDTO entries, the one whose type equals the draft's
                // currency supplies the cost. If several match, the last one wins. If none match,
                // the field is left unchanged.
                for (utilityDTO in it.result.list as ArrayList<UtilityDTO>) {
                    if (utilityDTO.type == tempRequestDTO.itemValueCurrency) {
                        requireView().findViewById<TextView>(R.id.etEstimateCost).text =  utilityDTO.value
                    }
                }
            } else {
                // Each known error code gets its own dialog. Codes not listed here show nothing.
                when (it.errorType) {
                    BaseInterface.NETWORK_ERROR -> {
                        dialogOK(requireActivity(), getString(R.string.no_internet_connection), resources.getString(R.string.network_error))
                    }
                    BaseInterface.SERVER_ERROR -> {
                        dialogOK(requireActivity(), getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    400 -> {
                        dialogOK(requireActivity(), getString(R.string.whoops), it.message)
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        // A missing base URL also starts BaseUrlTask before the error dialog is
                        // shown.
                        BaseUrlTask(requireActivity(), false).getData()
                        dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    -1 -> {
                        dialogOK(requireActivity(), getString(R.string.whoops), getString(R.string.server_error))
                    }
                }
            }
        })
    }

    /**
     * Left empty. Results and errors are shown by the observer in initGetData.
     */
    override fun showMessage(title: String, message: String, image: Int) {}

    override fun showError(title: String, message: String, image: Int, action: String) {}

    /**
     * Any dialog that is still showing is dismissed before a new one is created, so this screen
     * opens one progress dialog at a time.
     */
    override fun checkPreGetData(requestType: String) {
        if (dialogProgress != null){
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    /**
     * Called from the observer for both success and failure, so the dialog closes in every case.
     */
    override fun onPostGetData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    override fun showProgress() {}
}
