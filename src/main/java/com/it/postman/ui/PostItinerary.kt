/*
 * Lets a traveller enter an itinerary, either as a new trip or as an edit of a trip passed in the
 * arguments as JSON. Every click goes through onClick. The vehicle buttons pick a vehicle type and
 * decide which fields show. The date and time pickers fill the departure and arrival schedule. The
 * location rows open an address search, whose answer comes back through onActivityResult. The
 * ticket image goes from the chooser to crop, then compression, then upload. On submit, the form
 * values are copied into plain string fields, checked by isValid and packed into upValues by
 * sendItinerary. Both the upload and the itinerary request go through updateDataViewModel, and one
 * LiveData observer routes each result by its request type.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.AddressDTO
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.TripDTO
import com.it.postman.roundview.RoundEditText
import com.it.postman.roundview.RoundTextView
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DatePickerFragment
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.ImageCompression
import com.it.postman.util.Utilities

import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PostItinerary : BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Coordinates of the chosen arrival and departure points. They stay 0.0 until an address
     * search answer or setData fills them, and sendItinerary sends them through toString, so an
     * unset point goes out as 0.0.
     */
    private var latitudeArrival = 0.0
    private var longitudeArrival = 0.0
    private var latitudeDeparture = 0.0
    private var longitudeDeparture = 0.0
    private var latitudeBusPark = 0.0
    private var longitudeBusPark = 0.0
    /**
     * Created on first use by datePickerDialog with the current date and time. Afterwards only
     * their date fields change, so each keeps the time of day at which it was created.
     * sendItinerary and setTime dereference them without a null check. This holds because the date
     * texts that guard those paths can only be filled by the picker, after the calendars exist.
     */
    private var calendarDateDeparture: Calendar? = null
    private var calendarDateArrival: Calendar? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * The trip being edited; it stays a default TripDTO for a new itinerary. A non-empty id puts
     * the screen in edit mode: setData prefills the form, the button reads update, the request
     * carries trip_id, and success goes back instead of to ThankYou.
     */
    private var trip: TripDTO = TripDTO()
    /**
     * Local path of the compressed ticket image that the upload sends. imageName is the file name
     * the upload result returns, and it is what the itinerary request sends as ticket.
     */
    private var imagePath: String = ""
    private var imageName: String = ""
    /**
     * Request parameters shared by the ticket upload and the itinerary request. Each of them
     * clears the map before filling it. An upload done after the form was filled therefore wipes
     * the itinerary keys, which is harmless because sendItinerary rebuilds every key on each
     * submit.
     */
    override val upValues = HashMap<String, String>()
    /**
     * Either departure or arrival. It is set before a date picker, time list or address search
     * opens, and read when that dialog or search answers, to decide which side receives the value.
     */
    private var selectionMode = ""
    /**
     * Chooses what a CountrySearch completion fills: departure_date_time or arrival_date_time
     * writes the picked slot into a time field, and city sets a city.
     */
    private var selectionAddressMode = ""
    /**
     * One of car, bus, truck, aeroplane, van, motorcycle or keke. It starts empty, and initView's
     * click on the bus button makes bus the first value. From then on, tapping the button of the
     * current vehicle returns early in onClick.
     */
    private var selectedVehicle = ""
    private var vehicleIdentification = ""
    private var transportCompany = ""
    private var uploadPhoto = ""
    private var flightNumber = ""
    private var airLineName = ""
    private var personInternationalAirport = ""
    private var licensePlateNumber = ""
    private var busParkAddress = ""
    private var busParkStreetNo = ""
    private var countryBusPark = ""
    private var countryBusParkId = ""
    private var stateBusPark = ""
    private var stateBusParkId = ""
    private var cityBusPark = ""
    private var cityBusParkId = ""
    private var busType = ""
    /**
     * Submit-time values. The submit branch of onClick reads them from the views, and isValid and
     * sendItinerary use them. The two check flags hold yes or no from the departure and arrival
     * checkboxes.
     */
    private var checkDeparture = "no"
    private var dateDeparture = ""
    private var timeDeparture = ""
    private var departureTerminal = ""
    private var departingAirport = ""
    private var locationDeparture = ""
    private var streetNoDeparture = ""
    private var countryDeparture = ""
    private var countryDepartureId = ""
    private var stateDeparture = ""
    private var stateDepartureId = ""
    private var cityDeparture = ""
    private var cityDepartureId = ""
    private var checkArrival = "no"
    private var dateArrival = ""
    private var timeArrival = ""
    private var arrivalTerminal = ""
    private var arrivedAirport = ""
    private var locationArrival = ""
    private var streetNoArrival = ""
    private var locationArrivalStreetNo = ""
    private var countryArrival = ""
    private var countryArrivalId = ""
    private var stateArrival = ""
    private var stateArrivalId = ""
    private var cityArrival = ""
    private var cityArrivalId = ""
    /**
     * Receives the day picked in DatePickerFragment, and drops a callback that comes while the
     * picker view is not shown. The month arrives zero based and is stored as given, because
     * Calendar.MONTH is zero based too.
     */
    private val onDateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
        if (!view.isShown) {
            return@OnDateSetListener
        }
        // A new departure day is copied into the arrival calendar. The departure time and both
        // arrival fields are cleared, because the time slots and the arrival minimum day are
        // worked out from the departure day. For example, after moving departure two days later,
        // an arrival left on the old day could fall before it.
        if (selectionMode == "departure") {
            calendarDateDeparture!!.set(Calendar.YEAR, year)
            calendarDateDeparture!!.set(Calendar.MONTH, month)
            calendarDateDeparture!!.set(Calendar.DAY_OF_MONTH, day)
            requireView().findViewById<TextView>(R.id.tvDateDeparture).text =
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(
                    calendarDateDeparture!!.time
                )
            calendarDateArrival!!.time = calendarDateDeparture!!.time
            requireView().findViewById<TextView>(R.id.tvTimeDeparture).text = ""
            requireView().findViewById<TextView>(R.id.tvDateArrival).text = ""
            requireView().findViewById<TextView>(R.id.tvTimeArrival).text = ""
        } else {
            // Only the arrival time is cleared here, since its slots depend on whether the arrival
            // day equals the departure day.
            calendarDateArrival!!.set(Calendar.YEAR, year)
            calendarDateArrival!!.set(Calendar.MONTH, month)
            calendarDateArrival!!.set(Calendar.DAY_OF_MONTH, day)
            requireView().findViewById<TextView>(R.id.tvDateArrival).text =
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(
                    calendarDateArrival!!.time
                )
            requireView().findViewById<TextView>(R.id.tvTimeArrival).text = ""
        }
    }
    /**
     * Handles the item picked from a CountrySearch list. The time fields feed that list with the
     * slots built by setTime. For a time, the slot's name, such as 03PM - 04PM, is shown in the
     * time field and later read back at submit as the time to send.
     */
    private val onCompleteListener: CountrySearch.OnCompleteListener =
        object : CountrySearch.OnCompleteListener {
            override fun onComplete(countryDTO: CountryDTO) {
                when (selectionAddressMode) {
                    "departure_date_time" -> {
                        requireView().findViewById<TextView>(R.id.tvTimeDeparture).text = countryDTO.name
                    }
                    "arrival_date_time" -> {
                        requireView().findViewById<TextView>(R.id.tvTimeArrival).text = countryDTO.name
                    }
                    "city" -> {
                        // Stores the picked item's phoneCode as the city id and its name as the
                        // city, for the side held in selectionMode.
                        if (selectionMode == "departure") {
                            cityDepartureId = countryDTO.phoneCode
                            cityDeparture = countryDTO.name
                        } else {
                            cityArrivalId = countryDTO.phoneCode
                            cityArrival = countryDTO.name
                        }
                    }
                }
            }
        }
    /**
     * Time slot choices, rebuilt by setTime before every time dialog. Each entry carries the slot
     * start in millSec and its label in name.
     */
    private val times: ArrayList<CountryDTO> = ArrayList()

    /**
     * Creates the view model and registers the result observer before any request can be sent. It
     * also reads the optional json_data argument into trip. Any exception is printed and
     * swallowed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            // Must follow the view model lookup, because initUpdateData observes
            // updateDataViewModel's successData.
            initUpdateData()
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)
            if (bundle != null) {
                // Gson parses json_data through a TypeToken for TripDTO. If the string does not
                // parse, the exception lands in the catch below and trip stays at its default, so
                // the screen acts as a new itinerary.
                if (bundle!!.containsKey("json_data")) {
                    bundle?.getString("json_data")?.also {
                        if (it != null) {
                            val type: Type = object : TypeToken<TripDTO>() {}.type
                            trip = Gson().fromJson(it, type)
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.post_itinerary, container, false)
    }

    /**
     * Header setup and view wiring run here and not in onCreate, because initView finds every
     * control through requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the activity header with this screen's title and locks the drawer closed; onDestroy
     * undoes both. onActivityResult calls it again after a result comes back.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        (activity as MainActivity?)!!.setHeaderVisibility(View.VISIBLE)
        (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity?)!!.setHeaderTitle(getString(R.string.post_your_itinerary))
    }

    /**
     * Registers this fragment as click listener for every interactive control, hides all optional
     * fields, then clicks the bus button so bus is the default vehicle. In edit mode, setData then
     * overrides that default. A later call, as made by onActivityResult for other request codes,
     * clicks bus again. That switches any other vehicle back to bus, unless setData reapplies the
     * trip's vehicle.
     */
    private fun initView() {
        try {
            if (requireView().findViewById<View>(R.id.cvButton) == null) {
                return
            }
            // The progress dialog made here is replaced by checkPreUpdateData before each request.
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket)
                .setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvCar).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvBus).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvTruck).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvAirplane)
                .setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvVan).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvMotorCycle).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvAuto).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvDateDeparture).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvDateArrival).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvTimeDeparture).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvTimeArrival).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvLocationDeparture)
                .setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llLocationDeparture)
                .setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvLocationArrival)
                .setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llLocationArrival)
                .setOnClickListener(this)
            hideView()
            // On first run selectedVehicle is still empty, so the reselect guard in onClick does
            // not swallow this click. It ends in setViewByType showing the bus fields and in
            // busType taking a role.
            requireView().findViewById<RoundTextView>(R.id.rtvBus).performClick()
            if (trip.id.isNotEmpty()) {
                setData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Copies the loaded trip into the controls and into the plain fields that sendItinerary reads,
     * so an update sends the same values unless the user changes them. The vehicle is applied by
     * clicking its button, which runs the same reset and layout steps as a user tap. The date and
     * time texts are not filled here, so isValid accepts the form only after the user picks them
     * again.
     */
    private fun setData() {
        try {
            requireView().findViewById<TextView>(R.id.tvButton)
                .setText(getString(R.string.update))
            // Maps server vehicle types to buttons: keke uses rtvAuto and aeroplane uses
            // rtvAirplane. A value not listed leaves the bus default from initView in place.
            when (trip.vehicleType) {
                "bus" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvBus)
                        .performClick()
                }
                "car" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvCar)
                        .performClick()
                }
                "van" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvVan)
                        .performClick()
                }
                "keke" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvAuto)
                        .performClick()
                }
                "truck" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvTruck)
                        .performClick()
                }
                "motorcycle" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvMotorCycle)
                        .performClick()
                }
                "aeroplane" -> {
                    requireView().findViewById<RoundTextView>(R.id.rtvAirplane)
                        .performClick()
                }
            }
            requireView().findViewById<EditText>(R.id.etVehicleIdentification)
                .setText(trip.vehicleIdentification)
            requireView().findViewById<EditText>(R.id.etTransportCompany)
                .setText(trip.transportCompany)
            requireView().findViewById<EditText>(R.id.etLicensePlateNumber)
                .setText(trip.licensePlateNumber)
            requireView().findViewById<EditText>(R.id.etFlightNumber)
                .setText(trip.flightNumber)
            requireView().findViewById<EditText>(R.id.etAirlineName)
                .setText(trip.airlineName)
            requireView().findViewById<EditText>(R.id.etAirlineName)
                .setText(trip.airlineName)
            requireView().findViewById<RoundEditText>(R.id.etDepartureTerminal)
                .setText(trip.departureTerminal)
            requireView().findViewById<RoundEditText>(R.id.etDepartingAirport)
                .setText(trip.departureAirport)
            requireView().findViewById<RoundEditText>(R.id.etArrivalTerminal)
                .setText(trip.arrivalTerminal)
            requireView().findViewById<RoundEditText>(R.id.etArrivedAirport)
                .setText(trip.arrivalAirport)
            busParkAddress = trip.busParkLocation
            // The coordinates arrive as strings. A value that does not parse is read as 0.0.
            latitudeBusPark = trip.busParkLocationLat.toDoubleOrNull() ?: 0.0
            longitudeBusPark = trip.busParkLocationLong.toDoubleOrNull() ?: 0.0
            busParkStreetNo = trip.busParkStreetNo
            countryBusPark = trip.busParkCountry
            countryBusParkId = trip.busParkCountryId
            stateBusPark = trip.busParkState
            stateBusParkId = trip.busParkStateId
            cityBusPark = trip.busParkCity
            cityBusParkId = trip.busParkCityId
            busType = trip.busUserType

            locationDeparture = trip.departureLocation
            latitudeDeparture = trip.departureLocationLat.toDouble()
            longitudeDeparture = trip.departureLocationLong.toDouble()
            streetNoDeparture = trip.departureStreetNo
            countryDeparture = trip.departureCountry
            countryDepartureId = trip.departureCountryId
            stateDeparture = trip.departureState
            stateDepartureId = trip.departureStateId
            cityDeparture = trip.departureCity
            cityDepartureId = trip.departureCityId
            // The checkboxes are checked when canDeliver or canPickUp is "yes". On submit, a
            // checked box is sent as "yes".
            requireView().findViewById<CheckBox>(R.id.cbArrival).isChecked =
                (trip.canDeliver == "yes")
            requireView().findViewById<CheckBox>(R.id.cbDeparture).isChecked =
                (trip.canPickUp == "yes")
            // The radio group is first set from busUserType, and busType is then read back
            // from the radio group's selection.
            when (trip.busUserType) {
                "conductor" -> requireView().findViewById<RadioGroup>(R.id.rgBus).check(R.id.rbConductor)
                "driver" -> requireView().findViewById<RadioGroup>(R.id.rgBus).check(R.id.rbDriver)
            }
            // For example, busUserType driver checks rbDriver and busType becomes driver. When no
            // button is checked, checkedRadioButtonId is -1 and the else branch gives passenger.
            busType = when (requireView().findViewById<RadioGroup>(R.id.rgBus).checkedRadioButtonId) {
                R.id.rbConductor -> {
                    "conductor"
                }
                R.id.rbDriver -> {
                    "driver"
                }
                else -> {
                    "passenger"
                }
            }
            // The street part is included only when present. With street number S, location L,
            // city C, state T and country K, the label reads S, L C, T, K, passed through
            // Utilities.upperCaseFirst.
            requireView().findViewById<TextView>(R.id.tvLocationDeparture).text =
                if (streetNoDeparture.isNotEmpty()) Utilities.upperCaseFirst(
                    streetNoDeparture + ", " + locationDeparture + " " + cityDeparture + ", " + stateDeparture + ", " + countryDeparture
                )
                else Utilities.upperCaseFirst(locationDeparture + " " + cityDeparture + ", " + stateDeparture + ", " + countryDeparture)


            //Arrival
            locationArrival = trip.arrivalLocation
            latitudeArrival = trip.arrivalLocationLat.toDouble()
            longitudeArrival = trip.arrivalLocationLong.toDouble()
            streetNoArrival = trip.arrivalStreetNo
            countryArrival = trip.arrivalCountry
            countryArrivalId = trip.arrivalCountryId
            stateArrival = trip.arrivalState
            stateArrivalId = trip.arrivalStateId
            cityArrival = trip.arrivalCity
            cityArrivalId = trip.arrivalCityId
            requireView().findViewById<TextView>(R.id.tvLocationArrival).text =
                if (locationArrivalStreetNo.isNotEmpty()) Utilities.upperCaseFirst(
                    locationArrivalStreetNo + ", " + locationArrival + " " + cityArrival + ", " + stateArrival + ", " + countryArrival
                )
                else Utilities.upperCaseFirst(locationArrival + " " + cityArrival + ", " + stateArrival + ", " + countryArrival)

            // The trip's ticket file name becomes imageName, so an aeroplane update sends the
            // existing ticket again unless a new upload replaces it. The image URL is the
            // session's ticketImage with that name appended, and the same square drawable serves
            // as placeholder and error image.
            imageName = trip.ticket
            Glide.with(this).load(appSession!!.urls!!.ticketImage + imageName)
                .error(R.drawable.default_square)
                .override(
                    requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket).measuredWidth,
                    requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket).measuredHeight
                )
                .placeholder(R.drawable.default_square)
                .into(requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket))


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Compares the clicked view with a fresh lookup of each control, and the first matching branch
     * runs. A return inside a branch leaves onClick entirely. Any exception is printed and
     * swallowed.
     */
    override fun onClick(v: View) {
        try {
            when (v) {
                // The picked or captured image comes back through onActivityResult as GALLERY or
                // CAMERA, then as CROP, which compresses and uploads it.
                requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket) -> {
                    dialogImageChooser(activity!!)
                }
                // datePickerDialog reads selectionMode to choose the calendar it edits, so the
                // mode is set first.
                requireView().findViewById<TextView>(R.id.tvDateDeparture) -> {
                    selectionMode = "departure"
                    datePickerDialog()
                }
                requireView().findViewById<TextView>(R.id.tvDateArrival) -> {
                    selectionMode = "arrival"
                    datePickerDialog()
                }
                requireView().findViewById<TextView>(R.id.tvTimeDeparture) -> {
                    // Departure slots depend on the chosen departure day, so a date is required
                    // first. selectionAddressMode tells onCompleteListener to write the picked
                    // slot into the departure time.
                    if (requireView().findViewById<TextView>(R.id.tvDateDeparture).text.isEmpty()) {
                        Toast.makeText(activity!!, "Select departure date first", Toast.LENGTH_SHORT).show()
                    } else {
                        selectionAddressMode = "departure_date_time"
                        selectionMode = "departure"
                        setTime()
                        // setTime has just rebuilt times, and the list dialog opens only when it
                        // holds at least one slot.
                        if (!times.isEmpty()) {
                            val countrySearch = CountrySearch(
                                activity!!, times, "address",
                                getString(R.string.time_departure)
                            )
                            countrySearch.setOnCompleteListener(onCompleteListener)
                            countrySearch.show()
                        }
                    }
                }
                requireView().findViewById<TextView>(R.id.tvTimeArrival) -> {
                    // Arrival slots are worked out relative to the departure day. The departure
                    // date and time, then the arrival date, must all be set, and the first one
                    // missing is reported.
                    if (requireView().findViewById<TextView>(R.id.tvDateDeparture).text.isEmpty()
                        || requireView().findViewById<TextView>(R.id.tvTimeDeparture).text.isEmpty()
                    ) {
                        Toast.makeText(activity!!, "Select departure date time first", Toast.LENGTH_SHORT).show()
                    } else if (requireView().findViewById<TextView>(R.id.tvDateArrival).text.isEmpty()) {
                        Toast.makeText(activity!!, "Select destination date first", Toast.LENGTH_SHORT).show()
                    } else {
                        selectionAddressMode = "arrival_date_time"
                        selectionMode = "arrival"
                        setTime()
                        if (!times.isEmpty()) {
                            val countrySearch = CountrySearch(
                                activity!!, times, "address",
                                getString(R.string.time_destination)
                            )
                            countrySearch.setOnCompleteListener(onCompleteListener)
                            countrySearch.show()
                        }
                    }
                }
                // Every vehicle button follows the same steps. It returns on a reselect, sets all
                // buttons inactive, then makes this one active, which also lays out its fields
                // through setViewByType. Last, it records the vehicle string that isValid and
                // sendItinerary branch on.
                requireView().findViewById<RoundTextView>(R.id.rtvCar) -> {
                    if (selectedVehicle == "car") {
                        return
                    }
                    resetTravellingState()
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvCar), R.drawable.ic_profile_car,
                        R.drawable.ic_profile_car_inactive, true
                    )
                    selectedVehicle = "car"
                }
                requireView().findViewById<RoundTextView>(R.id.rtvBus) -> {
                    if (selectedVehicle == "bus") {
                        return
                    }
                    resetTravellingState()
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvBus), R.drawable.ic_profile_bus,
                        R.drawable.ic_profile_bus_inactive, true
                    )
                    selectedVehicle = "bus"
                }
                requireView().findViewById<RoundTextView>(R.id.rtvTruck) -> {
                    if (selectedVehicle == "truck") {
                        return
                    }
                    resetTravellingState()
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvTruck), R.drawable.ic_profile_truck,
                        R.drawable.ic_profile_truck_inactive, true
                    )
                    selectedVehicle = "truck"
                }
                requireView().findViewById<RoundTextView>(R.id.rtvAirplane) -> {
                    if (selectedVehicle == "aeroplane") {
                        return
                    }
                    resetTravellingState()
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvAirplane), R.drawable.ic_profile_aeroplane,
                        R.drawable.ic_profile_aeroplane_inactive, true
                    )
                    selectedVehicle = "aeroplane"
                    // An aeroplane trip needs different departure and arrival cities. If both city
                    // ids already match, the arrival location is cleared and has to be chosen
                    // again, while the vehicle stays aeroplane. onActivityResult enforces the same
                    // rule for later address picks.
                    if (cityDepartureId.isNotEmpty() && cityArrivalId == cityDepartureId) {
                        Toast.makeText(activity!!, "City should be different", Toast.LENGTH_SHORT)
                            .show()
                        cityArrivalId = ""
                        cityArrival = ""
                        locationArrival = ""
                        requireView().findViewById<TextView>(R.id.tvLocationArrival).text = ""
                        return
                    }
                }
                requireView().findViewById<RoundTextView>(R.id.rtvVan) -> {
                    if (selectedVehicle == "van") {
                        return
                    }
                    resetTravellingState()
                    // The van drawables are named the other way round from the other vehicles, but
                    // are passed in the same active-then-inactive order as in
                    // resetTravellingState.
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvVan),
                        R.drawable.ic_profile_van_active,
                        R.drawable.ic_profile_van, true
                    )
                    selectedVehicle = "van"
                }
                requireView().findViewById<RoundTextView>(R.id.rtvMotorCycle) -> {
                    if (selectedVehicle == "motorcycle") {
                        return
                    }
                    resetTravellingState()
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvMotorCycle), R.drawable.ic_profile_bike,
                        R.drawable.ic_profile_bike_inactive, true
                    )
                    selectedVehicle = "motorcycle"
                }
                requireView().findViewById<RoundTextView>(R.id.rtvAuto) -> {
                    if (selectedVehicle == "keke") {
                        return
                    }
                    resetTravellingState()
                    changeTravellingState(
                        requireView().findViewById(R.id.rtvAuto), R.drawable.ic_profile_auto,
                        R.drawable.ic_profile_auto_inactive, true
                    )
                    selectedVehicle = "keke"
                }
                // A tap on either the row or its text opens the arrival address search.
                requireView().findViewById<LinearLayout>(R.id.llLocationArrival),
                requireView().findViewById<TextView>(R.id.tvLocationArrival) -> {
                    try {
                        // Address search needs coarse location permission. Without it the click
                        // does nothing beyond the permission request made by checkPermission under
                        // code LOCATION_PERMISSION.
                        if (!checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                arrayOf(BaseInterface.LOCATION_PERMISSION))
                        ) {
                            return
                        }
                        selectionMode = "arrival"
                        // A fresh bundle replaces the shared one. It carries the current arrival
                        // address as json_data only when one is already chosen, so the search can
                        // start from it, and type marks the side.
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
                        // The target fragment and request code let the search's answer reach
                        // onActivityResult under REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS. There,
                        // selectionMode, set just above, decides which side takes it.
                        fragment = AddressSearch()
                        fragment!!.arguments = bundle
                        fragment!!.setTargetFragment(this, BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                // Same steps as the arrival branch, for the departure side and its stored values.
                requireView().findViewById<LinearLayout>(R.id.llLocationDeparture),
                requireView().findViewById<TextView>(R.id.tvLocationDeparture) -> {
                    try {
                        if (!checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                arrayOf(BaseInterface.LOCATION_PERMISSION))
                        ) {
                            return
                        }
                        selectionMode = "departure"
                        bundle = Bundle()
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
                        fragment!!.setArguments(bundle)
                        fragment!!.setTargetFragment(this, BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                // Reads every field into the plain String fields before validation, because
                // isValid and sendItinerary read those fields and not the views.
                requireView().findViewById<CardView>(R.id.cvButton) -> {
                    vehicleIdentification =
                        requireView().findViewById<EditText>(R.id.etVehicleIdentification).text.toString()
                    transportCompany =
                        requireView().findViewById<EditText>(R.id.etTransportCompany).text.toString()
                    checkDeparture =
                        if (requireView().findViewById<CheckBox>(R.id.cbDeparture).isChecked) "yes" else "no"
                    dateDeparture =
                        requireView().findViewById<TextView>(R.id.tvDateDeparture).text.toString()
                    timeDeparture =
                        requireView().findViewById<TextView>(R.id.tvTimeDeparture).text.toString()
                    checkArrival =
                        if (requireView().findViewById<CheckBox>(R.id.cbArrival).isChecked) "yes" else "no"
                    dateArrival =
                        requireView().findViewById<TextView>(R.id.tvDateArrival).text.toString()
                    timeArrival =
                        requireView().findViewById<TextView>(R.id.tvTimeArrival).text.toString()
                    licensePlateNumber =
                        requireView().findViewById<EditText>(R.id.etLicensePlateNumber).text.toString()
                    flightNumber =
                        requireView().findViewById<EditText>(R.id.etFlightNumber).text.toString()
                    airLineName =
                        requireView().findViewById<EditText>(R.id.etAirlineName).text.toString()
                    departureTerminal =
                        requireView().findViewById<RoundEditText>(R.id.etDepartureTerminal).text.toString()
                    departingAirport =
                        requireView().findViewById<RoundEditText>(R.id.etDepartingAirport).text.toString()
                    arrivalTerminal =
                        requireView().findViewById<RoundEditText>(R.id.etArrivalTerminal).text.toString()
                    arrivedAirport =
                        requireView().findViewById<RoundEditText>(R.id.etArrivedAirport).text.toString()
                    // When the check fails, the listener stays this fragment. When it passes, the
                    // listener is removed so repeated taps cannot send a second request. The
                    // observer in initUpdateData puts it back after a failed request.
                    if (!isValid()) {
                        v.setOnClickListener(this)
                        return
                    }
                    v.setOnClickListener(null)
                    sendItinerary()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Opens DatePickerFragment on the calendar chosen by selectionMode, with the lowest allowed
     * day passed under min_date: the current time for departure, and the departure calendar's time
     * for arrival. Both calendars are created here on the first call, and the later non-null
     * dereferences rely on that.
     */
    private fun datePickerDialog() {
        try {
            if (calendarDateDeparture == null) {
                calendarDateDeparture = Calendar.getInstance()
            }
            if (calendarDateArrival == null) {
                calendarDateArrival = Calendar.getInstance()
            }
            bundle = Bundle()
            if (selectionMode == "departure") {
                val datePickerFragment = DatePickerFragment.newInstance(
                    activity!!,
                    calendarDateDeparture!!,
                    onDateSetListener
                )
                val calendar = Calendar.getInstance()
                bundle!!.putLong("min_date", calendar.timeInMillis)
                datePickerFragment.arguments = bundle
                datePickerFragment.show(fragmentManager!!, "datePicker")
            } else {
                // An arrival date is refused until the departure date and time are both set, the
                // same order the arrival time branch of onClick requires.
                if (requireView().findViewById<TextView>(R.id.tvDateDeparture).text.isEmpty()
                    || requireView().findViewById<TextView>(R.id.tvTimeDeparture).text.isEmpty()
                ) {
                    Toast.makeText(
                        activity!!,
                        "Select departure date time first",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val datePickerFragment = DatePickerFragment.newInstance(
                    activity!!,
                    calendarDateArrival!!,
                    onDateSetListener
                )
                bundle!!.putLong("min_date", calendarDateDeparture!!.timeInMillis)
                datePickerFragment.arguments = bundle
                datePickerFragment.show(fragmentManager!!, "datePicker")
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    /**
     * Sets all seven vehicle buttons to the inactive style. Each changeTravellingState call also
     * rewrites busType, and the bus button goes first, so after the last call busType is empty.
     * The activation that follows sets it again, to a role only when it is the bus button.
     */
    private fun resetTravellingState() {
        changeTravellingState(
            requireView().findViewById<RoundTextView>(R.id.rtvBus),
            R.drawable.ic_profile_bus,
            R.drawable.ic_profile_bus_inactive, false
        )
        changeTravellingState(
            requireView().findViewById(R.id.rtvCar),
            R.drawable.ic_profile_car,
            R.drawable.ic_profile_car_inactive, false
        )
        changeTravellingState(
            requireView().findViewById(R.id.rtvTruck),
            R.drawable.ic_profile_truck,
            R.drawable.ic_profile_truck_inactive,
            false
        )
        changeTravellingState(
            requireView().findViewById(R.id.rtvAirplane),
            R.drawable.ic_profile_aeroplane,
            R.drawable.ic_profile_aeroplane_inactive,
            false
        )
        changeTravellingState(
            requireView().findViewById(R.id.rtvVan),
            R.drawable.ic_profile_van_active,
            R.drawable.ic_profile_van, false
        )
        changeTravellingState(
            requireView().findViewById(R.id.rtvMotorCycle),
            R.drawable.ic_profile_bike,
            R.drawable.ic_profile_bike_inactive, false
        )
        changeTravellingState(
            requireView().findViewById(R.id.rtvAuto),
            R.drawable.ic_profile_auto,
            R.drawable.ic_profile_auto_inactive, false
        )
    }

    /**
     * Styles one vehicle button as active or inactive. Active means filled with colorPrimary, no
     * stroke and the active icon; inactive means white, a thin stroke and the inactive icon.
     * Activating also lays out the form for that vehicle. Every call then sets busType: the radio
     * group's role when the view is the bus button, and empty otherwise.
     */
    private fun changeTravellingState(
        view: RoundTextView,
        iconActive: Int,
        iconInActive: Int,
        status: Boolean
    ) {
        try {
            if (status) {
                view.delegate.backgroundColor = activity!!.resources.getColor(R.color.colorPrimary)
                view.delegate.setStrokeWidth(activity!!.resources.getDimensionPixelOffset(R.dimen.dp0))
                view.setCompoundDrawablesWithIntrinsicBounds(
                    activity!!.resources.getDrawable(iconActive), null, null, null
                )
                setViewByType(view)
            } else {
                view.delegate.backgroundColor = activity!!.resources.getColor(R.color.white)
                view.delegate.setStrokeWidth(activity!!.resources.getDimensionPixelOffset(R.dimen.dp_dot_5))
                view.setCompoundDrawablesWithIntrinsicBounds(
                    activity!!.resources.getDrawable(iconInActive), null, null, null
                )
            }
            // For example, activating the car button ends with busType empty, and activating bus
            // with rbDriver checked ends with driver.
            if (view == requireView().findViewById<RoundTextView>(R.id.rtvBus)) {
                busType = when (requireView().findViewById<RadioGroup>(R.id.rgBus).checkedRadioButtonId) {
                    R.id.rbConductor -> {
                        "conductor"
                    }
                    R.id.rbDriver -> {
                        "driver"
                    }
                    else -> {
                        "passenger"
                    }
                }
            } else {
                busType = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds upValues from the submit-time fields and posts them as add-itinerary, for both new
     * trips and updates. Vehicle-specific keys come first. Aeroplane sends the ticket, flight and
     * terminal details. Bus adds bus_user_type to the vehicle keys. Every other type sends only
     * the vehicle identification, transport company and plate. The shared location, date and time
     * keys follow.
     */
    private fun sendItinerary() {
        try {
            upValues.clear()
            when (selectedVehicle) {
                "aeroplane" -> {
                    upValues["ticket"] = imageName
                    upValues["flight_number"] = flightNumber
                    upValues["airline_name"] = airLineName
                    upValues["departure_terminal"] = departureTerminal
                    upValues["departing_airport"] = departingAirport
                    upValues["arrived_airport"] = arrivedAirport
                    upValues["arrival_terminal"] = arrivalTerminal
                }
                "bus" -> {
                    upValues["bus_user_type"] = busType
                    upValues["vehicle_identification"] = vehicleIdentification
                    upValues["transport_company"] = transportCompany
                    upValues["license_plate_number"] = licensePlateNumber
                }
                else -> {
                    upValues["vehicle_identification"] = vehicleIdentification
                    upValues["transport_company"] = transportCompany
                    upValues["license_plate_number"] = licensePlateNumber
                }
            }
            upValues["token"] = appSession!!.user!!.token
            upValues["departure_country"] = countryDeparture
            upValues["departure_state"] = stateDeparture
            upValues["departure_city"] = cityDeparture
            upValues["departure_country_id"] = countryDepartureId
            upValues["departure_state_id"] = stateDepartureId
            upValues["vehicle_type"] = selectedVehicle
            upValues["departure_pickup_status"] = checkDeparture
            upValues["departure_location"] = locationDeparture
            upValues["departure_street_number"] = streetNoDeparture
            upValues["departure_location_lat"] = latitudeDeparture.toString()
            upValues["departure_location_long"] = longitudeDeparture.toString()
            // The pattern has 00:00:00 as literal digits, since digits are not pattern letters, so
            // this format yields the calendar's date followed by a fixed midnight. The chosen hour
            // travels separately as departure_time, which is the slot label such as 09AM - 10AM.
            val format = SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault())
            upValues["departure_date_time"] =
                DateUtilsApp.getUTCFormattedDateTimeString(format, calendarDateDeparture!!.time)
            upValues["departure_time"] = timeDeparture
            upValues["arrival_country"] = countryArrival
            upValues["arrival_state"] = stateArrival
            upValues["arrival_city"] = cityArrival
            upValues["departure_city_id"] = cityDepartureId
            upValues["arrival_city_id"] = cityArrivalId
            upValues["arrival_country_id"] = countryArrivalId
            upValues["arrival_state_id"] = stateArrivalId
            upValues["arrival_location"] = locationArrival
            upValues["arrival_street_number"] = streetNoArrival
            upValues["arrival_location_lat"] = latitudeArrival.toString()
            upValues["arrival_location_long"] = longitudeArrival.toString()
            val format2 = SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault())
            upValues["arrival_date_time"] =
                DateUtilsApp.getUTCFormattedDateTimeString(format2, calendarDateArrival!!.time)
            upValues["arrival_time"] = timeArrival
            upValues["arrival_deliver_status"] = checkArrival
            // trip_id is present only in edit mode. Its presence is what separates an update from
            // a new itinerary under the same request type.
            if (trip.id.isNotEmpty()) {
                upValues["trip_id"] = trip.id
            }
            // The progress dialog is shown before the request, and onPostUpdateData in the
            // observer hides it when a result arrives.
            checkPreUpdateData("add-itinerary")
            updateDataViewModel!!.fetchData(
                upValues,
                appSession!!,
                utilities!!,
                "add-itinerary"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers one observer on the view model's successData, tied to this fragment's lifecycle,
     * and every request from this screen reports here. Successful results branch on requestType.
     * Failures restore the submit listener and show a dialog chosen by errorType. Either way,
     * onPostUpdateData hides the progress dialog.
     */
    override fun initUpdateData() {
        try {
            val callback = object : Observer<LiveDataResult> {
                override fun onChanged(result: LiveDataResult) {
                    if (result.isSuccess) {
                        when (result.requestType) {
                            "multi-part-upload-file" -> {
                                // A finished ticket upload returns the stored file name. It
                                // becomes imageName, which isValid requires for aeroplane and
                                // sendItinerary sends as ticket, and the preview is reloaded from
                                // the ticket URL.
                                imageName = result.result.fileName
                                Glide.with(this@PostItinerary)
                                    .load(appSession!!.urls!!.ticketImage + imageName)
                                    .error(R.drawable.default_square)
                                    .override(
                                        requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket).measuredWidth,
                                        requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket).measuredHeight
                                    )
                                    .placeholder(R.drawable.default_square)
                                    .into(requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket))
                            }
                            "add-itinerary" -> {
                                // An update returns to the previous screen. A new trip first turns
                                // a customer account into a courier in the session. It then
                                // replaces this screen with ThankYou, with type trip and this
                                // fragment as target under request code 9090.
                                if (trip.id.isNotEmpty()) {
                                    activity!!.onBackPressed()
                                } else {
                                    if (appSession!!.user!!.userType == "customer") {
                                        val user = appSession!!.user
                                        user!!.userType = "courier"
                                        appSession!!.user = user
                                    }
                                    fragment = ThankYou()
                                    bundle = Bundle()
                                    bundle!!.putString("type", "trip")
                                    fragment!!.arguments = bundle

                                    fragment!!.setTargetFragment(
                                        this@PostItinerary,
                                        9090
                                    )
                                    replaceFragmentWithoutBack(
                                        R.id.container,
                                        fragment!!,
                                        "ThankYou"
                                    )
                                }
                            }
                        }
                    } else {
                        requireView().findViewById<View>(R.id.cvButton)
                            .setOnClickListener(this@PostItinerary)
                        // Codes 400 and -1 show the server's own message. The named error codes
                        // show fixed texts, and a missing base URL also starts BaseUrlTask before
                        // its dialog. Any other code shows no dialog, though the submit listener
                        // is still restored.
                        when (result.errorType) {
                            400 -> {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    result.result.message
                                )
                            }
                            BaseInterface.NETWORK_ERROR -> {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.network_error)
                                )
                            }
                            BaseInterface.SERVER_ERROR -> {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                            BaseInterface.USER_INFO_MISSING -> {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.user_info_missing)
                                )
                            }
                            BaseInterface.BASE_URL_MISSING -> {
                                BaseUrlTask(activity!!, false).getData()
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                            -1 -> {
                                dialogOK(
                                    activity!!,
                                    resources.getString(R.string.whoops),
                                    result.result.message
                                )
                            }
                        }
                    }
                    onPostUpdateData(result.requestType)
                }
            }

            updateDataViewModel!!.successData.observe(this, callback)

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dismisses any progress dialog still showing before creating and showing a new one, so
     * requests started back to back leave only the latest dialog up.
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

    /**
     * Hides the progress dialog whatever the request type or outcome; the observer calls it after
     * every result.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Checks the submit-time fields and collects one label for each empty value instead of
     * stopping at the first, then shows them all in one validation dialog. What is required
     * depends on selectedVehicle. Every vehicle needs the departure and arrival location, date and
     * time. Keke appears in none of the vehicle-specific lists, so it needs only those common
     * fields. Transport company is never required.
     */
    private fun isValid(): Boolean {
        val errors = ArrayList<String>()
        var status = true
        if (TextUtils.isEmpty(selectedVehicle)) {
            errors.add(resources.getString(R.string.vehicle_type))
            status = false
        }
        if (selectedVehicle == "aeroplane") {
            if (TextUtils.isEmpty(imageName)) {
                errors.add(resources.getString(R.string.upload_ticket))
                status = false
            }
            if (TextUtils.isEmpty(flightNumber)) {
                errors.add(resources.getString(R.string.flight_number))
                status = false
            }
            if (TextUtils.isEmpty(airLineName)) {
                errors.add(resources.getString(R.string.airline_name))
                status = false
            }
        }
        if (selectedVehicle == "bus") {
            if (TextUtils.isEmpty(licensePlateNumber)) {
                errors.add(resources.getString(R.string.license_plate_number))
                status = false
            }
            // busType is filled whenever the bus button becomes active, with passenger when no
            // role is checked, so this check passes while bus is selected.
            if (TextUtils.isEmpty(busType)) {
                errors.add(resources.getString(R.string.are_you_a))
                status = false
            }
            if (TextUtils.isEmpty(vehicleIdentification)) {
                errors.add(resources.getString(R.string.vehicle_identification))
                status = false
            }
        }
        if (selectedVehicle == "van" ||
            selectedVehicle == "car" ||
            selectedVehicle == "truck" ||
            selectedVehicle == "motorcycle"
        ) {
            if (TextUtils.isEmpty(vehicleIdentification)) {
                errors.add(resources.getString(R.string.vehicle_identification))
                status = false
            }
            if (TextUtils.isEmpty(licensePlateNumber)) {
                errors.add(resources.getString(R.string.license_plate_number))
                status = false
            }
        }
        // The location checks use the plain fields set by the address search or setData, while the
        // date and time checks use the texts read from the views at submit.
        if (TextUtils.isEmpty(locationDeparture)) {
            errors.add(resources.getString(R.string.location_departure))
            status = false
        }
        if (TextUtils.isEmpty(dateDeparture)) {
            errors.add(resources.getString(R.string.date_departure))
            status = false
        }
        if (TextUtils.isEmpty(timeDeparture)) {
            errors.add(resources.getString(R.string.time_departure))
            status = false
        }
        if (TextUtils.isEmpty(locationArrival)) {
            errors.add(resources.getString(R.string.location_destination))
            status = false
        }
        if (TextUtils.isEmpty(dateArrival)) {
            errors.add(resources.getString(R.string.date_destination))
            status = false
        }
        if (TextUtils.isEmpty(timeArrival)) {
            errors.add(resources.getString(R.string.time_destination))
            status = false
        }


        if (!status) {
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title), errors
            )
        }
        return status
    }

    /**
     * Restores the header and drawer that initHeader changed, before the base class teardown runs.
     */
    override fun onDestroy() {
        try {
            (activity as MainActivity?)!!.setHeaderVisibility(View.GONE)
            (activity as MainActivity?)!!.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Reports RESULT_OK with an empty Intent to the fragment that opened this one, but
            // only when a target was set with a non-zero request code.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the address search answer, then crop, gallery and camera for the ticket image. Any
     * other request code with RESULT_OK reruns initView. Results that are not OK, and results that
     * arrive while the fragment has no activity, are ignored. initHeader reapplies this screen's
     * header before any branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        initHeader()
        if (requestCode == BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS) {
            if (data == null) {
                return
            }
            val bundle = data.extras ?: return
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
            if (!bundle.containsKey("latitude")) {
                return
            }
            when (selectionMode) {
                "departure" -> {
                    // For aeroplane, a departure city equal to the current arrival city is
                    // rejected with a toast, and none of the picked values are kept. The arrival
                    // branch applies the same rule against the departure city.
                    if (selectedVehicle == "aeroplane") {
                        if (cityArrivalId == bundle.getString("city_id")!!) {
                            Toast.makeText(
                                activity!!,
                                "City should be different",
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                    }
                    latitudeDeparture = bundle.getString("latitude")!!.toDouble()
                    longitudeDeparture = bundle.getString("longitude")!!.toDouble()
                    countryDeparture = bundle.getString("country")!!
                    countryDepartureId = bundle.getString("country_id")!!
                    stateDepartureId = bundle.getString("state_id")!!
                    stateDeparture = bundle.getString("state")!!
                    cityDeparture = bundle.getString("city")!!
                    cityDepartureId = bundle.getString("city_id")!!
                    locationDeparture = bundle.getString("location")!!
                    streetNoDeparture = bundle.getString("street_no")!!
                    // The label reads location, city, state and country, with the street number
                    // appended at the end when present.
                    requireView().findViewById<TextView>(R.id.tvLocationDeparture).text =
                        if (streetNoDeparture.isNotEmpty()) Utilities.upperCaseFirst(
                            locationDeparture + " " + cityDeparture + ", " + stateDeparture + ", " + countryDeparture + ", " + streetNoDeparture
                        )
                        else Utilities.upperCaseFirst(locationDeparture + " " + cityDeparture + ", " + stateDeparture + ", " + countryDeparture)
                }
                "arrival" -> {
                    if (selectedVehicle == "aeroplane") {
                        if (cityDepartureId == bundle.getString("city_id")!!) {
                            Toast.makeText(
                                activity!!,
                                "City should be different",
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                    }
                    latitudeArrival = bundle.getString("latitude")!!.toDouble()
                    longitudeArrival = bundle.getString("longitude")!!.toDouble()
                    countryArrival = bundle.getString("country")!!
                    countryArrivalId = bundle.getString("country_id")!!
                    stateArrival = bundle.getString("state")!!
                    stateArrivalId = bundle.getString("state_id")!!
                    cityArrival = bundle.getString("city")!!
                    cityArrivalId = bundle.getString("city_id")!!
                    locationArrival = bundle.getString("location")!!
                    // The arrival street number goes into locationArrivalStreetNo, and is copied
                    // to streetNoArrival, the value passed back to search and sent to the server.
                    locationArrivalStreetNo = bundle.getString("street_no")!!
                    streetNoArrival = locationArrivalStreetNo
                    requireView().findViewById<TextView>(R.id.tvLocationArrival).text =
                        if (locationArrivalStreetNo.isNotEmpty()) Utilities.upperCaseFirst(
                            locationArrival + " " + cityArrival + ", " + stateArrival + ", " + countryArrival
                        )
                        else Utilities.upperCaseFirst(locationArrival + " " + cityArrival + ", " + stateArrival + ", " + countryArrival)
                }
            }
        } else if (requestCode == BaseInterface.CROP) {
            // The crop output is looked for in four places in turn: cropPicturePath, the session's
            // cropImagePath, picturePath and the session's filePath. The first one that names an
            // existing file is used. For example, after a gallery pick, cropPicturePath holds a
            // path taken from a content URI with no file behind it, so the checks fall through to
            // the later candidates.
            try {
                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                    cropPicturePath = appSession!!.cropImagePath
                }
                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                    cropPicturePath = picturePath
                }
                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                    cropPicturePath = appSession!!.filePath
                }
                if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.crop_action_error),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // The compressed copy gets a time-stamped name formatted with Locale.US, so the
                // month abbreviation and digits come out the same on every device locale. It goes
                // under the Postman/Compress folder passed to utilities.getNewFile.
                val fileName = "COMPRESS_" + SimpleDateFormat(
                    "ddMMMyyyy_HHmmss",
                    Locale.US
                )
                    .format(Date()) + ".jpg"
                val file = utilities!!.getNewFile("/Postman/Compress", fileName)
                FileProvider.getUriForFile(
                    activity!!,
                    activity!!.packageName + ".provider",
                    file
                )
                val compressedImagePath = file.path
                // The path returned by compressImage is sent as profile_image with type ticket,
                // and the observer receives the result under multi-part-upload-file. Clearing
                // upValues first keeps itinerary keys out of the upload.
                imagePath =
                    ImageCompression().compressImage(cropPicturePath, compressedImagePath)
                upValues.clear()
                upValues["type"] = "ticket"
                upValues["profile_image"] = imagePath
                checkPreUpdateData("multi-part-upload-file")
                updateDataViewModel!!.fetchData(
                    upValues,
                    appSession!!,
                    utilities!!,
                    "multi-part-upload-file"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    activity!!,
                    resources.getString(R.string.crop_action_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if (requestCode == BaseInterface.GALLERY && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            // Turns the picked URI into a file path, falling back to the URI's own path, and
            // stores it in the session as filePath, the last candidate the crop step checks. It
            // then looks the path up in MediaStore by its DATA column. A match rebuilds a content
            // URI from the row id and passes that to performCrop; otherwise the picked URI itself
            // is passed.
            try {
                if (data.data == null) {
                    return
                }
                var selectedImageUri = data.data
                if (selectedImageUri != null) {
                    picturePath = utilities!!.getAbsolutePath(selectedImageUri!!)
                    if (TextUtils.isEmpty(picturePath)) {
                        picturePath = selectedImageUri!!.path!!
                    }
                    appSession!!.filePath = picturePath
                    val cursor = activity!!.contentResolver
                        .query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Images.ImageColumns._ID),
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            arrayOf<String>(picturePath),
                            null
                        )
                    if (cursor != null && cursor!!.moveToFirst()) {
                        val id =
                            cursor!!.getInt(cursor!!.getColumnIndex(MediaStore.Images.ImageColumns._ID))
                        selectedImageUri =
                            Uri.parse("content://media/external/images/media/$id")
                        cropPicturePath = selectedImageUri!!.path!!
                    }
                    cursor!!.close()
                    performCrop(activity!!, selectedImageUri!!)
                } else {
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.gallery_pick_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    activity!!,
                    resources.getString(R.string.gallery_pick_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if (requestCode == BaseInterface.CAMERA && resultCode == Activity.RESULT_OK) {
            // picturePath holds the file the camera wrote to; an empty value is reported with a
            // toast. The file is shared through the FileProvider authority made of the package
            // name plus .provider, and the URI path becomes the first crop candidate.
            try {
                if (TextUtils.isEmpty(picturePath)) {
                    Toast.makeText(
                        activity!!, resources.getString(R.string.camera_capture_error),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                val imageUri = FileProvider.getUriForFile(
                    activity!!,
                    activity!!.packageName + ".provider",
                    File(picturePath!!)
                )
                cropPicturePath = imageUri.path!!
                performCrop(activity!!, imageUri)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    activity!!,
                    resources.getString(R.string.camera_capture_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            initView()
        }


    }

    /**
     * Rebuilds times as one-hour slots from a start hour up to midnight. Slots start at hour 0
     * when the departure day is not today, or when the arrival day is not the departure day.
     * Otherwise they start one hour after the time held in that day's calendar. For example, with
     * the departure calendar holding today at 14:35, the start is 15:35 and the slots run from
     * 03PM - 04PM to 11PM - 12AM, nine in all, in an English locale.
     */
    private fun setTime() {
        try {
            val calendar = Calendar.getInstance()
            times.clear()
            if (selectionMode == "departure") {
                if (calendarDateDeparture!!.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance()
                        .get(Calendar.DAY_OF_YEAR)
                    || calendarDateDeparture!!.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)
                ) {
                    // Setting only HOUR_OF_DAY keeps the current minutes, but the labels show
                    // hours only. The list then reads 12AM - 01AM through 11PM - 12AM, twenty-four
                    // slots.
                    calendar[Calendar.HOUR_OF_DAY] = 0
                } else {
                    calendar.timeInMillis = calendarDateDeparture!!.timeInMillis
                    calendar.add(Calendar.HOUR, 1)
                }
            } else {
                // Arrival is compared with the departure day, because the arrival calendar was
                // copied from the departure calendar when the departure date was set.
                if (calendarDateArrival!!.get(Calendar.DAY_OF_YEAR) != calendarDateDeparture!!.get(
                        Calendar.DAY_OF_YEAR
                    )
                    || calendarDateArrival!!.get(Calendar.YEAR) != calendarDateDeparture!!.get(Calendar.YEAR)
                ) {
                    calendar[Calendar.HOUR_OF_DAY] = 0
                } else {
                    calendar.timeInMillis = calendarDateArrival!!.timeInMillis
                    calendar.add(Calendar.HOUR, 1)
                }
            }
            // one-hour slots until midnight
            while (true) {
                val countryDTO = CountryDTO()
                val endTime = Calendar.getInstance()
                endTime.timeInMillis = calendar.timeInMillis
                endTime.add(Calendar.HOUR, 1)
                val timeSlot =
                    SimpleDateFormat("hha", Locale.getDefault()).format(calendar.time) +
                            " - " + SimpleDateFormat("hha", Locale.getDefault())
                        .format(
                            endTime.time
                        )
                // millSec keeps the slot start, while the time fields receive only the name.
                countryDTO.millSec = calendar.timeInMillis
                countryDTO.name = timeSlot
                times.add(countryDTO)
                calendar.add(Calendar.HOUR, 1)
                if (calendar[Calendar.HOUR_OF_DAY] == 0) {
                    return
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    /**
     * Resets the form to its baseline. Every vehicle-specific field, both checkboxes, the ticket
     * area and the bus role card are hidden, and both location captions and hints get the generic
     * location texts. setViewByType calls it before showing the fields of one vehicle.
     */
    private fun hideView() {
        try {
            requireView().findViewById<CardView>(R.id.cvVehicleIdentification).visibility =
                View.GONE
            requireView().findViewById<CardView>(R.id.cvTransportCompany).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvLicensePlateNumber).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.cbArrival).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.cbDeparture).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvUpload).visibility = View.GONE
            requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket).visibility =
                View.GONE
            requireView().findViewById<CardView>(R.id.cvFlightNumber).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvAirlineName).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llDepartureTerminal).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.llDepartingAirport).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.llArrivalTerminal).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.llArrivedAirport).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvUploadTicket).visibility = View.GONE
            requireView().findViewById<View>(R.id.vDeparture).visibility = View.GONE
            requireView().findViewById<View>(R.id.vArrival).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvBusUserType).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvLocationDepartureConst).text =
                getString(R.string.location)
            requireView().findViewById<TextView>(R.id.tvLocationDeparture).hint =
                getString(R.string.select_location)
            requireView().findViewById<TextView>(R.id.tvArrivalLocationCons).text =
                getString(R.string.location)
            requireView().findViewById<TextView>(R.id.tvLocationArrival).hint =
                getString(R.string.select_location)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the fields for the vehicle whose button is v, on top of hideView's baseline. Aeroplane
     * shows ticket upload, flight, airline, terminals and airports. Bus shows vehicle
     * identification, transport company, plate and the role card, and relabels the locations as
     * departure point and final destination. Every other vehicle, keke included, shows the three
     * vehicle fields and the pickup and delivery checkboxes.
     */
    private fun setViewByType(v: View) {
        try {
            hideView()
            if (v == requireView().findViewById<RoundTextView>(R.id.rtvAirplane)) {
                requireView().findViewById<CardView>(R.id.cvUpload).visibility = View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUploadTicket).visibility =
                    View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvFlightNumber).visibility =
                    View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvAirlineName).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llDepartureTerminal).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llDepartingAirport).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llArrivalTerminal).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llArrivedAirport).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvUploadTicket).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.vDeparture).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.vArrival).visibility = View.VISIBLE
            } else if (v == requireView().findViewById<RoundTextView>(R.id.rtvBus)) {
                requireView().findViewById<CardView>(R.id.cvVehicleIdentification).visibility =
                    View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvTransportCompany).visibility =
                    View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvLicensePlateNumber).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvLocationDepartureConst).text =
                    getString(R.string.departure_point)
                requireView().findViewById<TextView>(R.id.tvLocationDeparture).hint =
                    getString(R.string.departure_point_hint)
                requireView().findViewById<TextView>(R.id.tvArrivalLocationCons).text =
                    getString(R.string.final_destination)
                requireView().findViewById<TextView>(R.id.tvLocationArrival).hint =
                    getString(R.string.final_destination_hint)
                requireView().findViewById<CardView>(R.id.cvBusUserType).visibility = View.VISIBLE
                // busType takes the radio group's role at the moment bus becomes active, with
                // passenger when nothing is checked.
                busType = when (requireView().findViewById<RadioGroup>(R.id.rgBus).checkedRadioButtonId) {
                    R.id.rbConductor -> {
                        "conductor"
                    }
                    R.id.rbDriver -> {
                        "driver"
                    }
                    else -> {
                        "passenger"
                    }
                }
            } else {
                requireView().findViewById<CardView>(R.id.cvVehicleIdentification).visibility =
                    View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvTransportCompany).visibility =
                    View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvLicensePlateNumber).visibility =
                    View.VISIBLE
                requireView().findViewById<CheckBox>(R.id.cbArrival).visibility = View.VISIBLE
                requireView().findViewById<CheckBox>(R.id.cbDeparture).visibility = View.VISIBLE
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
