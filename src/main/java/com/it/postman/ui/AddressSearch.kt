/*
 * Lets the user pick a country, state and city from locally stored lists, type a location and
 * position a map, then hands the chosen address back to the fragment that opened it. onCreate may
 * load a prefilled address from the arguments, which setData copies into the fields and views.
 * When the map is ready, setUpMap either recenters on that address or fetches the device position
 * and reverse-geocodes it. Picking a country opens the state dialog and picking a state opens the
 * city dialog, all through one listener that reads selectionMode. Tapping done fills bundle, and
 * onDestroy sends it to the target fragment as an Intent.
 */
package com.it.postman.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.CityDB
import com.it.postman.chat.DB.Entity.CountryDB
import com.it.postman.chat.DB.Entity.StateDB
import com.it.postman.dialog.CountrySearch
import com.it.postman.dto.AddressDTO
import com.it.postman.dto.CountryDTO
import com.it.postman.tasks.LoadAddressDataTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.GPSTracker
import com.it.postman.util.Utilities
import com.it.postman.util.WorkaroundMapFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.address_search.*

class AddressSearch : BaseFragment(), View.OnClickListener, OnMapReadyCallback {

    // Stays null until onMapReady runs, so any camera move before then throws inside cameraMove
    // and is only printed.
    private var mMap: GoogleMap? = null
    private var mapFragment: WorkaroundMapFragment? = null
    private var mapView: View? = null

    // Created on the first location request that passes the permission check, then reused.
    private var gps: GPSTracker? = null
    // The chosen point. It is written by setData, city picks, GPS fixes, both geocoding lookups
    // and every camera change, and read by cameraMove and the done button. With nothing set, the
    // camera aims at 0.0, 0.0.
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var latLng: LatLng? = null

    var geocode: Geocoder? = null

    // An empty string means "not chosen". The state and city guards in onClick and the checks in
    // isValid test for emptiness. The ids are the local database row ids, carried through
    // CountryDTO.phoneCode.
    private var location: String = ""
    private var streetNo: String = ""
    private var country: String = ""
    private var countryId: String = ""
    private var state: String = ""
    private var stateId: String = ""
    private var city: String = ""
    private var cityId: String = ""

    // Records which list the last dialog was opened for, so onCompleteListener knows which fields
    // receive the pick.
    private var selectionMode = ""
    // Taken from the "from" argument. When empty, initHeader treats the host as MainActivity;
    // otherwise it treats it as StartActivity.
    private var callbackFrom = ""

    // Its isChecked flag decides whether setData fills the form and whether setUpMap skips
    // fetching the current position.
    var addressDTO = AddressDTO()

    // bundle first holds the arguments and is later replaced by the result. If "json_data" is
    // missing or null, addressDTO keeps its default empty instance.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (bundle!!.containsKey("from")) {
            callbackFrom = bundle!!.getString("from")!!
        }
        if (bundle!!.containsKey("json_data")) {
            val json = bundle!!.getString("json_data")
            if (json != null) {
                // The anonymous TypeToken subclass supplies the reflected AddressDTO type that
                // Gson needs to parse the JSON.
                val addressType = object : TypeToken<AddressDTO>() {

                }.type
                addressDTO = Gson().fromJson(json, addressType)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.address_search, container, false)

    // The keyboard is hidden first, and the form is prefilled only for a checked addressDTO. Any
    // failure during setup is printed rather than rethrown.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            mgr!!.hideSoftInputFromWindow(view.windowToken, 0)
            initHeader()
            initView()
            if (addressDTO.isChecked) {
                setData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns without effect when the fragment is detached. The cast depends on callbackFrom, so a
    // mismatch with the real host throws ClassCastException.
    private fun initHeader() {
        if (activity == null) return
        if (callbackFrom.isEmpty()) {
            val mActivity = activity as MainActivity
            mActivity.setOnBackPressedListener(null)
            mActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            mActivity.setHeaderVisibility(View.GONE)
        } else {
            val mActivity = activity as StartActivity
            mActivity.setHeaderVisibility(View.GONE)
        }
    }

    private fun initView() {
        try {
            llTitle.setOnClickListener(this)
            rtCountry.setOnClickListener(this)
            rtState.setOnClickListener(this)
            rtCity.setOnClickListener(this)
            ivBack.setOnClickListener(this)
            tvDone.setOnClickListener(this)
            ivCurrentLocation.setOnClickListener(this)
            // getMapAsync later calls onMapReady on this fragment; the touch listener set below
            // does nothing.
            mapFragment = childFragmentManager.findFragmentById(R.id.map) as WorkaroundMapFragment
            mapView = mapFragment!!.view
            mapFragment!!.getMapAsync(this)
            mapFragment!!.setListener(object : WorkaroundMapFragment.OnTouchListener {
                override fun onTouch() {
                }
            })
            geocode = Geocoder(context, Locale.getDefault())
            // The Search and Done keys behave the same way: they geocode the typed text followed
            // by the city, state and country names. For example, "Elm Road" with city
            // "Springfield", state "Ohio" and country "USA" searches "Elm Road Springfield Ohio
            // USA". Returning false on empty text leaves the key to default handling.
            etLocation.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    when (actionId) {
                        EditorInfo.IME_ACTION_SEARCH -> {
                            if (etLocation.text.toString().isEmpty()) return false
                            searchLocationByName("${etLocation.text} $city $state $country")
                            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
                        }

                        EditorInfo.IME_ACTION_DONE -> {
                            if (etLocation.text.toString().isEmpty()) return false
                            searchLocationByName("${etLocation.text} $city $state $country")
                            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
                        }

                        else -> return false
                    }
                    return true
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Copies the prefilled address into the fields and views. The camera move is delayed by 250 ms
    // because the map may not be ready yet; if it still is not, setUpMap recenters once it is.
    private fun setData() {
        try {
            location = addressDTO.location
            streetNo = addressDTO.streetNo
            country = addressDTO.country
            countryId = addressDTO.countryId
            state = addressDTO.state
            stateId = addressDTO.stateId
            city = addressDTO.city
            cityId = addressDTO.cityId

            latitude = addressDTO.latitude
            longitude = addressDTO.longitude

            etLocation.setText(location)
            etStreet.setText(streetNo)
            rtCountry.setText(country)
            rtState.setText(state)
            rtCity.setText(city)

            Handler().postDelayed(
                {
                    cameraMove()
                },
                250
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Each list opener removes its own click listener while the database read runs, to block
    // repeat taps. The loader restores the listener once results arrive.
    override fun onClick(v: View) {
        when (v) {
            ivBack -> {
                // Replacing bundle with an empty one means onDestroy passes back no address
                // values.
                bundle = Bundle()
                activity!!.onBackPressed()
            }

            llTitle -> {
                // The arrow icon follows the expanded state of the collapsible section.
                elProfile.toggle()
                if (elProfile.isExpanded) {
                    ivTitle!!.setImageResource(R.drawable.ic_order_down_arrow)
                } else {
                    ivTitle!!.setImageResource(R.drawable.ic_order_up_arrow)
                }
            }

            rtCountry -> {
                selectionMode = "country"
                rtCountry.setOnClickListener(null)
                loadCountryList()
            }

            rtState -> {
                selectionMode = "state"
                // States are looked up by countryId, so a country must be chosen first.
                if (countryId.isNotEmpty()) {
                    rtState.setOnClickListener(null)
                    loadStateList()
                } else {
                    Toast.makeText(activity!!, "Select your country first", Toast.LENGTH_SHORT).show()
                }
            }

            rtCity -> {
                selectionMode = "city"
                // Cities are looked up by stateId, so a state must be chosen first.
                if (stateId.isNotEmpty()) {
                    rtCity.setOnClickListener(null)
                    loadCityList()
                } else {
                    Toast.makeText(activity!!, "Select your state first", Toast.LENGTH_SHORT).show()
                }
            }

            ivCurrentLocation -> {
                // Only the city name is checked here; the GPS fix itself does not depend on it.
                if (city.isNotEmpty()) {
                    getCurrentLocation()
                } else {
                    Toast.makeText(activity!!, "Select your city first", Toast.LENGTH_SHORT).show()
                }
            }

            tvDone -> {
                // The two text fields are read only at this point; country, state and city already
                // sit in their fields from the dialogs.
                location = etLocation.text.toString()
                streetNo = etStreet.text.toString()
                if (isValid().not()) {
                    tvDone.setOnClickListener(this)
                } else {
                    // Removing the listener blocks a second submit while the fragment closes.
                    tvDone.setOnClickListener(null)
                    bundle = Bundle()
                    bundle!!.putString("country", country)
                    bundle!!.putString("country_id", countryId)
                    bundle!!.putString("state", state)
                    bundle!!.putString("state_id", stateId)
                    bundle!!.putString("city", city)
                    bundle!!.putString("city_id", cityId)
                    // Coordinates travel as strings. For example, 12.5 is stored as "12.5".
                    bundle!!.putString("latitude", latitude.toString())
                    bundle!!.putString("longitude", longitude.toString())
                    // Removes the " null" text that can come from joined geocoder parts. For
                    // example, "Elm Road null" becomes "Elm Road".
                    bundle!!.putString("location", location.replace(" null", ""))
                    bundle!!.putString("street_no", streetNo)
                    // Closing the fragment leads to onDestroy, which delivers this bundle.
                    activity!!.onBackPressed()
                }
            }
        }
    }

    /*Open dialog for search and check country*/
    @SuppressLint("CheckResult")
    private fun loadCountryList() {
        // Reads every country row on the IO scheduler and handles the result on the main thread.
        // If the read fails or returns no rows, LoadAddressDataTask is started and no dialog
        // opens.
        try {
            Observable.create<List<CountryDB>> { oe ->
                oe.onNext(BaseDB.getInstance(activity!!)!!.countryDAO().getAllCountries())
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { e: Throwable ->
                        e.printStackTrace()
                        LoadAddressDataTask(activity!!).getData()
                    },
                    onNext = { ls ->
                        val countryList = arrayListOf<CountryDTO>()
                        for (i in 0 until ls.size) {
                            val countryDTO = CountryDTO()
                            // phoneCode carries the row id here, and onCompleteListener reads it
                            // back as countryId.
                            countryDTO.phoneCode = ls[i].countryId//countryId
                            countryDTO.name = ls[i].name//name
                            countryList.add(countryDTO)
                        }
                        if (countryList.isNotEmpty()) {
                            // The same CountrySearch dialog serves all three lists; only the title
                            // argument differs for states and cities.
                            val d = CountrySearch(activity!!, countryList, "address")
                            d.setOnCompleteListener(onCompleteListener)
                            d.show()
                        } else {
                            LoadAddressDataTask(activity!!).getData()
                        }
                        rtCountry.setOnClickListener(this)
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("CheckResult")
    private fun loadStateList() {
        // Reads only the states of the current countryId. Errors go to LoadStateListErrorHandler.
        // An empty result opens no dialog and just re-enables the field.
        try {
            Observable.create<List<StateDB>> { oe ->
                oe.onNext(BaseDB.getInstance(activity!!)!!.stateDAO().getAllStatesByCountry(countryId))
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = LoadStateListErrorHandler,
                    onNext = { ls ->
                        val stateList = arrayListOf<CountryDTO>()
                        for (i in 0 until ls.size) {
                            val countryDTO = CountryDTO()
                            // As with countries, phoneCode carries the state's row id, which
                            // becomes stateId.
                            countryDTO.phoneCode = ls[i].stateId
                            countryDTO.name = ls[i].name
                            stateList.add(countryDTO)
                        }
                        if (stateList.isNotEmpty()) {
                            val d = CountrySearch(activity!!, stateList, "address", "Select State")
                            d.setOnCompleteListener(onCompleteListener)
                            d.show()
                        }
                        rtState.setOnClickListener(this)
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*Get All City in dropdown*/
    @SuppressLint("CheckResult")
    private fun loadCityList() {
        // Reads only the cities of the current stateId. Each entry also carries latitude and
        // longitude text, so picking a city can recenter the map.
        try {
            Observable.create<List<CityDB>> { oe ->
                oe.onNext(BaseDB.getInstance(activity!!)!!.cityDAO().getAllCitiesByState(stateId))
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = LoadCityListErrorHandler,
                    onNext = { ls ->
                        val cityList = arrayListOf<CountryDTO>()
                        for (i in 0 until ls.size) {
                            val countryDTO = CountryDTO()
                            countryDTO.phoneCode = ls[i].cityId
                            countryDTO.name = ls[i].name
                            // The coordinates are copied as they are stored; the city branch of
                            // onCompleteListener parses them only when non-empty.
                            countryDTO.latitude = ls[i].latitude
                            countryDTO.longitude = ls[i].longitude
                            cityList.add(countryDTO)
                        }
                        if (cityList.isNotEmpty()) {
                            val d = CountrySearch(activity!!, cityList, "address", "Select City")
                            d.setOnCompleteListener(onCompleteListener)
                            d.show()
                        }
                        rtCity.setOnClickListener(this)
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // A country pick resets state and city and opens the state dialog through performClick. A
    // state pick resets city and opens the city dialog. A city pick moves the map. All three
    // labels are then refreshed from the fields.
    private val onCompleteListener: CountrySearch.OnCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            when (selectionMode) {
                "country" -> {
                    countryId = countryDTO.phoneCode
                    country = countryDTO.name
                    stateId = ""
                    state = ""
                    city = ""
                    // performClick goes through onClick, which sets selectionMode to "state"
                    // before loading, so the next completion lands in the state branch.
                    rtState.performClick()
                }
                "state" -> {
                    stateId = countryDTO.phoneCode
                    state = countryDTO.name
                    city = ""
                    rtCity.performClick()
                }
                "city" -> {
                    cityId = countryDTO.phoneCode
                    city = countryDTO.name
                    // An empty coordinate leaves the previous latitude or longitude in place.
                    if (countryDTO.latitude.isNotEmpty()) {
                        latitude = countryDTO.latitude.toDouble()
                    }
                    if (countryDTO.longitude.isNotEmpty()) {
                        longitude = countryDTO.longitude.toDouble()
                    }
                    cameraMove()
                }
            }
            rtCountry.text = country
            rtState.text = state
            rtCity.text = city
        }
    }

    /*Set Map Callback*/
    override fun onMapReady(googleMap: GoogleMap) {
        // Setup needs the map instance, so it runs only after this callback.
        mMap = googleMap
        setUpMap()
    }

    private fun setUpMap() {
        if (null != mMap) {
            try {
                mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                // Enabling the my-location layer needs location permission. Without it the
                // SecurityException is caught below and the remaining settings are skipped.
                mMap!!.isMyLocationEnabled = true
                mMap!!.uiSettings.isMyLocationButtonEnabled = false
                mMap!!.uiSettings.isCompassEnabled = false
                mMap!!.uiSettings.isZoomControlsEnabled = false
                mMap!!.uiSettings.isZoomGesturesEnabled = true
                // Users cannot zoom out past level 14; cameraMove itself zooms to 16.
                mMap!!.setMinZoomPreference(14f)
                mMap!!.uiSettings.setAllGesturesEnabled(true)
                cameraMove()
                // With no prefilled address, the device position is used as the start point.
                if (addressDTO.isChecked.not()) {
                    getCurrentLocation()
                }
                mMap!!.setOnMarkerClickListener {
                    return@setOnMarkerClickListener false
                }
                // The centre of the visible region becomes the chosen point. Every pan therefore
                // overwrites coordinates that came from a city pick, GPS or geocoding.
                mMap!!.setOnCameraChangeListener {
                    latitude = mMap!!.projection.visibleRegion.latLngBounds.center.latitude
                    longitude = mMap!!.projection.visibleRegion.latLngBounds.center.longitude
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: Error) {
                e.printStackTrace()
            }
        }
    }

    /*Check & Get Current Location*/
    private fun getCurrentLocation() {
        // When checkPermission returns false nothing more happens here; onRequestPermissionsResult
        // calls this method again for a granted location permission.
        if (gps == null) {
            if (!checkPermission(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    arrayOf(BaseInterface.LOCATION_PERMISSION, BaseInterface.LOCATION_PERMISSION)
                )
            ) {
                return
            }
            gps = GPSTracker(activity!!)
        }
        if (gps!!.canGetLocation()) {
            latitude = gps!!.getLatitude()
            longitude = gps!!.getLongitude()
            // A reading of 0.0 in either coordinate is treated as no fix, and the settings alert
            // is shown instead.
            if (latitude == 0.0 || longitude == 0.0) {
                gps!!.showSettingsAlert()
                return
            }
            latLng = LatLng(latitude, longitude)
            // The camera moves straight to the raw fix, then moves again when the reverse lookup
            // answers with the geocoder's own point.
            searchLocationByLatLong()
            cameraMove()
        } else {
            gps!!.showSettingsAlert()
        }
    }

    // Animates to the current latitude and longitude at zoom 16, facing north (bearing 0) with a
    // 30-degree tilt. If mMap is still null, the thrown exception is printed.
    private fun cameraMove() {
        try {
            val position = CameraPosition.Builder()
                .target(LatLng(latitude, longitude))
                .zoom(16f)
                .bearing(0.0f)
                .tilt(30f)
                .build()
            val cameraUpdate = CameraUpdateFactory.newCameraPosition(position)
            mMap!!.animateCamera(cameraUpdate)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun searchLocationByLatLong() {
        try {
            // The geocoder's network lookup runs on the IO scheduler and its answer is used on the
            // main thread; a failed lookup is only printed. Only the first of up to two results is
            // used.
            Observable.fromCallable { geocode!!.getFromLocation(latitude, longitude, 2) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { e -> e.printStackTrace() }, onNext = { addresses ->
                if (addresses != null && addresses.isNotEmpty()) {
                    // The text joins feature name, sub-locality and postal code, and then every
                    // "null" is removed. For example, "12, null, 560001" becomes "12, , 560001".
                    etLocation.setText(
                        (addresses[0].featureName + ", " + addresses[0].subLocality + ", " + addresses[0].postalCode).replace(
                            "null",
                            ""
                        )
                    )
                    latitude = addresses[0].latitude
                    longitude = addresses[0].longitude
                    cameraMove()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun searchLocationByName(location: String) {
        try {
            // Up to five matches are requested, off the main thread, but only the first one moves
            // the map. With no match nothing changes.
            Observable.fromCallable<List<Address>> { geocode!!.getFromLocationName(location, 5) }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { e -> e.printStackTrace() }, onNext = { addresses ->
                if (addresses != null && addresses.isNotEmpty()) {
                    latitude = addresses[0].latitude
                    longitude = addresses[0].longitude
                    cameraMove()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Collects a label for each empty required field: country, state, city and location. The
    // street number is not required. All missing labels are shown in one dialog. For example, with
    // only city empty, the list holds just the city label and the method returns false.
    private fun isValid(): Boolean {
        var status = true
        val messageList = ArrayList<String>()
        if (TextUtils.isEmpty(country)) {
            status = false
            messageList.add(resources.getString(R.string.country))
        }
        if (TextUtils.isEmpty(state)) {
            status = false
            messageList.add(resources.getString(R.string.state))
        }
        if (TextUtils.isEmpty(city)) {
            status = false
            messageList.add(resources.getString(R.string.city))
        }
        if (TextUtils.isEmpty(location)) {
            status = false
            messageList.add(resources.getString(R.string.enter_street_name_number))
        }
        if (!status) {
            dialogValidation(activity!!, resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), messageList)
        }
        return status
    }

    // The result goes out only when a target fragment and a non-zero request code are set, always
    // with RESULT_OK. If neither done nor back replaced bundle, the original arguments are sent
    // back.
    override fun onDestroy() {
        try {
            val intent = Intent()
            intent.putExtras(bundle!!)
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Re-runs header and view setup, which rebinds the click listeners and requests the map again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }

    // A denial that can still show a rationale is skipped. For a permanent denial, askForRationale
    // runs at most once per callback. Each granted location permission calls getCurrentLocation,
    // so granting both fine and coarse runs it twice.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var showRationale = false
        for ((index, grantResult) in grantResults.withIndex()) {
            if (grantResults.isEmpty()) return
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(permissions[index])) {
                    continue
                } else {
                    if (showRationale) return
                    askForRationale()
                    showRationale = true
                }
            } else {
                if (permissions[index] == Manifest.permission.ACCESS_COARSE_LOCATION || permissions[index] == Manifest.permission.ACCESS_FINE_LOCATION) {
                    getCurrentLocation()
                }
            }
        }
    }
}
