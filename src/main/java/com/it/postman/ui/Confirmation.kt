/*
 * Shows a read-only summary of the pending package request held in the app session and, when the
 * user confirms, submits it to the server as an "add-package" request. onCreate reads the optional
 * "from" argument and the session request; onViewCreated registers the result handler, sets up the
 * header and fills the screen. Tapping the send card builds upValues from the request and passes
 * them to the view model; checkPreUpdateData shows a progress dialog, and onPostUpdateData hides
 * it when the handler runs. An empty "from" means the request is tied to a trip, so trip details
 * are shown and the postman and itinerary ids are sent; otherwise that section is hidden and both
 * ids are sent empty.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.bumptech.glide.Glide
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.AddImageAdapter
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.PostmanDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities
import com.it.postman.view.ImageFullViewPagerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements UpdateDataView, so it supplies the request map, the view model and the pre and post
 * hooks that the shared update flow calls around each request.
 */
class Confirmation : BaseFragment(), View.OnClickListener, UpdateDataView {
    /**
     * Image entries parsed from the request's packageImage JSON in setData; the adapter built in
     * setImageAdapter is given this same list.
     */
    private var imageList: ArrayList<UtilityDTO> = ArrayList()
    private var mAdapter: AddImageAdapter? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Replaced in onCreate by the session's tempRequest; every display and upload step reads from
     * this field.
     */
    private var tempRequestDTO: TempRequestDTO = TempRequestDTO()
    private var postmanDTO: PostmanDTO = PostmanDTO()
    /**
     * Empty unless the arguments carry a "from" key; setData and sendPackage both branch on
     * whether it is empty.
     */
    private var from: String = ""

    /**
     * Builds the image names from the adapter's list in adapter order, so the tapped position
     * indexes the same entry in the pager. The session's packageImage base URL goes to the dialog
     * along with the names. Any exception, such as missing session URLs, is printed and the tap
     * does nothing.
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View?, position: Int) {
            try {
                val path = ArrayList<String>()
                for (elem in mAdapter!!.getList()) {
                    val utilityDTO = elem as UtilityDTO
                    path.add(utilityDTO.image)
                }
                ImageFullViewPagerDialog(
                    activity,
                    path,
                    position,
                    R.drawable.default_square,
                    appSession!!.urls!!.packageImage
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Request parameters for the upload; sendPackage clears and refills the map on each call, so
     * no key from an earlier attempt carries over.
     */
    override val upValues: HashMap<String, String> = HashMap()

    /**
     * One try covers the whole method, so a failure at any step, such as a missing session
     * request, skips every later step and is only printed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            if (bundle != null) {
                if (bundle!!.containsKey("from")) {
                    // A "from" key that maps to null throws here, and the shared try then skips
                    // the view model and session setup below.
                    from = bundle!!.getString("from")!!

                }
            }
            // Scoped to this fragment through ViewModelProviders, so the same instance is returned
            // while the fragment lives; initUpdateData and sendPackage both dereference it.
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())
            // After this assignment the summary shows whatever the session request holds; the
            // default instance created with the field is no longer used.
            tempRequestDTO = appSession!!.tempRequest!!

            mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An inflation failure is printed and null is returned, so the fragment has no view and
     * onViewCreated is not reached.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var v: View? = null
        try {
            v = inflater.inflate(R.layout.confirmation, container, false)
        } catch (e: InflateException) {
            e.printStackTrace()
        }
        return v
    }

    /**
     * Runs once the view exists, because initView and everything it calls use requireView. The
     * result handler is registered before initView enables the send card, so a reply can never
     * arrive with no handler in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appSession = AppSession.getInstance(requireActivity())
        utilities = Utilities.getInstance(requireActivity())
        initUpdateData()
        initHeader()
        initView()
    }


    /**
     * The dialog is created here and replaced in checkPreUpdateData. Clicks on the send card go to
     * onClick, and setData then fills the summary.
     */
    private fun initView() {
        dialogProgress = DialogProgress(requireActivity())
        requireView().findViewById<CardView>(R.id.cvSendNow).setOnClickListener(this)
        setData()
    }

    /**
     * Shows the header with the confirmation title and locks the drawer closed; onDestroy hides
     * the header and unlocks the drawer, and onActivityResult calls this again.
     */
    private fun initHeader() {
        (requireActivity() as MainActivity).setHeaderVisibility(View.VISIBLE)
        (requireActivity() as MainActivity).setHeaderTitle(getString(R.string.confirmation))
        (requireActivity() as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * The clicked view is compared with the send card fetched again from the view, so only that
     * card is handled. With no logged-in user a dialog is shown; otherwise sendPackage runs, which
     * relies on the user being present to read its token.
     */
    override fun onClick(view: View) {
        try {
            when (view) {
                requireView().findViewById<CardView>(R.id.cvSendNow) -> {
                    if (appSession!!.user == null) {
                        dialogOK(
                            requireActivity(),
                            getString(R.string.whoops),
                            "You need to login first"
                        )
                    } else {
                        sendPackage()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Packs length, width and height into a JSON object string under those three keys, which
     * sendPackage sends as size_dimensions. For example, 10, 5 and 2 give an object holding length
     * 10, width 5 and height 2. If building the object throws, an empty string is returned
     * instead.
     */
    private fun getDimension(): String {
        try {
            val obj = JSONObject()
            obj.put("length", tempRequestDTO.length)
            obj.put("width", tempRequestDTO.width)
            obj.put("height", tempRequestDTO.height)

            return obj.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Fills every summary field from tempRequestDTO. Because one try covers it all, an exception
     * partway through, such as malformed packageImage JSON, leaves the remaining fields and the
     * trip section unset.
     */
    private fun setData() {
        try {
            // The departure instant is stored as epoch milliseconds; only its day is formatted as
            // "dd MMM yyyy", and the separate departureTime string follows after " at ".
            var calendar = Calendar.getInstance()
            calendar.setTimeInMillis(tempRequestDTO.departureDateTime)
            requireView().findViewById<TextView>(R.id.tvPackageDTime).text =
                SimpleDateFormat("dd MMM yyyy").format(calendar.time) + " at " + tempRequestDTO.departureTime
            // A fresh calendar is set to the arrival instant here, and tvPackageATime uses it
            // below.
            calendar = Calendar.getInstance()
            calendar.setTimeInMillis(tempRequestDTO.arrivalDateTime)

            // The address reads "location city, state, country" and then goes through
            // upperCaseFirst.
            requireView().findViewById<TextView>(R.id.tvPackageDAddress).text = Utilities.upperCaseFirst(
                tempRequestDTO.departureLocation +
                        " " + tempRequestDTO.departureCity +
                        ", " + tempRequestDTO.departureState +
                        ", " + tempRequestDTO.departureCountry
            )
            requireView().findViewById<TextView>(R.id.tvPackageATime).text =
                SimpleDateFormat("dd MMM yyyy").format(calendar.time) + " at " + tempRequestDTO.arrivalTime
            requireView().findViewById<TextView>(R.id.tvPackageAAddress).text = Utilities.upperCaseFirst(
                tempRequestDTO.arrivalLocation +
                        " " + tempRequestDTO.arrivalCity +
                        ", " + tempRequestDTO.arrivalState +
                        ", " + tempRequestDTO.arrivalCountry
            )
            // An empty weight shows "Unknown"; otherwise " kg" is appended, so "3" shows as "3
            // kg".
            requireView().findViewById<TextView>(R.id.tvPackageWeight).text =
                if (tempRequestDTO.weight.isEmpty())
                    "Unknown"
                else
                    tempRequestDTO.weight + " kg"
            requireView().findViewById<TextView>(R.id.tvPackageType).text =
                tempRequestDTO.packageType

            requireView().findViewById<TextView>(R.id.tvItemName).text = tempRequestDTO.itemName
            requireView().findViewById<TextView>(R.id.tvItemDescription).text =
                tempRequestDTO.itemDescription
            // The currency is put right before the amount with no space, and the budget reuses the
            // item's currency for estimatedCost.
            requireView().findViewById<TextView>(R.id.tvItemValue).text =
                tempRequestDTO.itemValueCurrency + tempRequestDTO.itemValue
            requireView().findViewById<TextView>(R.id.tvBudget).text =
                tempRequestDTO.itemValueCurrency + tempRequestDTO.estimatedCost

            requireView().findViewById<TextView>(R.id.tvSenderName).text =
                Utilities.upperCaseFirst(tempRequestDTO.senderName)
            requireView().findViewById<TextView>(R.id.tvSenderMobile).text =
                tempRequestDTO.senderMobileNo
            requireView().findViewById<TextView>(R.id.tvSenderAddress).text =
                tempRequestDTO.senderMeetLocation + " " + tempRequestDTO.senderCity + ", " + tempRequestDTO.senderState + ", " + tempRequestDTO.senderCountry

            requireView().findViewById<TextView>(R.id.tvReceiverName).text =
                Utilities.upperCaseFirst(tempRequestDTO.receiverName)
            requireView().findViewById<TextView>(R.id.tvReceiverMobile).text =
                tempRequestDTO.receiverMobileNo
            requireView().findViewById<TextView>(R.id.tvReceiverAddress).text =
                tempRequestDTO.receiverMeetLocation + " " + tempRequestDTO.receiverCity + ", " + tempRequestDTO.receiverState + ", " + tempRequestDTO.receiverCountry

            // Each dimension gets an inch suffix, so 10, 5 and 2 show as L:10in", W:5in", H:2in".
            requireView().findViewById<TextView>(R.id.tvSize).text =
                "L:" + tempRequestDTO.length + "in\", W:" + tempRequestDTO.width + "in\", H:" + tempRequestDTO.height + "in\""


            // Images are parsed only when packageImage is non-empty. The list is cleared first so
            // that repeated calls do not add duplicates.
            if (tempRequestDTO.packageImage.length > 0) {
                imageList.clear()
                val jsonArray = JSONArray(tempRequestDTO.packageImage)
                if (jsonArray.length() != 0) {
                    for (i in 0 until jsonArray.length()) {
                        // Each array element must be a JSON object, or the cast throws and ends
                        // setData. A missing "image" key gives an empty string through optString.
                        val obj = jsonArray.get(i) as JSONObject
                        imageList.add(UtilityDTO().apply {
                            image = obj.optString("image")
                        })
                    }

                }
                // The adapter is created even when the array is empty, which leaves an empty image
                // strip.
                setImageAdapter()
            }
            // With no "from", the request is linked to a trip, so the trip card is filled;
            // otherwise the card and its label are hidden.
            if (from.isEmpty()) {
                setTripData()
            } else {
                requireView().findViewById<CardView>(R.id.cvTripDetails).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvTripDetailsConst).visibility =
                    View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the trip card from tempRequestDTO.trip and the postman from tempRequestDTO.postman.
     * The transport company row is shown only when that value is non-empty.
     */
    private fun setTripData() {
        try {
            requireView().findViewById<CardView>(R.id.cvTripDetails).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTripDetailsConst).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvPostmanName).text =
                Utilities.upperCaseFirst(tempRequestDTO.trip.firstName) + " " + Utilities.upperCaseFirst(
                    tempRequestDTO.trip.lastName
                )
            if (tempRequestDTO.trip.transportCompany.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvTransportCompany).text =
                    Utilities.upperCaseFirst(tempRequestDTO.trip.transportCompany)
                requireView().findViewById<View>(R.id.viewTransportCompany).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llTransportCompany).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.viewTransportCompany).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llTransportCompany).visibility = View.GONE
            }
            // The vehicle rows are made visible first so that each call starts from the same
            // state; only the aeroplane branch below hides them again.
            requireView().findViewById<LinearLayout>(R.id.llVehicleIdentification).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.vVehicleIdentification).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.vLicensePlateNo).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llLicensePlateNo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvVehicleIdentification).text =
                tempRequestDTO.trip.vehicleIdentification
            requireView().findViewById<TextView>(R.id.tvLicensePlateNo).text =
                tempRequestDTO.trip.licensePlateNumber
            // Matches exact lowercase strings. An aeroplane trip swaps the vehicle rows for
            // airline, flight and terminal rows. Any unmatched type leaves the icon as the layout
            // set it.
            when (tempRequestDTO.trip.vehicleType) {
                "bus" -> requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                    .setImageResource(R.drawable.ic_profile_bus_inactive)
                "car" -> requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                    .setImageResource(R.drawable.ic_profile_car_inactive)
                "van" -> requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                    .setImageResource(R.drawable.ic_profile_van)
                "keke" -> requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                    .setImageResource(R.drawable.ic_profile_auto_inactive)
                "truck" -> requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                    .setImageResource(R.drawable.ic_profile_truck_inactive)
                "motorcycle" -> requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                    .setImageResource(R.drawable.ic_profile_bike_inactive)
                "aeroplane" -> {
                    requireView().findViewById<View>(R.id.vLicensePlateNo).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llLicensePlateNo).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llVehicleIdentification).visibility =
                        View.GONE
                    requireView().findViewById<View>(R.id.vVehicleIdentification).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llAirlineName).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.vAirlineName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvAirlineName).text =
                        tempRequestDTO.trip.airlineName
                    requireView().findViewById<LinearLayout>(R.id.llFlightName).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.vFlightName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvFlightName).text =
                        tempRequestDTO.trip.flightNumber
                    requireView().findViewById<TextView>(R.id.tvTripATerminal).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTripDTerminal).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTripATerminal).text =
                        Utilities.upperCaseFirst(
                            tempRequestDTO.trip.arrivalAirport + ", " + tempRequestDTO.trip.arrivalTerminal
                        )
                    requireView().findViewById<TextView>(R.id.tvTripDTerminal).text =
                        Utilities.upperCaseFirst(
                            tempRequestDTO.trip.departureAirport + ", " + tempRequestDTO.trip.departureTerminal
                        )
                    requireView().findViewById<ImageView>(R.id.ivTripVehicleType)
                        .setImageResource(R.drawable.ic_profile_aeroplane_inactive)
                }
            }
            // The raw vehicle type string is shown through upperCaseFirst, so "bus" shows as
            // "Bus".
            requireView().findViewById<TextView>(R.id.tvVehicleType).text =
                Utilities.upperCaseFirst(tempRequestDTO.trip.vehicleType)
            // Trip times come from date strings parsed by DateUtilsApp.parseDate, while the
            // request's own times are epoch milliseconds.
            requireView().findViewById<TextView>(R.id.tvTripDTime).text =
                SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
                ).format(DateUtilsApp.parseDate(tempRequestDTO.trip.departureDateTime)) + " at  " + tempRequestDTO.trip.departureTime
            requireView().findViewById<TextView>(R.id.tvTripDAddress).text =
                Utilities.upperCaseFirst(tempRequestDTO.trip.departureLocation) + " " + tempRequestDTO.trip.departureCity + ", " + tempRequestDTO.trip.departureState + ", " + tempRequestDTO.trip.departureCountry
            requireView().findViewById<TextView>(R.id.tvTripATime).text =
                SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
                ).format(DateUtilsApp.parseDate(tempRequestDTO.trip.arrivalDateTime)) + " at " + tempRequestDTO.trip.arrivalTime
            requireView().findViewById<TextView>(R.id.tvTripAAddress).text =
                Utilities.upperCaseFirst(tempRequestDTO.trip.arrivalLocation) + " " + tempRequestDTO.trip.arrivalCity + ", " + tempRequestDTO.trip.arrivalState + ", " + tempRequestDTO.trip.arrivalCountry
            // The postman picture URL is the session's userImage base plus the postman's image
            // name, requested at the view's current size. Both the placeholder and the error image
            // are the default circle.
            Glide.with(requireActivity())
                .load(appSession!!.urls!!.userImage + tempRequestDTO.postman.image)
                .override(
                    requireView().findViewById<RoundedImageView>(R.id.ivImage).width,
                    requireView().findViewById<RoundedImageView>(R.id.ivImage).height
                )
                .placeholder(R.drawable.default_circle)
                .error(R.drawable.default_circle)
                .into(requireView().findViewById(R.id.ivImage))

            // A rating of exactly 0.0 shows the no-reviews text with its drawables removed.
            // Otherwise a rating of 4.5 with 12 reviews shows "4.5 (12) " followed by the reviews
            // string.
            if (tempRequestDTO.postman.totalRating == 0.0) {
                requireView().findViewById<TextView>(R.id.tvReviewRating).text =
                    getString(R.string.no_reviews)
                requireView().findViewById<TextView>(R.id.tvReviewRating)
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            } else {
                requireView().findViewById<TextView>(R.id.tvReviewRating).text =
                    tempRequestDTO.postman.totalRating.toString() + " (" + tempRequestDTO.postman.reviewCount + ") " + getString(
                        R.string.reviews
                    )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call creates a new adapter over imageList and a chips layout that wraps the images into
     * rows and centres them. The click callback is attached before the adapter is set on the list.
     */
    private fun setImageAdapter() {
        mAdapter = AddImageAdapter(requireActivity(), imageList)

        val adapter = mAdapter
        val layoutManager = ChipsLayoutManager.newBuilder(context)
            .setChildGravity(Gravity.TOP)
            .setScrollingEnabled(true)
            .setGravityResolver { Gravity.CENTER }
            .build()
        requireView().findViewById<RecyclerView>(R.id.rvImages).layoutManager = layoutManager

        adapter!!.setOnClickCallback(onClickCallback)
        requireView().findViewById<RecyclerView>(R.id.rvImages).adapter = adapter
    }

    /**
     * Maps each request field to the parameter key the server expects, shows progress, then passes
     * the map to the view model. Any exception is printed and no request is made.
     */
    private fun sendPackage() {
        try {
            upValues.clear()
            // The user is non-null here because onClick checks it before calling this method.
            upValues["token"] = appSession!!.user!!.token
            upValues["package_type"] = tempRequestDTO.packageType
            upValues["item_photo"] = tempRequestDTO.packageImage
            upValues["size_dimensions"] = getDimension()
            upValues["weight"] = tempRequestDTO.weight
            upValues["item_value"] = tempRequestDTO.itemValue
            upValues["insurance"] = tempRequestDTO.insurance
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
            // Coordinates are sent as the toString of the stored numbers.
            upValues["departure_location_lat"] = tempRequestDTO.departureLocationLatitude.toString()
            upValues["departure_location_long"] = tempRequestDTO.departureLocationLongitude.toString()
            // Only the day is sent: the helper formats the departure date with "yyyy-MM-dd" and "
            // 00:00:00" is added after it, so the time of day travels separately in
            // departure_time.
            val departureCalendar = Calendar.getInstance()
            departureCalendar.timeInMillis = tempRequestDTO.departureDateTime
            upValues["departure_date_time"] =
                DateUtilsApp.getUTCFormattedDateTimeString(
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                    departureCalendar.time
                ) + " 00:00:00"
            upValues["departure_time"] = tempRequestDTO.departureTime
            upValues["arrival_country"] = tempRequestDTO.arrivalCountry
            upValues["arrival_state"] = tempRequestDTO.arrivalState
            upValues["arrival_city"] = tempRequestDTO.arrivalCity
            upValues["arrival_country_id"] = tempRequestDTO.arrivalCountryId
            upValues["arrival_state_id"] = tempRequestDTO.arrivalStateId
            upValues["arrival_location_type"] = tempRequestDTO.arrivalLocationType
            upValues["arrival_location"] = tempRequestDTO.arrivalLocation
            upValues["arrival_location_lat"] = tempRequestDTO.arrivalLocationLatitude.toString()
            upValues["arrival_location_long"] = tempRequestDTO.arrivalLocationLongitude.toString()
            // The arrival date is built the same way as the departure date, with its time of day
            // sent in arrival_time.
            val arrivalCalendar = Calendar.getInstance()
            arrivalCalendar.timeInMillis = tempRequestDTO.arrivalDateTime
            upValues["arrival_date_time"] =
                DateUtilsApp.getUTCFormattedDateTimeString(
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                    arrivalCalendar.time
                ) + " 00:00:00"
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
            upValues["sender_location_lat"] = tempRequestDTO.senderLocationLatitude.toString()
            upValues["sender_location_long"] = tempRequestDTO.senderLocationLongitude.toString()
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
            upValues["receiver_location_lat"] = tempRequestDTO.receiverLocationLatitude.toString()
            upValues["receiver_location_long"] = tempRequestDTO.receiverLocationLongitude.toString()
            upValues["delivery_note"] = tempRequestDTO.deliveryBoyNote

            // In trip mode the trip owner's id and the trip id are sent; otherwise both keys are
            // still present but hold empty strings.
            if (from.isEmpty()) {
                upValues["postman_id"] = tempRequestDTO.trip.userId
                upValues["itinerary_id"] = tempRequestDTO.trip.id
            } else {
                upValues["postman_id"] = ""
                upValues["itinerary_id"] = ""
            }
            // Shows the progress dialog before the fetch starts; the same "add-package" type is
            // passed to both calls.
            checkPreUpdateData("add-package")
            updateDataViewModel!!.fetchData(
                upValues,
                appSession!!,
                utilities!!,
                "add-package"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Registers the handler for successData through BaseFragment's observeOnce. On success this
     * screen is replaced by ThankYou; on failure the error type picks a message. Any error type
     * that is not listed shows nothing. onPostUpdateData runs on both paths.
     */
    override fun initUpdateData() {
        try {
            observeOnce(updateDataViewModel!!.successData, Observer { result ->
                    if (result.isSuccess) {
                        // ThankYou gets an empty bundle and this fragment as its target with
                        // request code 9090, which is how a result can later reach
                        // onActivityResult here.
                        fragment = ThankYou()
                        bundle = Bundle()
                        fragment!!.arguments = bundle
                        fragment!!.setTargetFragment(this, 9090)
                        replaceFragmentWithoutBack(
                            R.id.container,
                            fragment!!,
                            "ThankYou"
                        )
                    } else {
                        // For -1 and 400 the server's own message is shown, while the named error
                        // types map to fixed string resources.
                        when (result.errorType) {
                            -1, 400 -> dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                result.result.message
                            )
                            BaseInterface.SERVER_ERROR -> dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                            BaseInterface.USER_INFO_MISSING -> dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing)
                            )
                            BaseInterface.NETWORK_ERROR -> dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error)
                            )
                            // BASE_URL_MISSING also starts a base URL reload before the error
                            // dialog appears.
                            BaseInterface.BASE_URL_MISSING -> {
                                // reload the base URLs before reporting the server error
                                BaseUrlTask(requireActivity(), false).getData()
                                dialogOK(
                                    requireActivity(),
                                    resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                            else -> {
                            }
                        }
                    }
                    // Runs for both success and failure, so the progress dialog never outlives the
                    // reply.
                    onPostUpdateData(result.requestType)
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any progress dialog still showing is dismissed before a new one is created, so two dialogs
     * never stack.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    /**
     * Dismisses the dialog only if it is showing, so calling this when no dialog is shown does
     * nothing.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }

    }

    /**
     * Reached when a fragment that targets this one reports back. The header is set up again
     * unless the fragment is no longer attached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null)
            return
        initHeader()
    }

    /**
     * Undoes initHeader by hiding the header and unlocking the drawer. This runs before super,
     * while the activity is still reachable through requireActivity.
     */
    override fun onDestroy() {
        (requireActivity() as MainActivity).setHeaderVisibility(View.GONE)
        (requireActivity() as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // A result is delivered only when a target is set with a non-zero request code. The target
        // then receives RESULT_OK with an empty Intent.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(
                targetRequestCode,
                Activity.RESULT_OK,
                Intent()
            )
        }
        super.onDestroy()
    }
}
