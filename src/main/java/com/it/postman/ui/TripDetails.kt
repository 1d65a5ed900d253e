/*
 * Shows one trip's details, its orders and its status actions, and sends trip status changes to
 * the server. The trip first arrives as JSON in the "json_data" argument. Once the view exists it
 * is replaced by a fresh copy fetched with request type "trip-detail", and each successful fetch
 * redraws every section through setData, which calls setDataViaStatus and setOrderList. The
 * Cancel, Start and Complete cards send "update-trip-status" through a second view model, and a
 * successful update leaves the screen. Edit and order rows open child screens that target this
 * fragment with code 9090, and onActivityResult reloads the trip when one reports back.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.TripDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.Utilities
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Must be hosted by MainActivity, because initHeader and onDestroy cast the activity to it. It
 * serves as the view for both the get and the update view models, and each reports its results
 * back through this class's overrides.
 */
class TripDetails : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {
    override var getDataViewModel: GetDataViewModel? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * True after a pull-to-refresh. checkPreGetData then skips the progress dialog, and
     * onPostGetData stops the refresh spinner instead.
     */
    private var isSwipeRefresh = false
    /**
     * Holds the status most recently sent by updateTripStatus. The update observer reads it to
     * decide whether to start or stop the location service.
     */
    private var updateStatus = ""
    /**
     * Starts as an empty TripDTO. It is replaced by the parsed argument in onCreate and by each
     * successful fetch, and getData and updateTripStatus read its id.
     */
    private var trip: TripDTO = TripDTO()
    /**
     * Parameters for getData. The map is cleared and refilled before each fetch, so keys from an
     * earlier request never carry over.
     */
    override val values: HashMap<String, String> = HashMap()
    /**
     * Parameters for updateTripStatus, reused and cleared in the same way before each request.
     */
    override val upValues: HashMap<String, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are scoped to this fragment, so every request the screen makes goes
        // through the same two instances.
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        bundle = arguments
        // If there is no "json_data" argument, or it holds a null string, trip keeps its default
        // value.
        if (bundle != null && bundle!!.containsKey("json_data")) {
            bundle!!.getString("json_data")?.let {
                val typeToken = object : TypeToken<TripDTO>() {}.type
                trip = Gson().fromJson(it, typeToken)
            }
        }
        // appSession, utilities and mgr are fields inherited from BaseFragment. getData and
        // updateTripStatus dereference appSession and utilities with !!, so both must be set here
        // before any request.
        appSession = AppSession.getInstance(requireContext())
        utilities = Utilities.getInstance(requireContext())
        mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Both observers use the fragment, not its view, as lifecycle owner. They are therefore
        // attached once per fragment instance and removed only when it is destroyed.
        initGetData()
        initUpdateData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.trip_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        initView()
        // Defers the first load by 250 ms. The isAdded and view check drops the load if the
        // fragment was removed or its view torn down during the wait, because handling the reply
        // reads the view.
        Handler().postDelayed({ if (isAdded && getView() != null) getData() }, 250)
    }

    /**
     * Shows the activity header with this screen's title and locks the drawer closed. onDestroy
     * undoes both, and onActivityResult calls this again after a child screen returns.
     */
    private fun initHeader() {
        (activity as MainActivity).apply {
            setHeaderVisibility(View.VISIBLE)
            setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            setHeaderTitle(getString(R.string.trip_detail))
        }
    }

    /**
     * Wires the four action cards and the retry button to onClick and turns on pull-to-refresh. It
     * runs again from onActivityResult, which restores the Edit listener that onClick clears. If
     * any lookup fails, the error is printed and the rest of the wiring is skipped.
     */
    private fun initView() {
        try {
            requireView().findViewById<CardView>(R.id.cvEdit).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvCancelTrip).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvStartTrip).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvTripComplete).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.tvRetry).setOnClickListener(this)

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.base_color
                )
            )
            // A pull marks the load as a swipe refresh. checkPreGetData then skips the dialog, and
            // onPostGetData stops the spinner.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener {
                    isSwipeRefresh = true
                    getData()
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills every section from the current trip and runs after each successful fetch. A single try
     * covers the whole method, so an exception at any step leaves the sections after it as they
     * were.
     */
    private fun setData() {
        try {
            requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).visibility =
                View.VISIBLE
            // The date part uses the pattern "dd MMM yyyy" in the device locale, and the separate
            // time string is appended unchanged. A day of 5 gives "05", then the short month name
            // and the four-digit year, then " at " and departureTime.
            requireView().findViewById<TextView>(R.id.tvDepartureDateTime).text =
                SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                    DateUtilsApp.parseDate(trip.departureDateTime)
                ) + " at " + trip.departureTime
            // The street number leads only when it is non-empty. With parts N, L, C, S, K the text
            // is "N, L, C, S, K"; with an empty N it is "L, C, S, K". Either form goes through
            // Utilities.upperCaseFirst.
            requireView().findViewById<TextView>(R.id.tvDepartureAddress).text =
                if (trip.departureStreetNo.isNotEmpty()) Utilities.upperCaseFirst(
                    trip.departureStreetNo + ", " + trip.departureLocation + ", " + trip.departureCity + ", " + trip.departureState + ", " + trip.departureCountry
                ) else Utilities.upperCaseFirst(
                    trip.departureLocation + ", " + trip.departureCity + ", " + trip.departureState + ", " + trip.departureCountry
                )

            // Uses the same date and address rules as the departure side, applied to the arrival
            // fields.
            requireView().findViewById<TextView>(R.id.tvArrivalDateTime).text =
                SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                    DateUtilsApp.parseDate(trip.arrivalDateTime)
                ) + " at " + trip.arrivalTime
            requireView().findViewById<TextView>(R.id.tvArrivalAddress).text =
                if (trip.arrivalStreetNo.isNotEmpty()) Utilities.upperCaseFirst(
                    trip.arrivalStreetNo + ", " + trip.arrivalLocation + ", " + trip.arrivalCity + ", " + trip.arrivalState + ", " + trip.arrivalCountry
                ) else Utilities.upperCaseFirst(
                    trip.arrivalLocation + ", " + trip.arrivalCity + ", " + trip.arrivalState + ", " + trip.arrivalCountry
                )

            requireView().findViewById<TextView>(R.id.tvVehicleType).text =
                Utilities.upperCaseFirst(trip.vehicleType)
            // These four rows are made visible before the type switch, so the aeroplane branch is
            // the only case that hides them.
            requireView().findViewById<View>(R.id.vVehicleIdentification).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llVehicleIdentification).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.vLicensePlateNo).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llLicensePlateNo).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvVehicleIdentification).text =
                trip.vehicleIdentification
            requireView().findViewById<TextView>(R.id.tvLicensePlateNo).text =
                trip.licensePlateNumber
            // Matches the raw lower-case type string. A type not listed here leaves ivVehicle's
            // image as it was.
            when (trip.vehicleType) {
                "motorcycle" -> requireView().findViewById<ImageView>(R.id.ivVehicle)
                    .setImageResource(R.drawable.ic_profile_bike_inactive)

                "car" -> requireView().findViewById<ImageView>(R.id.ivVehicle)
                    .setImageResource(R.drawable.ic_profile_car_inactive)

                "keke" -> requireView().findViewById<ImageView>(R.id.ivVehicle)
                    .setImageResource(R.drawable.ic_profile_auto_inactive)

                "bus" -> requireView().findViewById<ImageView>(R.id.ivVehicle)
                    .setImageResource(R.drawable.ic_profile_bus_inactive)

                "truck" -> requireView().findViewById<ImageView>(R.id.ivVehicle)
                    .setImageResource(R.drawable.ic_profile_truck_inactive)

                "van" -> requireView().findViewById<ImageView>(R.id.ivVehicle)
                    .setImageResource(R.drawable.ic_profile_van)

                "aeroplane" -> {
                    // Air trips swap the plate and identification rows for airline and flight
                    // rows. They also show both terminals, each as "airport, terminal".
                    requireView().findViewById<View>(R.id.vLicensePlateNo).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llLicensePlateNo).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llVehicleIdentification).visibility =
                        View.GONE
                    requireView().findViewById<View>(R.id.vVehicleIdentification).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llAirlineName).visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.vAirlineName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvAirlineName).text =
                        trip.airlineName
                    requireView().findViewById<LinearLayout>(R.id.llFlightName).visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.vFlightName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvFlightName).text =
                        trip.flightNumber
                    requireView().findViewById<TextView>(R.id.tvTripATerminal).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTripDTerminal).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTripATerminal).text =
                        Utilities.upperCaseFirst(trip.arrivalAirport + ", " + trip.arrivalTerminal)
                    requireView().findViewById<TextView>(R.id.tvTripDTerminal).text =
                        Utilities.upperCaseFirst(trip.departureAirport + ", " + trip.departureTerminal)

                    requireView().findViewById<ImageView>(R.id.ivVehicle)
                        .setImageResource(R.drawable.ic_profile_aeroplane_inactive)
                }
            }

            // The company row and its divider appear only when the company name is non-empty.
            // Otherwise both are hidden, so a refresh that clears the name also clears the row.
            if (trip.transportCompany.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvTransportCompany).text =
                    Utilities.upperCaseFirst(trip.transportCompany)
                requireView().findViewById<View>(R.id.viewTransportCompany).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llTransportCompany).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.viewTransportCompany).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llTransportCompany).visibility =
                    View.GONE
            }

            setDataViaStatus()

            val orderDTOS = trip.orderList
            // With three orders the header reads "Orders (3)" and the waiting card is hidden. A
            // null or empty list gives "Orders (0)" and shows the waiting card.
            if (orderDTOS != null && orderDTOS.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvOrder).text =
                    "Orders (" + orderDTOS.size + ")"
                setOrderList(orderDTOS as java.util.ArrayList<OrderDTO>)
                requireView().findViewById<CardView>(R.id.cvWaitingforOrder).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvOrder).text = "Orders (0)"
                requireView().findViewById<CardView>(R.id.cvWaitingforOrder).visibility =
                    View.VISIBLE
            }

            // Writes "Posted on " followed by createAt in the same "dd MMM yyyy" format.
            requireView().findViewById<TextView>(R.id.tvPostedOn).text =
                "Posted on " + SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                    DateUtilsApp.parseDate(trip.createAt)
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets every action control to hidden, then shows only those allowed for the current status.
     * It also sets the status label's text and colour.
     */
    private fun setDataViaStatus() {
        try {
            // Starts as the raw server value, so a status not matched below is shown exactly as
            // received.
            var status = trip.status
            var textColor = 0

            // Clears any buttons left visible by the previous status before the switch below shows
            // them again.
            hideView()
            // These two visibilities are set from isCancel and isEdit.
            requireView().findViewById<CardView>(R.id.cvCancelTrip).visibility =
                if (trip.isCancel == "1") View.GONE else View.VISIBLE
            // Like Cancel, Edit is hidden only when its flag equals "1"; any other value shows it.
            // Both flags are applied whatever the status is.
            requireView().findViewById<CardView>(R.id.cvEdit).visibility =
                if (trip.isEdit == "1") View.GONE else View.VISIBLE
            when (trip.status) {
                "posted" -> {
                    requireView().findViewById<LinearLayout>(R.id.llDraftButton).visibility =
                        View.VISIBLE
                    // Start is offered only for a posted trip that already has at least one order.
                    // Without orders, llDraftButton appears without it.
                    requireView().findViewById<CardView>(R.id.cvStartTrip).visibility =
                        if (!trip.orderList.isNullOrEmpty()) View.VISIBLE else View.GONE
                    status = "Upcoming"
                    textColor = requireActivity().resources.getColor(R.color.colorPrimary)
                }

                "on_trip" -> {
                    requireView().findViewById<LinearLayout>(R.id.llDraftButton).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvOnTrip).visibility = View.VISIBLE
                    // During a trip the on-trip label and the Complete card appear. Start stays
                    // hidden from hideView.
                    requireView().findViewById<CardView>(R.id.cvTripComplete).visibility =
                        View.VISIBLE
                    status = "On Trip"
                    textColor = requireActivity().resources.getColor(R.color.status_blue)
                }

                "completed" -> {
                    // Finished trips get only a label and a colour; the switch shows no action
                    // controls for them.
                    status = "Completed"
                    textColor = requireActivity().resources.getColor(R.color.colorPrimary)
                }

                "canceled" -> {
                    status = "Canceled"
                    textColor = requireActivity().resources.getColor(R.color.status_red)
                }

            }

            // Label and colour are applied together after the switch, so every branch only has to
            // pick the values.
            requireView().findViewById<TextView>(R.id.tvStatus).text = status
            requireView().findViewById<TextView>(R.id.tvStatus).setTextColor(textColor)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides Cancel, Start, the draft row, the on-trip label and Complete. setDataViaStatus uses
     * this as its starting state.
     */
    private fun hideView() {
        try {
            requireView().findViewById<CardView>(R.id.cvCancelTrip).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvStartTrip).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llDraftButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvOnTrip).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvTripComplete).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores the header and drawer that initHeader changed. Then, when a target fragment with a
     * non-zero request code was set, it calls that fragment's onActivityResult directly with
     * RESULT_OK and an empty Intent.
     */
    override fun onDestroy() {
        try {
            (requireActivity() as MainActivity).setHeaderVisibility(View.GONE)
            (requireActivity() as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // A request code of 0 counts as having no target.
            if (targetFragment != null && targetRequestCode != 0) targetFragment!!.onActivityResult(
                targetRequestCode,
                Activity.RESULT_OK,
                Intent()
            )
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each branch compares the clicked view by identity with a control looked up from the current
     * view. A view that matches none of them does nothing.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<RoundTextView>(R.id.tvRetry)) {
            getData()
        } else if (v == requireView().findViewById<CardView>(R.id.cvEdit)) {
            // Removing the listener means a second tap is ignored while the editor opens. initView
            // adds the listener back when onActivityResult runs.
            v!!.setOnClickListener(null)
            bundle = Bundle()
            // The editor receives the whole current trip as JSON under "json_data", with type
            // "data_detail_update". It targets this fragment with code 9090 so it can report back
            // through onActivityResult.
            bundle!!.putString("json_data", Gson().toJson(trip))
            bundle!!.putString("type", "data_detail_update")
            fragment = PostItinerary()
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "PostItinerary")
        } else if (v == requireView().findViewById<CardView>(R.id.cvCancelTrip)) {
            // Cancel, Start and Complete each send a single status value. The screen changes only
            // after the server replies, in the update observer.
            updateTripStatus("canceled")
        } else if (v == requireView().findViewById<CardView>(R.id.cvStartTrip)) {
            updateTripStatus("on_trip")
        } else if (v == requireView().findViewById<CardView>(R.id.cvTripComplete)) {
            updateTripStatus("completed")
        }
    }

    /**
     * Records the requested status for the update observer, fills token, status and trip_id, shows
     * the blocking dialog, and then starts the request. If the session user is null, the !!
     * throws, the error is printed, and no request is sent.
     */
    private fun updateTripStatus(status: String) {
        try {
            updateStatus = status
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["status"] = status
            upValues["trip_id"] = trip.id
            checkPreUpdateData("update-trip-status")
            updateDataViewModel!!.fetchData(
                upValues, appSession!!, utilities!!, "update-trip-status"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles every "trip-detail" reply. The dialog or spinner is closed first; then a success
     * redraws the screen, while a failure picks a panel or dialog based on errorType.
     */
    override fun initGetData() {
        getDataViewModel!!.successData.observe(this, { liveDataResult: LiveDataResult? ->
            onPostGetData(liveDataResult!!.requestType)
            if (liveDataResult.isSuccess) {
                // The fetched trip replaces the local one, so later edits and status updates use
                // the server's copy.
                trip = liveDataResult.result.data!! as TripDTO
                // Uses view?. so a reply that arrives without a view skips this step. setData uses
                // requireView, and its own try prints any failure.
                view?.findViewById<LinearLayout>(R.id.llMessageMain)?.visibility = View.GONE
                setData()
            } else {
                val title: String
                var message = ""
                var retry = ""
                when (liveDataResult.errorType) {
                    // Network and server failures show the panel with a retry button, and tapping
                    // it calls getData again.
                    BaseInterface.NETWORK_ERROR -> {
                        title = getString(R.string.no_internet_connection)
                        message = resources
                            .getString(R.string.network_error)
                        retry = getString(R.string.try_again)
                        showError(
                            title,
                            message,
                            R.drawable.no_internet_connection,
                            retry
                        )
                    }
                    // Error type 400 counts as no record found: the panel shows a message and
                    // image but no retry button.
                    400 -> {
                        title = getString(R.string.whoops)
                        message = resources.getString(R.string.no_record_found)
                        showMessage(title, message, R.drawable.no_record_found)
                    }
                    BaseInterface.SERVER_ERROR -> {
                        title = getString(R.string.whoops)
                        message = resources.getString(R.string.server_error)
                        retry = getString(R.string.try_again)
                        showError(
                            title,
                            message,
                            R.drawable.something_went_wrong,
                            retry
                        )
                    }
                    // A missing base URL starts BaseUrlTask to fetch it again and tells the user
                    // in a dialog. The panel is left unchanged.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(requireActivity(), false).getData()
                        dialogOK(
                            requireActivity(),
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            requireActivity(),
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                    -1 -> {
                        // Error type -1 is shown the same way as a server error, with a retry
                        // button.
                        title = getString(R.string.whoops)
                        message = getString(R.string.server_error)
                        retry = getString(R.string.try_again)
                        showError(
                            title,
                            message,
                            R.drawable.something_went_wrong,
                            retry
                        )
                    }
                }
            }
        })
    }

    /**
     * The message panel has three states. showProgress shows only the loading spinner, showError
     * shows image, title, message and retry, and showMessage shows the same without retry. Each
     * one sets every child, so nothing from the previous state shows through.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility = View.GONE

    }

    /**
     * action becomes the retry button's label, and the button is made visible.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<RoundTextView>(R.id.tvRetry).text = action

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * For normal loads, dismisses any dialog still showing and opens a new one, so only one exists
     * at a time. Swipe refreshes rely on the spinner instead.
     */
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(requireActivity())
            dialogProgress!!.show()
        }
    }

    /**
     * Runs first for every reply, success or failure, so neither the dialog nor the spinner stays
     * up.
     */
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
        }
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }


    /**
     * Sends the token and trip id with request type "trip-detail". Any extra strings go to the
     * view model unchanged, and the reply arrives in initGetData's observer.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["id"] = trip.id
        checkPreGetData("trip-detail")
        getDataViewModel!!.fetchData(
            values,
            appSession!!,
            utilities!!,
            "trip-detail",
            *data
        )
    }

    /**
     * Rebuilds the order rows from scratch, and removeAllViews keeps a refresh from doubling them.
     * Each row has its own try, so a failing order drops only that row.
     */
    private fun setOrderList(orders: java.util.ArrayList<OrderDTO>) {
        requireView().findViewById<LinearLayout>(R.id.llOrdersDetails).removeAllViews()
        for (order in orders) {
            try {
                // The row is inflated against the container to get its layout params but is not
                // attached. It is added at the end, once it is filled.
                val itemView: View = LayoutInflater.from(requireActivity()).inflate(
                    R.layout.item_order,
                    requireView().findViewById(R.id.llOrdersDetails),
                    false
                )
                val iVProfile = itemView.findViewById<ImageView>(R.id.iVProfile)
                val tvDepartureDateTime = itemView.findViewById<TextView>(R.id.tvDepartureDateTime)
                val tvArrivalDateTime = itemView.findViewById<TextView>(R.id.tvArrivalDateTime)
                val tvCustomerName = itemView.findViewById<TextView>(R.id.tvCustomerName)
                val tvArrivalAddress = itemView.findViewById<TextView>(R.id.tvArrivalAddress)
                val tvDepartureAddress = itemView.findViewById<TextView>(R.id.tvDepartureAddress)
                val tvRating = itemView.findViewById<TextView>(R.id.tvRating)
                val rtAccepted = itemView.findViewById<RoundTextView>(R.id.rtAccepted)

                // A rating of exactly 0.0 shows the no-reviews text without icons. Otherwise, a
                // rating of 4.5 with 12 reviews gives "4.5 (12) " followed by the reviews string.
                if (order.totalRating == 0.0) {
                    tvRating.text = getString(R.string.no_reviews)
                    tvRating.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else {
                    tvRating.text = order.totalRating.toString() + " (" + order.reviewCount + ") " + getString(
                        R.string.reviews
                    )
                }

                // The image URL is the session's userImage base with order.image appended. Both
                // the loading placeholder and the error image are default_square.
                Glide.with(requireActivity()).load(appSession!!.urls!!.userImage + order.image)
                    .override(iVProfile.measuredWidth, iVProfile.measuredHeight)
                    .error(R.drawable.default_square).placeholder(R.drawable.default_square)
                    .into(iVProfile)

                tvCustomerName.text = Utilities.upperCaseFirst(order.firstName)

                tvDepartureAddress.text =
                    if (order.departureStreetNumber.isNotEmpty()) Utilities.upperCaseFirst(
                        order.departureStreetNumber + ", " + order.departureLocation + ", " + order.departureCity + ", " + order.departureState + ", " + order.departureCountry
                    ) else Utilities.upperCaseFirst(
                        order.departureLocation + ", " + order.departureCity + ", " + order.departureState + ", " + order.departureCountry
                    )

                tvArrivalAddress.text =
                    if (order.arrivalStreetNumber.isNotEmpty())
                        Utilities.upperCaseFirst(
                            order.arrivalStreetNumber + ", " + order.arrivalLocation + ", " + order.arrivalCity + ", " + order.arrivalState + ", " + order.arrivalCountry
                        ) else Utilities.upperCaseFirst(order.arrivalLocation + ", " + order.arrivalCity + ", " + order.arrivalState + ", " + order.arrivalCountry)

                // A status not listed below keeps its raw text and a colour value of 0.
                var status = order.status
                var color = 0

                when (order.status) {
                    "to_pickup" -> {
                        status = "Arrange Pickup"
                        color = requireActivity().resources.getColor(R.color.status_yellow)
                    }
                    "posted" -> {
                        status = "Upcoming"
                        color = requireActivity().resources.getColor(R.color.colorPrimary)
                    }
                    "on_delivery" -> {
                        status = "On Delivery"
                        color = requireActivity().resources.getColor(R.color.status_blue)
                    }
                    "waiting_for_review" -> {
                        status = "Waiting For Review"
                        color = requireActivity().resources.getColor(R.color.status_yellow)
                    }
                    "delivered" -> {
                        status = "Delivered"
                        color = requireActivity().resources.getColor(R.color.status_yellow)
                    }
                    "completed" -> {
                        status = "Completed"
                        color = requireActivity().resources.getColor(R.color.colorPrimary)
                    }
                    "accepted" -> {
                        status = "Accepted"
                        color = requireActivity().resources.getColor(R.color.colorPrimary)
                    }
                    "picked_up" -> {
                        status = "Picked Up"
                        color = requireActivity().resources.getColor(R.color.status_blue)
                    }
                    "rejected" -> {
                        status = "Rejected"
                        color = requireActivity().resources.getColor(R.color.status_red)
                    }
                    "canceled" -> {
                        status = "Canceled"
                        color = requireActivity().resources.getColor(R.color.status_red)
                    }
                }

                rtAccepted.text = Utilities.upperCaseFirst(status)
                rtAccepted.delegate.setBackgroundColor(color)

                // The pattern "dd MMM yyyy -" puts a dash after the year, and "  at " adds two
                // spaces, so the text reads "05 Mar", then the year, then " -  at " and the time.
                tvDepartureDateTime.text =
                    SimpleDateFormat("dd MMM yyyy -", Locale.getDefault()).format(
                        DateUtilsApp.parseDate(order.departureDateTime)
                    ) + "  at " + order.departureTime

                tvArrivalDateTime.text =
                    SimpleDateFormat("dd MMM yyyy -", Locale.getDefault()).format(
                        DateUtilsApp.parseDate(order.arrivalDateTime)
                    ) + "  at " + order.arrivalTime

                // Tapping a row opens order details with that order's JSON. Like the edit screen,
                // it targets this fragment with code 9090.
                itemView.setOnClickListener {
                    bundle = Bundle()
                    bundle!!.putString("json_data", Gson().toJson(order))
                    fragment = OrderDetails()
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "OrderDetails")
                }
                requireView().findViewById<LinearLayout>(R.id.llOrdersDetails).addView(itemView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles "update-trip-status" replies and ignores null results. A success leaves the screen
     * through onBackPressed; a failure keeps it open and shows a dialog chosen by errorType.
     */
    override fun initUpdateData() {
        updateDataViewModel!!.successData.observe(this,
            { result: LiveDataResult? ->
                if (result == null) return@observe
                onPostUpdateData(result.requestType)
                if (result.isSuccess) {
                    if (result.requestType == "update-trip-status") {
                        // Starting a trip asks for coarse location with request code
                        // LOCATION_PERMISSION and starts the location update service. It does not
                        // wait for the permission answer.
                        if (updateStatus == "on_trip") {
                            checkPermission(
                                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                arrayOf(BaseInterface.LOCATION_PERMISSION)
                            )
                            Utilities.getInstance(requireActivity()).startUpdateLocationService()
                        }
                        // Completing a trip stops the location service. If stopping throws, the
                        // screen is also popped from inside the catch.
                        if (updateStatus == "completed") {
                            try {
                                Utilities.getInstance(requireActivity())
                                    .stopUpdateLocationService()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                requireActivity().onBackPressed()
                            }
                        }

                    }
                    // Every successful reply leaves the screen, whatever its request type or
                    // status.
                    requireActivity().onBackPressed()
                } else {
                    when (result.errorType) {
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(requireActivity(), false).getData()
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        BaseInterface.USER_INFO_MISSING -> {
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing)
                            )
                        }
                        // Update failures always use a dialog, never the message panel, because
                        // the trip details stay on screen.
                        BaseInterface.NETWORK_ERROR -> {
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error)
                            )
                        }
                        BaseInterface.SERVER_ERROR -> {
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        // For 400 and -1, the dialog shows the server's own message instead of a
                        // fixed string.
                        400 -> {
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                result.result.message
                            )
                        }
                        -1 -> {
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                result.result.message
                            )
                        }
                    }
                }
            })
    }

    /**
     * Unlike checkPreGetData, this always shows the blocking dialog, even after a swipe refresh.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    /**
     * Runs before the result is read, so the dialog closes on success and failure alike.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * Runs when a child screen reports back. It re-applies the header, re-wires the controls
     * (restoring the Edit listener cleared in onClick) and reloads the trip.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            initHeader()
            initView()
            getData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
