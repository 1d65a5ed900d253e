/*
 * Shows one order on a Google map with a green departure marker, a blue arrival marker and a
 * custom postman pin, plus an expandable panel of addresses and times. The data comes from an
 * OrderDTO passed as JSON in the arguments. Setup runs through onCreate (parse the arguments, get
 * the view model), then onViewCreated (register the result observer, header, click handlers, async
 * map, setData). setData parses the coordinates and schedules a delayed redraw on refreshHandler;
 * when type is "customer" each redraw requests "track-lat-long", and a successful reply with
 * nonzero coordinates moves postmanLatLng and schedules the next redraw. onStart, onStop and
 * onDestroy cancel or repost the pending runnable, while map work is skipped or caught until
 * onMapReady stores mMap.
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

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.GPSTracker
import com.it.postman.util.Utilities
import com.it.postman.util.WorkaroundMapFragment

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import net.cachapa.expandablelayout.ExpandableLayout

class TrackLocation : BaseFragment(), OnMapReadyCallback, View.OnClickListener,GetDataView {
    /**
     * Replaced in onCreate when the arguments hold json_data; otherwise setData reads this
     * default-built OrderDTO.
     */
    private var orderDto : OrderDTO = OrderDTO()
    private var mMap: GoogleMap? = null
    /**
     * All three positions start at 0,0, which the code treats as not yet known: onClick and the
     * tracking reply only use a postman position once both coordinates are nonzero.
     */
    private var departureLatLng: LatLng = LatLng(0.0,0.0)
    private var arrivalLatLng: LatLng = LatLng(0.0,0.0)
    private var postmanLatLng: LatLng = LatLng(0.0,0.0)
    private var mapFragment: WorkaroundMapFragment? = null
    private var mapView: View? = null
    /**
     * Created lazily in getCurrentLocation, and only after checkPermission returns true.
     */
    private var gps: GPSTracker? = null
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and the refresh
     * runnable runs on that thread.
     */
    private var refreshHandler: Handler = Handler()
    /**
     * Latest refresh runnable; each animateMarker call replaces it, and the lifecycle methods only
     * cancel or repost this latest one.
     */
    private var runnable: Runnable? = null
    /**
     * Set from the "type" argument; only the value "customer" makes each refresh poll the server.
     */
    private var type = ""
    /**
     * Delay before a scheduled refresh runs: 5000 ms, which is five seconds.
     */
    private var REFRESH_TIME  = 5000.toLong()
    /**
     * Null until addMarkers has run with a ready map; the refresh runnable repositions it.
     */
    private var postmanMarker : MarkerOptions? = null

    override var getDataViewModel: GetDataViewModel?=null

    /**
     * Request parameters, rebuilt by getData for every call.
     */
    override var values: HashMap<String, String> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        if (bundle != null) {
            // Gson fills the DTO from the json_data string; a missing key or a null string keeps
            // the default OrderDTO.
            if (bundle!!.containsKey("json_data")) {
                val jsonData = bundle!!.getString("json_data")

                if (jsonData != null) {
                    val type = object : TypeToken<OrderDTO>() {}.type
                    val gson = Gson()
                    orderDto = gson.fromJson(jsonData, type)
                }
            }
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")!!
            }
            }
        // Must exist before onViewCreated, because initGetData and getData dereference it with !!.
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.track_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Session and utilities must be set before initGetData and any getData call, both of which
        // dereference them with !!.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        // The observer is registered before initView calls setData, which can start a refresh that
        // requests data.
        initGetData()
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initHeader()
        initView()
    }

    private fun initHeader() {
        if (activity == null) {
            return
        }

        (activity as MainActivity).setOnBackPressedListener(null)
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
    }

    private fun initView() {
        try {
            // Each of these views routes to onClick, which tells them apart by comparing the
            // clicked view against the same ids.
            requireView().findViewById<LinearLayout>(R.id.llTitle)
                    .setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llDepartureLocation)
                    .setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llArrivalLocation)
                    .setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvCurrentLocation)
                    .setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvPostmanLocation)
                    .setOnClickListener(this)

            mapFragment =
                    childFragmentManager.findFragmentById(R.id.map) as WorkaroundMapFragment
            mapView = mapFragment!!.view
            // The map arrives later in onMapReady; until then mMap is null, so map work started by
            // setData is skipped or caught.
            mapFragment!!.getMapAsync(this)
            mapFragment!!.setListener(object : WorkaroundMapFragment.OnTouchListener {
                override fun onTouch() {
                }
            })

            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // The when compares the clicked view against a fresh lookup by id for each branch, and
            // every branch toggles the panel first.
            requireView().findViewById<LinearLayout>(R.id.llTitle) -> {
                toggleETLayout()
            }

            requireView().findViewById<LinearLayout>(R.id.llDepartureLocation) -> {
                toggleETLayout()
                cameraMove(departureLatLng)
            }

            requireView().findViewById<LinearLayout>(R.id.llArrivalLocation) -> {
                toggleETLayout()
                cameraMove(arrivalLatLng)
            }

            requireView().findViewById<RoundTextView>(R.id.rtvCurrentLocation) -> {
                toggleETLayout()
                getCurrentLocation()
            }

            requireView().findViewById<RoundTextView>(R.id.rtvPostmanLocation) -> {
                toggleETLayout()
                // Skipped while the postman position is still the 0,0 default, that is, before a
                // tracking reply with nonzero coordinates has arrived.
                if(postmanLatLng.latitude != 0.0 && postmanLatLng.longitude != 0.0) {
                    cameraMove()
                }
            }
        }
    }

    private fun toggleETLayout() {
        try {
            // Toggle first, then read isExpanded to pick the arrow: expanded shows the up arrow,
            // collapsed shows the down arrow.
            requireView().findViewById<ExpandableLayout>(R.id.elProfile).toggle()

            if (requireView().findViewById<ExpandableLayout>(R.id.elProfile).isExpanded) {
                requireView().findViewById<ImageView>(R.id.ivTitle)
                        .setImageResource(R.drawable.ic_order_up_arrow)
            } else {
                requireView().findViewById<ImageView>(R.id.ivTitle)
                        .setImageResource(R.drawable.ic_order_down_arrow)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setData() {
        try {
            requireView().findViewById<TextView>(R.id.tvDepartureAddress)
                    .text = if(orderDto.departureStreetNumber.isNotEmpty())
                Utilities.upperCaseFirst("${orderDto.departureStreetNumber}, ${orderDto.departureLocation}, " +
                        "${orderDto.departureCity}, ${orderDto.departureState}, ${orderDto.departureCountry}")
                            else
            Utilities.upperCaseFirst("${orderDto.departureLocation}, " +
                    "${orderDto.departureCity}, ${orderDto.departureState}, ${orderDto.departureCountry}")
            requireView().findViewById<TextView>(R.id.tvArrivalAddress)
                    .text = if(orderDto.arrivalStreetNumber.isNotEmpty())
                Utilities.upperCaseFirst("${orderDto.arrivalStreetNumber}, ${orderDto.arrivalLocation}, " +
                        "${orderDto.arrivalCity}, ${orderDto.arrivalState}, ${orderDto.arrivalCountry}")
                            else
                Utilities.upperCaseFirst("${orderDto.arrivalLocation}, " +
                        "${orderDto.arrivalCity}, ${orderDto.arrivalState}, ${orderDto.arrivalCountry}")

            // parseDouble throws NumberFormatException for an empty or non-numeric field; the
            // catch below then skips every later step, including animateMarker and the time texts,
            // so no refresh is scheduled.
            departureLatLng = LatLng(
                java.lang.Double.parseDouble(orderDto.departureLocationLat),
                java.lang.Double.parseDouble(orderDto.departureLocationLong)
            )
            arrivalLatLng = LatLng(
                java.lang.Double.parseDouble(orderDto.arrivalLocationLat),
                java.lang.Double.parseDouble(orderDto.arrivalLocationLong)
            )
            // Schedules the first refresh REFRESH_TIME after setup.
            animateMarker()

            // Shows the parsed departure date as day, short month name and four-digit year in the
            // device locale, followed by " at " and the stored time text.
            requireView().findViewById<TextView>(R.id.tvDepartureTime)
                    .text = "${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                DateUtilsApp.parseDate(orderDto.departureDateTime))} at ${orderDto.departureTime}"

            // This second assignment replaces the address set above, so the panel shows the
            // capitalised location, city, state and country without the street number.
            requireView().findViewById<TextView>(R.id.tvDepartureAddress)
                    .text = "${Utilities.upperCaseFirst(orderDto.departureLocation)} ${orderDto.departureCity}, ${orderDto.departureState}, ${orderDto.departureCountry}"
            requireView().findViewById<TextView>(R.id.tvArrivalTime)
                    .text = "${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(
                DateUtilsApp.parseDate(orderDto.arrivalDateTime))} at ${orderDto.arrivalTime}"

            // Centres on departure 150 ms later; if onMapReady has not run by then, the !! in
            // cameraMove throws, its catch swallows the error and the camera stays put.
            Handler().postDelayed({
               cameraMove(departureLatLng)
            }, 150)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stopping cancels the pending refresh so the map is not cleared or polled while hidden.
     * Starting again reposts the last refresh run.
     */
    override fun onStop() {
        super.onStop()
        if(runnable != null) {
            refreshHandler.removeCallbacks(runnable!!)
        }
    }

    override fun onStart() {
        super.onStart()
        if(runnable != null) {
            // Removing first keeps a single pending copy: on the first start after onViewCreated,
            // the run posted by setData is replaced rather than doubled, and its delay restarts
            // from here.
            refreshHandler.removeCallbacks(runnable!!)
            refreshHandler.postDelayed(runnable!!, REFRESH_TIME)
        }
    }

    // Redraws the markers after REFRESH_TIME; customers also poll the postman's position
    private fun animateMarker() {
        try {
        // The runnable does not repost itself: for "customer" the next run is scheduled only when
        // a successful reply with nonzero coordinates calls animateMarker again; otherwise the
        // markers are redrawn just once.
        runnable = object : Runnable {
            override fun run() {
                // clear() drops every marker, so addMarkers() must follow to redraw departure,
                // arrival and the postman pin. If onMapReady has not set mMap or addMarkers has
                // not set postmanMarker yet, the matching step is skipped.
                mMap?.clear()
                postmanMarker?.position(postmanLatLng)
                addMarkers()
                // The reply is handled by the observer registered in initGetData.
                if(type == "customer")
                    getData()


            }
        }
            refreshHandler.postDelayed(runnable!!, REFRESH_TIME)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called by the map fragment after getMapAsync in initView; from here on, refreshes can redraw
     * the markers.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        setUpMap()
    }

    private fun setUpMap() {
        if (mMap != null)

            try {
                mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                // The my-location layer needs a granted location permission; without it the Maps
                // SDK throws SecurityException, the catch takes it, and the settings and markers
                // below are not applied.
                mMap!!.isMyLocationEnabled = true
                mMap!!.uiSettings.isMyLocationButtonEnabled = false
                mMap!!.uiSettings.isCompassEnabled = false
                mMap!!.uiSettings.isZoomControlsEnabled = false
                mMap!!.uiSettings.isZoomGesturesEnabled = true
                mMap!!.uiSettings.setAllGesturesEnabled(true)

                // Camera moves happen in this order: first to postmanLatLng (0,0 until a reply
                // arrives), then to the device location if getCurrentLocation finds one; the later
                // animation interrupts the earlier one.
                cameraMove()
                getCurrentLocation()
                addMarkers()
                // Returning true consumes the click, so the info window shows but the default
                // camera move to the marker does not happen.
                mMap!!.setOnMarkerClickListener { marker ->
                    marker.showInfoWindow()
                    true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: Error) {
                e.printStackTrace()
            }
    }

    private fun getCurrentLocation() {
        if (gps == null) {
            // If checkPermission returns false, nothing else happens and gps stays null, so the
            // next call checks again.
            if (!checkPermission(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    arrayOf(
                        BaseInterface.LOCATION_PERMISSION,
                        BaseInterface.LOCATION_PERMISSION
                    )
                )
            ) {
                return

            } else {
                gps = GPSTracker(activity!!)
            }

        }
        // A reading with either coordinate exactly 0.0 is treated like no fix, and the settings
        // alert is shown instead of moving the camera.
        if (gps!!.canGetLocation()) {
            latitude = gps!!.getLatitude()
            longitude =  gps!!.getLongitude()
            if (latitude == 0.0 || longitude == 0.0) {
                gps!!.showSettingsAlert()
            } else {
                cameraMove(LatLng(latitude, longitude))
            }
        } else {
            gps!!.showSettingsAlert()
        }
    }

    /**
     * Without an argument the camera targets postmanLatLng; every move uses zoom 15, a north-up
     * bearing and a 30 degree tilt.
     */
    private fun cameraMove(myLatLng: LatLng = postmanLatLng) {
        try {
            val cameraPosition = CameraPosition.Builder()
                .target(myLatLng) // Sets the center of the map to LatLng
                .zoom(15f) // Sets the zoom
                .bearing(0f) // Sets the orientation of the camera to north
                .tilt(30f) // Sets the tilt of the camera to 30 degrees
                .build() // Creates a CameraPosition from the builder
            // mMap!! throws while the map is not ready; the catch then leaves the camera
            // unchanged.
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun addMarkers() {
        // Without a map nothing is added and postmanMarker keeps its previous value.
        if(mMap != null){
            mMap!!.addMarker(
                MarkerOptions().position(departureLatLng).title("Departure")
                    .snippet("Package departured from here")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            )
            mMap!!.addMarker(
                MarkerOptions().position(arrivalLatLng).title("Arrival")
                    .snippet("Need to deliver package here")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
            )
            // The postman options are stored so that the refresh runnable can reposition them.
            postmanMarker=  MarkerOptions().position(postmanLatLng).title("Arrival")
                .snippet("Postman on the way")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_itinerary_map_pin_big))
            mMap!!.addMarker(postmanMarker)
        }
    }

    override fun getData(vararg data: String) {
        // Clearing first means no parameters from an earlier request are sent; only the token is
        // added, and any vararg data is passed on to fetchData.
        values.clear()
        // Needs a logged-in session, because appSession and its user are dereferenced with !!.
        values["token"] = appSession!!.user!!.token
        checkPreGetData("track-lat-long")
        getDataViewModel!!.fetchData(this.values,appSession!!,utilities!!,"track-lat-long",*data)
    }

    override fun initGetData() {
        // One handler serves every "track-lat-long" reply, and onPostGetData runs before either
        // branch.
        observeOnce(getDataViewModel!!.successData, Observer { liveDataResult ->
            onPostGetData(liveDataResult!!.requestType)
            if (liveDataResult.isSuccess) {
               // A reply with trackLat or trackLong exactly 0.0 leaves the postman position and
               // the refresh schedule unchanged, so polling for customers stops there.
               val dto = liveDataResult.result.data as UtilityDTO
                if (dto.trackLat != 0.0 && dto.trackLong != 0.0) {
                    postmanLatLng = LatLng(dto.trackLat,dto.trackLong)
                // Schedules the next redraw, which for customers sends the next request, giving
                // one request about every REFRESH_TIME plus the reply time.
                animateMarker()
                }
            } else {
                // Failures only show a dialog and schedule no refresh, so polling stops until
                // onStart reposts the latest runnable.
                when (liveDataResult.errorType) {
                    BaseInterface.NETWORK_ERROR -> {
                        dialogOK(
                            activity!!,
                            getString(R.string.no_internet_connection),
                            resources.getString(R.string.network_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                    -1 -> {
                        dialogOK(
                            activity!!,
                            getString(R.string.whoops),
                            getString(R.string.server_error)
                        )
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        // Starts a BaseUrlTask fetch, then shows the same server error dialog as
                        // SERVER_ERROR.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.SERVER_ERROR -> {
                      dialogOK(
                            activity!!,
                            getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * The GetDataView callbacks from here down are required by the interface but do nothing on
     * this screen.
     */
    override fun checkPreGetData(requestType: String) {

    }

    override fun onPostGetData(requestType: String) {

    }

    override fun showProgress() {

    }

    override fun showMessage(title: String, message: String, image: Int) {

    }

    override fun showError(title: String, message: String, image: Int, action: String) {

    }

    override fun onDestroy() {
        try {
            if(runnable != null) {
                // Cancels the pending refresh so that it cannot run after destruction.
                refreshHandler.removeCallbacks(runnable!!)
            }
            // When this fragment was opened with a target and a nonzero request code, the target
            // receives RESULT_OK with an empty Intent.
            if (targetFragment != null && targetRequestCode != 0)
           targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
