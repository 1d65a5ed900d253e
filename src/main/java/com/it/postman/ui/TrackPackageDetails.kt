/*
 * Shows one package's tracking details to the customer and lets them edit, cancel, pay for, review
 * or track it. onCreate reads the order from the "json_data" argument into orderDto, creates the
 * two view models and attaches their observers. onViewCreated sets up the header and views and
 * then fetches "package-details" 250 ms later. setData fills every view from orderDto and hands
 * the status timeline to setDataViaStatus and the trip card to setTripData. Child screens are
 * opened with request code 9090, and any non-Braintree result in onActivityResult rebuilds the
 * header and views and fetches again. The methods share orderDto, the values and upValues maps,
 * bundle, fragment, dialogProgress and isSwipeRefresh.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver
import com.braintreepayments.api.dropin.DropInResult
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.AddImageAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities
import com.it.postman.view.ImageFullViewPagerDialog

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.track_package_details.*

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Acts as its own click listener and as the view for both the get and update view models. Both
 * view model fields start null and are assigned in onCreate, and every later use dereferences them
 * with !!.
 */
class TrackPackageDetails : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView, GetDataView {
    override var getDataViewModel: GetDataViewModel? = null

    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters for "package-details" and "braintree-payment". getData clears the map
     * before each fetch, so keys from an earlier request, such as nonce_token, are not sent again.
     */
    override val values = HashMap<String, String>()
    /**
     * Request parameters for "update-package-status". This map is never cleared, but updateStatus
     * overwrites all four of its keys on each call.
     */
    override val upValues = HashMap<String, String>()

    private var isSwipeRefresh = false
    /**
     * Starts as an empty OrderDTO and is replaced by the parsed "json_data" argument in onCreate.
     * Its id keys every request, and its fields feed every view and every child screen.
     */
    var orderDto: OrderDTO = OrderDTO()
    private var mAdapter: AddImageAdapter? = null
    /**
     * Set from the "type" argument when that key is present. The !! throws if the key is present
     * but maps to null.
     */
    private var type = ""
    /**
     * Only a result carrying this code is treated as a Braintree Drop-in payment result in
     * onActivityResult. Every other code triggers a full reload.
     */
    internal var BRAINTREE_REQUEST_CODE = 124
    var brainTreeClientToken = ""
    internal var mSocket: Socket? = null
    private var onRequestDetailChange: Emitter.Listener? = null
    /**
     * Event name under which onRequestDetailChange is registered on the socket. Checking
     * hasListeners for this name before calling on() keeps the listener from being attached twice.
     */
    internal var emitterConstant = "user_notify_"
    internal var mHandler = Handler(Looper.getMainLooper())
    /**
     * Creates the socket from AppController with the session's chat URL on first use, makes sure
     * the listener is attached, and reports whether the socket is connected. After the first block
     * runs, the second hasListeners check finds the listener already attached. The method returns
     * false only when no socket could be obtained.
     */
    internal fun isSocketConnected(): Boolean {
        if (mSocket == null) {
            mSocket = (activity!!.application as AppController).getSocket(appSession!!.urls!!.chatUrl)
            if (!mSocket!!.hasListeners(emitterConstant))
                mSocket!!.on(emitterConstant, onRequestDetailChange)
        }
        if (mSocket != null) {
            if (!mSocket!!.hasListeners(emitterConstant))
                mSocket!!.on(emitterConstant, onRequestDetailChange)
            return mSocket!!.connected()
        }

        return false
    }

    /**
     * The view models must be created before initGetData and initUpdateData run, because both
     * methods observe them through !!. The fragment must also be attached, since context and
     * activity are force-unwrapped here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        bundle = arguments
        if (bundle != null) {
            if (bundle!!.containsKey("json_data")) {
                val jsonData = bundle!!.getString("json_data")
                if (jsonData != null) {
                    // This local type shadows the field of the same name and only supplies the
                    // Gson target type for OrderDTO. Malformed JSON makes Gson throw, and nothing
                    // in onCreate catches it.
                    val type = OrderDtoTypeToken().type
                    orderDto = Gson().fromJson(jsonData, type)
                }
            }
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")!!
            }
        }
        // The session, utilities and input manager are assigned here, before any request or view
        // setup reads them through !!.
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initGetData()
        initUpdateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.track_package_details, container, false)
    }

    /**
     * The bundle is read again from arguments, so a bundle left over from an earlier click does
     * not carry into this view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bundle = arguments
        initHeader()
        initView()
        // The first fetch is posted to the current thread's looper and runs 250 ms after
        // onViewCreated returns, not inline.
        Handler().postDelayed({ getData() }, 250)
    }


    /**
     * Casts the host to MainActivity, which throws if the fragment sits in any other activity. The
     * header is made visible, the drawer is locked closed and the title is set to the
     * track-package string.
     */
    private fun initHeader() {
        (activity as MainActivity).apply {
            setHeaderVisibility(View.VISIBLE)
            setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            setHeaderTitle(getString(R.string.track_package))
        }


    }

    /**
     * Routes every toggle row and action view to onClick. Because the whole body sits in one try,
     * a failure part-way skips the rest of the wiring. onActivityResult runs this method again,
     * which restores the cvButton listener that onClick removes.
     */
    fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)

            tvRetry.setOnClickListener(this)
            llDDProfile.setOnClickListener(this)
            llDDItemCategories.setOnClickListener(this)
            llDDReview.setOnClickListener(this)
            llDDDelivered.setOnClickListener(this)
            llDDOnDeliver.setOnClickListener(this)
            llDDPickup.setOnClickListener(this)
            llDDPickedUp.setOnClickListener(this)
            llDDAccepted.setOnClickListener(this)
            llDDPosted.setOnClickListener(this)
            tvConfirmReview.setOnClickListener(this)
            cvButton.setOnClickListener(this)
            tvCancel.setOnClickListener(this)
            tvPayment.setOnClickListener(this)
            cvButtonPayment.setOnClickListener(this)
            tvTrackPickup.setOnClickListener(this)
            tvTrackPicked.setOnClickListener(this)
            tvTrackOnDelivery.setOnClickListener(this)

            // Pull-to-refresh uses the app's base colour for its spinner.
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.base_color))
            swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The flag tells checkPreGetData to skip the blocking progress dialog and
                    // tells onPostGetData to stop the refresh spinner.
                    isSwipeRefresh = true
                    getData()
                }
            })

            // Hides the soft keyboard. view!! requires the fragment view to exist, so this only
            // works after onCreateView.
            mgr!!.hideSoftInputFromWindow(view!!.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Identifies the clicked view by comparing it with each synthetic view in turn. Only the first
     * matching branch runs.
     */
    override fun onClick(view: View) {
        if (view == tvRetry) {
            getData()
        } else if (view == llDDProfile) {
            // The arrow shows down when the section is expanded and up when it is collapsed. The
            // same rule applies in expandClick.
            elProfile.toggle()
            if (elProfile.isExpanded) {
                ivProfile.setImageResource(R.drawable.ic_order_down_arrow)
            } else {
                ivProfile.setImageResource(R.drawable.ic_order_up_arrow)
            }
        } else if (view == llDDItemCategories) {
            // The image adapter is rebuilt only in the branch where isExpanded is false after the
            // toggle.
            elItemCategories.toggle()
            if (elItemCategories.isExpanded) {
                ivItemCategories.setImageResource(R.drawable.ic_order_down_arrow)
            } else {
                setImageAdapter()
                ivItemCategories.setImageResource(R.drawable.ic_order_up_arrow)
            }
        } else if (view == llDDReview) {
            expandClick(ivDDReview, elReview)
        } else if (view == llDDDelivered) {
            expandClick(ivDelivered, elDelivered)
        } else if (view == llDDOnDeliver) {
            expandClick(ivOnDelivery, elOnDelivery)
        } else if (view == llDDPickedUp) {
            expandClick(ivPickedUp, elPickedUp)
        } else if (view == llDDPickup) {
            expandClick(ivPickUp, elPickup)
        } else if (view == llDDAccepted) {
            expandClick(ivAccepted, elAccepted)
        } else if (view == llDDPosted) {
            expandClick(ivPosted, elPosted)
        } else if (view == tvConfirmReview) {
            // Opens the rating screen as the customer, passing the package id and the postman's
            // id.
            bundle = Bundle()
            bundle!!.putString("user_type", "customer")
            bundle!!.putString("package_id", orderDto.id)
            bundle!!.putString("postman_id", orderDto.postmanId)

            fragment = RateAndReview()
            fragment!!.setArguments(bundle)
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "RateAndReview")
        } else if (view == cvButton) {
            // Editing is offered only for the statuses "accepted", "to_pickup" and "posted". Any
            // other status makes the click do nothing. The whole order is copied into a
            // TempRequestDTO marked isUpdate and kept in appSession.tempRequest before
            // SendShipmentFirst opens.
            if (orderDto.status == "accepted" || orderDto.status == "to_pickup" || orderDto.status == "posted") {
                val request = TempRequestDTO()
                request.isUpdate = true
                request.id = orderDto.id
                request.postman.id = orderDto.postmanId
                request.trip.id = orderDto.tripDetail.id
                val gson = Gson()
                // The image list goes into the request as one JSON string, because packageImage on
                // the request takes the serialized text.
                val listSerialized = gson.toJson(orderDto.packageImage)
                request.packageImage = listSerialized
                request.packageType = orderDto.packageType
                request.weight = orderDto.weight
                request.length = orderDto.sizeDimensions.length
                request.width = orderDto.sizeDimensions.width
                request.height = orderDto.sizeDimensions.height
                request.itemValue = orderDto.itemValue
                request.itemValueCurrency = orderDto.itemCurrency
                request.insurance = orderDto.insurance
                request.itemName = orderDto.itemName
                request.itemDescription = orderDto.itemDescription
                request.departureCountry = orderDto.departureCountry
                request.departureCountryId = orderDto.departureCountryId
                request.departureState = orderDto.departureState
                request.departureStateId = orderDto.departureStateId
                request.departureCity = orderDto.departureCity
                request.departureCityId = orderDto.departureCityId
                request.departureStreetNo = orderDto.departureStreetNumber
                request.departureLocation = orderDto.departureLocation
                request.departureLocationLongitude = orderDto.departureLocationLong.toDouble()
                request.departureLocationLatitude = orderDto.departureLocationLat.toDouble()
                // The parsed date is force-unwrapped, so an unparsable departureDateTime throws
                // here. .time gives epoch milliseconds.
                val departureDate = DateUtilsApp.parseDate(orderDto.departureDateTime)
                request.departureDateTime = departureDate!!.time
                request.departureTime = orderDto.departureTime
                request.departureDate = orderDto.departureTime
                request.arrivalCountry = orderDto.arrivalCountry
                request.arrivalCountryId = orderDto.arrivalCountryId
                request.arrivalState = orderDto.arrivalState
                request.arrivalStateId = orderDto.arrivalStateId
                request.arrivalCity = orderDto.arrivalCity
                request.arrivalCityId = orderDto.arrivalCityId
                request.arrivalStreetNo = orderDto.arrivalStreetNumber
                request.arrivalLocation = orderDto.arrivalLocation
                request.arrivalLocationLongitude = orderDto.arrivalLocationLong.toDouble()
                request.arrivalLocationLatitude = orderDto.arrivalLocationLat.toDouble()
                val arrivalDate = DateUtilsApp.parseDate(orderDto.arrivalDateTime)
                request.arrivalDateTime = arrivalDate!!.time
                request.arrivalTime = orderDto.arrivalTime
                request.arrivalDate = orderDto.arrivalTime
                request.estimatedCost = orderDto.estimateSendingCost
                request.senderName = orderDto.senderName
                request.senderMobileNo = orderDto.senderPhone
                request.senderCountry = orderDto.senderCountry
                request.senderCountryId = orderDto.senderCountryId
                request.senderState = orderDto.senderState
                request.senderStateId = orderDto.senderStateId
                request.senderCity = orderDto.senderCity
                request.senderCityId = orderDto.senderCityId
                request.senderMeetStreetNo = orderDto.senderStreetNumber
                request.senderLocation = orderDto.senderLocation
                request.senderLocationLongitude = orderDto.senderLocationLong.toDouble()
                request.senderLocationLatitude = orderDto.senderLocationLat.toDouble()
                request.receiverName = orderDto.receiverName
                request.receiverMobileNo = orderDto.receiverPhone
                request.receiverCountry = orderDto.receiverCountry
                request.receiverCountryId = orderDto.receiverCountryId
                request.receiverState = orderDto.receiverState
                request.receiverStateId = orderDto.receiverStateId
                request.receiverCity = orderDto.receiverCity
                request.receiverCityId = orderDto.receiverCityId
                request.receiverMeetStreetNo = orderDto.receiverStreetNumber
                request.receiverLocation = orderDto.receiverLocation
                request.receiverLocationLongitude = orderDto.receiverLocationLong.toDouble()
                request.receiverLocationLatitude = orderDto.receiverLocationLat.toDouble()

                request.deliveryBoyNote = orderDto.deliveryNote

                appSession!!.tempRequest = request
                // Removing the listener stops further taps from stacking more SendShipmentFirst
                // screens. initView reinstalls it when this fragment gets a result back.
                view.setOnClickListener(null)
                fragment = SendShipmentFirst()
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "SendShipmentFirst")
            }
        } else if (view == tvCancel) {
            // Sends the "canceled" status for this package. The outcome comes back through the
            // observer set up in initUpdateData.
            updateStatus("canceled")
        } else if (view == tvPayment || view == cvButtonPayment) {
            // Naira amounts use the Paystack card list, all other currencies the Stripe one
            if (orderDto.itemCurrency.equals("₦", true) || orderDto.itemCurrency.equals("NGN", true) || orderDto.itemCurrency.equals("\\u20A6", true)) {
                bundle = Bundle()
                // Only the Paystack card list receives a "type" path. The Stripe branch below
                // passes the order alone.
                bundle!!.putString("type", "paystack/user/card-list")
                // The child screen gets the order as JSON text taken at click time, not a shared
                // object.
                bundle!!.putString("json_data", Gson().toJson(orderDto))
                fragment = MyCardList()
                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "MyCardList")
            } else {
                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(orderDto))
                fragment = CardListStripe()
                fragment!!.setArguments(bundle)
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "CardListStripe")
            }
        } else if (view == tvTrackPickup || view == tvTrackOnDelivery || view == tvTrackPicked) {
            // Asks for coarse location with request code LOCATION_PERMISSION. The tracking screen
            // is opened right away, without waiting for the user's answer.
            checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), arrayOf(BaseInterface.LOCATION_PERMISSION))
            bundle = Bundle()
            // The tracking screen gets the order as JSON and the "customer" role.
            bundle!!.putString("json_data", Gson().toJson(orderDto))
            bundle!!.putString("type", "customer")
            fragment = TrackLocation()
            fragment!!.setArguments(bundle)
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "TrackLocation")
        }
    }

    /**
     * Toggles a collapsible section and sets its arrow to match the new state. Any exception is
     * only printed.
     */
    private fun expandClick(imageView: ImageView, elView: ExpandableLayout) {
        try {
            elView.toggle()


            if (elView.isExpanded) {
                imageView.setImageResource(R.drawable.ic_order_down_arrow)
            } else {
                imageView.setImageResource(R.drawable.ic_order_up_arrow)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Shows the details pane and hides the loading/error overlay first. All fields are then filled
     * from orderDto. One try surrounds the whole body, so a failure such as an unparsable date
     * stops filling at that point and leaves later views untouched.
     */
    internal fun setData() {
        try {
            nestedScrollView.visibility = View.VISIBLE
            llMessageMain.visibility = View.GONE
            // The full postman card and the small one both show orderDto.firstName.
            tvCustomerName.text = Utilities.upperCaseFirst(orderDto.firstName)
            tvNamePostmanS.text = Utilities.upperCaseFirst(orderDto.firstName)
            // Only an exact 0.0 rating counts as "no reviews" and drops the star drawable.
            // Otherwise, a rating of 4.5 with 12 reviews shows "4.5 (12)" followed by the reviews
            // string.
            if (orderDto.totalRating == 0.0) {
                tvReviewRating.text = getString(R.string.no_reviews)
                tvReviewRating.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                tvReviewRatingPostmanS.text = getString(R.string.no_reviews)
                tvReviewRatingPostmanS.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            } else {
                tvReviewRating.text = "${orderDto.totalRating} (${orderDto.reviewCount}) ${getString(R.string.reviews)}"
                tvReviewRatingPostmanS.text = "${orderDto.totalRating} (${orderDto.reviewCount}) ${getString(R.string.reviews)}"
            }
            // Dimensions are shown as they are stored. Length 10, width 5 and height 3 give
            // L:10in", W:5in", H:3in".
            tvSize.text = "L:${orderDto.sizeDimensions.length}in\", W:${orderDto.sizeDimensions.width}in\", H:${orderDto.sizeDimensions.height}in\""
            // The date is reformatted with the "dd MMM yyyy" pattern in the device locale, and the
            // separate time string is appended after "at".
            tvPackageDTime.text = "${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(DateUtilsApp.parseDate(orderDto.departureDateTime))} at ${orderDto.departureTime}"
            tvPackageDAddress.text = "${Utilities.upperCaseFirst(orderDto.departureLocation)} ${orderDto.departureCity}, ${orderDto.departureState}, ${orderDto.departureCountry}"
            tvPackageATime.text = "${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(DateUtilsApp.parseDate(orderDto.arrivalDateTime))} at ${orderDto.arrivalTime}"
            tvPackageAAddress.text = "${Utilities.upperCaseFirst(orderDto.arrivalLocation)} ${orderDto.arrivalCity}, ${orderDto.arrivalState}, ${orderDto.arrivalCountry}"

            tvItemName.text = Utilities.upperCaseFirst(orderDto.itemName)
            tvItemDescription.text = Utilities.upperCaseFirst(orderDto.itemDescription)
            // The currency symbol is joined directly to the value, so "$" and "25" give "$25". The
            // budget line below works the same way.
            tvItemValue.text = orderDto.itemCurrency + orderDto.itemValue

            tvSenderName.text = Utilities.upperCaseFirst(orderDto.senderName)
            tvSenderMobile.text = Utilities.upperCaseFirst(orderDto.senderPhone)
            // The street number leads the address only when it is non-empty. Otherwise the address
            // starts at the location. In both cases only the first letter is capitalised.
            tvSenderAddress.text = if (orderDto.senderStreetNumber.isNotEmpty())
                Utilities.upperCaseFirst("${orderDto.senderStreetNumber}, ${orderDto.senderLocation}, ${orderDto.senderCity}, ${orderDto.senderState}, ${orderDto.senderCountry}")
            else Utilities.upperCaseFirst("${orderDto.senderLocation}, ${orderDto.senderCity}, ${orderDto.senderState}, ${orderDto.senderCountry}")

            tvReceiverName.text = Utilities.upperCaseFirst(orderDto.receiverName)
            tvReceiverMobile.text = Utilities.upperCaseFirst(orderDto.receiverPhone)
            tvReceiverAddress.text = if (orderDto.receiverStreetNumber.isNotEmpty())
                Utilities.upperCaseFirst("${orderDto.receiverStreetNumber}, ${orderDto.receiverLocation}, ${orderDto.receiverCity}, ${orderDto.receiverState}, ${orderDto.receiverCountry}")
            else Utilities.upperCaseFirst("${orderDto.receiverLocation}, ${orderDto.receiverCity}, ${orderDto.receiverState}, ${orderDto.receiverCountry}")

            tvItemCategory.text = Utilities.upperCaseFirst(orderDto.packageType)
            tvBudget.text = orderDto.itemCurrency + orderDto.estimateSendingCost
            // An empty weight shows "Unknown". A weight of "2.5" shows "2.5 kg".
            tvWeight.text = if (orderDto.weight.isEmpty()) "Unknown" else orderDto.weight + " kg"

            setDataViaStatus()

            // A non-empty trip id means a trip is attached. The small postman card is hidden and
            // the trip card is filled. Without a trip, both trip cards are hidden, and the small
            // postman card appears only when a first name exists.
            if (orderDto.tripDetail.id.isNotEmpty()) {
                llDetailsPostmanS.visibility = View.GONE
                cvTripDetailsSmall.visibility = View.GONE
                setTripData()
            } else {

                llTripDetails.visibility = View.GONE
                cvTripDetails.visibility = View.GONE
                if (orderDto.firstName.isNotEmpty()) {
                    llDetailsPostmanS.visibility = View.VISIBLE
                    cvTripDetailsSmall.visibility = View.VISIBLE
                }
            }
            // The image adapter is rebuilt on every setData, so refreshed package images replace
            // the old ones.
            setImageAdapter()


            // The profile image URL is the session's userImage base followed by the order's image
            // name. Both loads size themselves from ivImage's current dimensions and fall back to
            // the default circle on error.
            Glide.with(activity!!)
                .load(appSession!!.urls!!.userImage + orderDto.image)
                .override(ivImage.width, ivImage.height)
                .placeholder(R.drawable.default_circle)
                .error(R.drawable.default_circle).into(ivImage)


            Glide.with(activity!!)
                .load(appSession!!.urls!!.userImage + orderDto.image)
                .override(ivImage.width, ivImage.height)
                .placeholder(R.drawable.default_circle)
                .error(R.drawable.default_circle).into(ivImagePostmanS)

            // The "posted" date is always set. Each later timeline date is written only when its
            // field is non-empty, and otherwise keeps the layout's text.
            var format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            tvDatePosted.text = format.format(DateUtilsApp.parseDate(orderDto.createdAt))
            if (!TextUtils.isEmpty(orderDto.acceptDate)) tvDateAccepted.text = format.format(DateUtilsApp.parseDate(orderDto.acceptDate))
            if (!TextUtils.isEmpty(orderDto.toPickupDate)) tvDatePickUp.text = format.format(DateUtilsApp.parseDate(orderDto.toPickupDate))
            if (!TextUtils.isEmpty(orderDto.pickedUpDate)) tvDatePickedUp.text = format.format(DateUtilsApp.parseDate(orderDto.pickedUpDate))
            if (!TextUtils.isEmpty(orderDto.onDeliveryDate)) tvDateOnDelivery.text = format.format(DateUtilsApp.parseDate(orderDto.onDeliveryDate))
            if (!TextUtils.isEmpty(orderDto.deliveredDate)) tvDateDelivered.text = format.format(DateUtilsApp.parseDate(orderDto.deliveredDate))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Turns the raw trip status into a display label and colour. A status outside the listed cases
     * keeps its raw string and colour 0. After that, the departure and arrival fields and the
     * vehicle details are filled from tripDetail.
     */
    private fun setTripData() {
        try {
            var status = orderDto.tripDetail.status
            var color = 0

            when (orderDto.tripDetail.status) {
                "accepted" -> {
                    status = "Accepted"
                    color = activity!!.resources.getColor(R.color.colorPrimary)
                }
                "to_pickup" -> {
                    status = "Arrange Pickup"
                    color = activity!!.resources.getColor(R.color.status_yellow)
                }
                "picked_up" -> {
                    status = "Picked Up"
                    color = activity!!.resources.getColor(R.color.status_blue)
                }
                "on_trip" -> {
                    status = "On Trip"
                    color = activity!!.resources.getColor(R.color.status_blue)
                }
                "on_delivery" -> {
                    status = "On Delivery"
                    color = activity!!.resources.getColor(R.color.status_blue)
                }
                "posted" -> {
                    status = "Upcoming"
                    color = activity!!.resources.getColor(R.color.colorPrimary)
                }
                "rejected" -> {
                    status = "Rejected"
                    color = activity!!.resources.getColor(R.color.status_red)
                }
                "waiting_for_review" -> {
                    status = "Waiting For Review"
                    color = activity!!.resources.getColor(R.color.status_yellow)
                }
                "delivered" -> {
                    status = "Delivered"
                    color = activity!!.resources.getColor(R.color.status_yellow)
                }
                "canceled" -> {
                    status = "Canceled"
                    color = activity!!.resources.getColor(R.color.status_red)
                }
            }

            tvTripStatus.text = status
            tvTripStatus.setTextColor(color)

            tvDepartureTime.text = "${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(DateUtilsApp.parseDate(orderDto.tripDetail.departureDateTime))} at ${orderDto.tripDetail.departureTime}"
            tvDepartureAddress.text = "${Utilities.upperCaseFirst(orderDto.tripDetail.departureLocation)} ${orderDto.tripDetail.departureCity}, ${orderDto.tripDetail.departureState}, ${orderDto.tripDetail.departureCountry}"
            tvArrivalTime.text = "${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(DateUtilsApp.parseDate(orderDto.tripDetail.arrivalDateTime))} at ${orderDto.tripDetail.arrivalTime}"
            tvArrivalAddress.text = "${Utilities.upperCaseFirst(orderDto.tripDetail.arrivalLocation)} ${orderDto.tripDetail.arrivalCity}, ${orderDto.tripDetail.arrivalState}, ${orderDto.tripDetail.arrivalCountry}"

            tvVehicleType.text = Utilities.upperCaseFirst(orderDto.tripDetail.vehicleType)
            // Vehicle identification and licence plate rows are shown by default. Only an
            // "aeroplane" trip hides them and shows airline, flight number and terminals instead.
            llVehicleIdentification.visibility = View.VISIBLE
            vVehicleIdentification.visibility = View.VISIBLE
            vLicensePlateNo.visibility = View.VISIBLE
            llLicensePlateNo.visibility = View.VISIBLE

            tvVehicleIdentification.text = orderDto.tripDetail.vehicleIdentification
            tvLicensePlateNo.text = orderDto.tripDetail.licensePlateNumber

            // Other listed vehicle types only choose an icon. An unlisted type leaves the icon as
            // it was.
            when (orderDto.tripDetail.vehicleType) {
                "aeroplane" -> {
                    vLicensePlateNo.visibility = View.GONE
                    llLicensePlateNo.visibility = View.GONE
                    llVehicleIdentification.visibility = View.GONE
                    vVehicleIdentification.visibility = View.GONE

                    llAirlineName.visibility = View.VISIBLE
                    vAirlineName.visibility = View.VISIBLE
                    tvAirlineName.text = orderDto.tripDetail.airlineName
                    llFlightName.visibility = View.VISIBLE
                    vFlightName.visibility = View.VISIBLE
                    tvFlightName.text = orderDto.tripDetail.flightNumber

                    tvTripATerminal.visibility = View.VISIBLE
                    tvTripDTerminal.visibility = View.VISIBLE
                    // Terminal lines read "airport, terminal" with the first letter capitalised.
                    tvTripATerminal.text = Utilities.upperCaseFirst("${orderDto.tripDetail.arrivalAirport}, ${orderDto.tripDetail.arrivalTerminal}")
                    tvTripDTerminal.text = Utilities.upperCaseFirst("${orderDto.tripDetail.departureAirport}, ${orderDto.tripDetail.departureTerminal}")

                    ivVehicleImage.setImageResource(R.drawable.ic_profile_aeroplane_inactive)
                }
                "bus" -> {
                    ivVehicleImage.setImageResource(R.drawable.ic_profile_bus_inactive)
                }
                "car" -> {
                    ivVehicleImage.setImageResource(R.drawable.ic_profile_car_inactive)
                }
                "van" -> {
                    ivVehicleImage.setImageResource(R.drawable.ic_profile_van)
                }
                "keke" -> {
                    ivVehicleImage.setImageResource(R.drawable.ic_profile_auto_inactive)
                }
                "truck" -> {
                    ivVehicleImage.setImageResource(R.drawable.ic_profile_truck_inactive)
                }
                "motorcycle" -> {
                    ivVehicleImage.setImageResource(R.drawable.ic_profile_bike_inactive)
                }
            }

            // The transport company row and its divider appear only when a company name is
            // present.
            if (orderDto.tripDetail.transportCompany.isNotEmpty()) {
                tvTransportCompany.text = Utilities.upperCaseFirst(orderDto.tripDetail.transportCompany)
                viewTransportCompany.visibility = View.VISIBLE
                llTransportCompany.visibility = View.VISIBLE
            } else {
                viewTransportCompany.visibility = View.GONE
                llTransportCompany.visibility = View.GONE
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Binds the package images to rvImages in a chip-style layout whose gravity comes from
     * ChipGravityResolver. Nested scrolling is off, so the list scrolls with the outer scroll
     * view.
     */
    private fun setImageAdapter() {
        mAdapter = AddImageAdapter(activity!!, orderDto.packageImage)


        val layoutManager = ChipsLayoutManager.newBuilder(context)
            .setChildGravity(Gravity.TOP)
            .setScrollingEnabled(true)
            .setGravityResolver(ChipGravityResolver)
            .build()
        rvImages.layoutManager = layoutManager
        mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
            override fun onClicked(view: View, position: Int) {
                // Every adapter item is cast to UtilityDTO, so an item of any other type throws.
                // The viewer opens at the tapped position, and image names are resolved against
                // the session's packageImage base URL.
                val images = ArrayList<String>()
                mAdapter!!.getList().forEach {
                    images.add((it as UtilityDTO).image)
                }
                val dialog = ImageFullViewPagerDialog(activity, images, position, R.drawable.default_square, appSession!!.urls!!.packageImage)
                dialog.show()
            }
        })
        rvImages.adapter = mAdapter
        rvImages.isNestedScrollingEnabled = false
    }

    /**
     * hideMainLayout clears all optional sections and buttons first, then the status branch shows
     * them again. The timeline is cumulative: "picked_up" shows the Posted, Accepted, PickUp and
     * PickedUp sections plus the three track buttons. The postman's name stays visible unless a
     * branch hides it.
     */
    private fun setDataViaStatus() {
        try {
            var status = orderDto.status
            var color = 0

            // llMainPosted is not reset by hideMainLayout, so its visibility is only ever set to
            // VISIBLE below.
            hideMainLayout()
            tvCustomerName.visibility = View.VISIBLE
            tvNamePostmanS.visibility = View.VISIBLE

            when (orderDto.status) {
                "posted" -> {
                    // A posted package has no postman yet, so both name views are hidden. Edit and
                    // cancel are offered.
                    llMainPosted.visibility = View.VISIBLE
                    cvButton.visibility = View.VISIBLE
                    tvButton.text = getString(R.string.edit_package)
                    cvButton.setCardBackgroundColor(activity!!.resources.getColor(R.color.colorPrimary))
                    tvCancel.visibility = View.VISIBLE
                    tvButton.text = getString(R.string.edit_package)


                    status = "Upcoming"
                    color = activity!!.resources.getColor(R.color.colorPrimary)
                    tvCustomerName.visibility = View.GONE
                    tvNamePostmanS.visibility = View.GONE
                }
                "accepted" -> {
                    llMainPosted.visibility = View.VISIBLE
                    llMainAccepted.visibility = View.VISIBLE
                    cvButton.visibility = View.VISIBLE
                    tvButton.text = getString(R.string.edit_package)
                    cvButton.setCardBackgroundColor(activity!!.resources.getColor(R.color.colorPrimary))
                    tvCancel.visibility = View.VISIBLE

                    status = "Accepted"
                    color = activity!!.resources.getColor(R.color.colorPrimary)

                    // An "unpaid" order hides the postman's name. Payment states "done", "payment"
                    // and "processing" hide the payment, edit and cancel actions. Any other value
                    // shows the payment card and leaves tvPayment INVISIBLE, so it keeps its
                    // space. toLowerCase uses the default locale.
                    if (orderDto.isPayment.toLowerCase() == "unpaid") {
                        tvCustomerName.visibility = View.GONE
                        tvNamePostmanS.visibility = View.GONE
                    }
                    if (orderDto.isPayment.toLowerCase() == "done" || orderDto.isPayment.toLowerCase() == "payment" || orderDto.isPayment.toLowerCase() == "processing") {
                        tvPayment.visibility = View.GONE
                        cvButtonPayment.visibility = View.GONE
                        cvButton.visibility = View.GONE
                        tvCancel.visibility = View.GONE
                    } else {
                        tvPayment.visibility = View.INVISIBLE
                        cvButtonPayment.visibility = View.VISIBLE
                    }
                }
                "to_pickup" -> {
                    llMainPosted.visibility = View.VISIBLE
                    llMainAccepted.visibility = View.VISIBLE
                    llMainPickUp.visibility = View.VISIBLE
                    tvTrackOnDelivery.visibility = View.VISIBLE
                    tvTrackPicked.visibility = View.VISIBLE
                    tvTrackPickup.visibility = View.VISIBLE
                    cvButton.visibility = View.VISIBLE
                    tvButton.text = getString(R.string.edit_package)
                    cvButton.setCardBackgroundColor(activity!!.resources.getColor(R.color.colorPrimary))
                    tvCancel.visibility = View.VISIBLE

                    if (orderDto.isPayment.toLowerCase() == "unpaid") {
                        tvCustomerName.visibility = View.GONE
                        tvNamePostmanS.visibility = View.GONE
                    }
                    if (orderDto.isPayment.toLowerCase() == "done" || orderDto.isPayment.toLowerCase() == "payment" || orderDto.isPayment.toLowerCase() == "processing") {
                        tvPayment.visibility = View.GONE
                        cvButtonPayment.visibility = View.GONE
                        cvButton.visibility = View.GONE
                        tvCancel.visibility = View.GONE
                    } else {
                        tvPayment.visibility = View.INVISIBLE
                        cvButtonPayment.visibility = View.VISIBLE
                    }
                    status = "Arrange Pickup"
                    color = activity!!.resources.getColor(R.color.status_yellow)
                }
                "picked_up" -> {
                    llMainPosted.visibility = View.VISIBLE
                    llMainAccepted.visibility = View.VISIBLE
                    llMainPickUp.visibility = View.VISIBLE
                    llMainPickedUp.visibility = View.VISIBLE
                    tvTrackOnDelivery.visibility = View.VISIBLE
                    tvTrackPicked.visibility = View.VISIBLE
                    tvTrackPickup.visibility = View.VISIBLE

                    status = "Picked Up"
                    color = activity!!.resources.getColor(R.color.status_blue)
                }
                "on_delivery" -> {
                    llMainPosted.visibility = View.VISIBLE
                    llMainAccepted.visibility = View.VISIBLE
                    llMainPickUp.visibility = View.VISIBLE
                    llMainPickedUp.visibility = View.VISIBLE
                    llMainOnDelivery.visibility = View.VISIBLE
                    tvTrackOnDelivery.visibility = View.VISIBLE
                    tvTrackPicked.visibility = View.VISIBLE
                    tvTrackPickup.visibility = View.VISIBLE

                    status = "On Delivery"
                    color = activity!!.resources.getColor(R.color.status_blue)
                }
                "delivered" -> {
                    llMainPosted.visibility = View.VISIBLE
                    llMainAccepted.visibility = View.VISIBLE
                    llMainPickUp.visibility = View.VISIBLE
                    llMainPickedUp.visibility = View.VISIBLE
                    llMainOnDelivery.visibility = View.VISIBLE
                    llMainDelivered.visibility = View.VISIBLE

                    status = "Delivered"
                    color = activity!!.resources.getColor(R.color.status_yellow)
                }
                "waiting_for_review" -> {
                    llMainPosted.visibility = View.VISIBLE
                    llMainAccepted.visibility = View.VISIBLE
                    llMainPickUp.visibility = View.VISIBLE
                    llMainPickedUp.visibility = View.VISIBLE
                    llMainOnDelivery.visibility = View.VISIBLE
                    llMainDelivered.visibility = View.VISIBLE
                    llMainReview.visibility = View.VISIBLE

                    status = "Waiting For Review"
                    color = activity!!.resources.getColor(R.color.status_yellow)

                    // A review id of 0 means no review exists. With no customer review, the
                    // confirm-review button is shown instead of the customer review block.
                    if (orderDto.customerReview.id != 0) {
                        llCustomerReview.visibility = View.VISIBLE
                    } else {
                        tvConfirmReview.visibility = View.VISIBLE
                    }
                    if (orderDto.postmanReview.id != 0) {
                        llPostmanReview.visibility = View.VISIBLE
                    }
                }
                "completed" -> {
                    // Like "waiting_for_review" but with no confirm-review button. The review
                    // blocks appear only for reviews that exist.
                    llMainAccepted.visibility = View.VISIBLE
                    llMainPickUp.visibility = View.VISIBLE
                    llMainPickedUp.visibility = View.VISIBLE
                    llMainOnDelivery.visibility = View.VISIBLE
                    llMainDelivered.visibility = View.VISIBLE
                    llMainReview.visibility = View.VISIBLE

                    status = "Completed"
                    color = activity!!.resources.getColor(R.color.colorPrimary)
                    if (orderDto.customerReview.id != 0) {
                        llCustomerReview.visibility = View.VISIBLE
                    }
                    if (orderDto.postmanReview.id != 0) {
                        llPostmanReview.visibility = View.VISIBLE
                    }
                }
                "canceled" -> {
                    // A canceled package shows no timeline section or action. Only its label and
                    // red colour change.
                    status = "Canceled"
                    color = activity!!.resources.getColor(R.color.status_red)
                }
            }

            // A status matching no branch shows its raw string in colour 0.
            tvPackageStatus.text = status
            tvPackageStatus.setTextColor(color)

            // Step titles and descriptions come straight from the order as the server sent them.
            tvAcceptedHeading.text = orderDto.acceptTitle
            tvAccepted.text = orderDto.acceptDescription
            tvPickUpHeading.text = orderDto.toPickupTitle
            tvPickUp.text = orderDto.toPickupDescription
            tvPickedUpHeading.text = orderDto.pickedUpTitle
            tvPicked.text = orderDto.pickedUpDescription
            tvOnDeliveryHeading.text = orderDto.onDeliveryTitle
            tvOnDelivery.text = orderDto.onDeliveryDescription
            tvDeliveredHeading.text = orderDto.deliveredTitle
            tvDelivered.text = orderDto.deliveredDescription
            tvPostedHeading.text = orderDto.postedTitle
            tvPosted.text = orderDto.postedDescription

            // Ratings are converted to Float for the rating bars. A review with id 0 keeps its
            // default values.
            ratings.rating = orderDto.customerReview.rating.toFloat()
            tvClientReview.text = orderDto.customerReview.review
            ratingsPostman.rating = orderDto.postmanReview.rating.toFloat()
            tvPostmanReview.text = orderDto.postmanReview.review

            // Review dates are written only when present, as dd/MM/yyyy.
            if (orderDto.customerReview.dateTime.isNotEmpty()) {
                tvCustomerReviewDate.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(DateUtilsApp.parseDate(orderDto.customerReview.dateTime))
            }
            if (orderDto.postmanReview.dateTime.isNotEmpty()) {
                tvPostmanReviewDate.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(DateUtilsApp.parseDate(orderDto.postmanReview.dateTime))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets every optional timeline section and action to GONE so that setDataViaStatus can
     * re-show only what the current status allows.
     */
    private fun hideMainLayout() {
        try {

            llMainReview.visibility = View.GONE
            llMainDelivered.visibility = View.GONE
            llMainOnDelivery.visibility = View.GONE
            llMainPickedUp.visibility = View.GONE
            llMainPickUp.visibility = View.GONE
            llMainAccepted.visibility = View.GONE

            cvButton.visibility = View.GONE
            tvCancel.visibility = View.GONE
            tvPayment.visibility = View.GONE
            cvButtonPayment.visibility = View.GONE
            tvTrackOnDelivery.visibility = View.GONE
            tvTrackPicked.visibility = View.GONE
            tvTrackPickup.visibility = View.GONE
            tvConfirmReview.visibility = View.GONE
            llCustomerReview.visibility = View.GONE
            llPostmanReview.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills upValues with the token, package id, new status and customer role, shows the progress
     * dialog, then calls the update view model. The result arrives through the observer set up in
     * initUpdateData.
     */
    private fun updateStatus(newStatus: String) {
        try {
            upValues["token"] = appSession!!.user!!.token
            upValues["package_id"] = orderDto.id
            upValues["status"] = newStatus
            upValues["user_type"] = "customer"
            checkPreUpdateData("update-package-status")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "update-package-status")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Observes with this fragment as lifecycle owner and is registered once in onCreate. On
     * success it shows the server message and refetches the details. On failure the errorType
     * picks the dialog text, and an errorType with no matching branch shows no dialog. In every
     * case onPostUpdateData closes the progress dialog.
     */
    override fun initUpdateData() {
        try {
            updateDataViewModel!!.getSuccessData().observe(this, { result ->
                if (result.isSuccess) {
                    (activity as MainActivity).showSnackBar(result.message)
                    getData()

                } else {
                    when (result.errorType) {
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        HttpURLConnection.HTTP_BAD_REQUEST -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        BaseInterface.BASE_URL_MISSING -> {
                            // A missing base URL starts a BaseUrlTask to load it again, alongside
                            // the server-error dialog.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))

                        BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                    }
                }
                onPostUpdateData(result.requestType)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any dialog still showing is dismissed before a new one is created, so only one progress
     * dialog is ever open from here.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()

    }

    /**
     * Builds the "package-details" request from the session token and orderDto.id as the customer.
     * Any extra strings pass unchanged to the view model.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["package_id"] = orderDto.id
        values["user_type"] = "customer"

        checkPreGetData("package-details")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "package-details", *data)
    }

    override fun initGetData() {
        // All get-request results, including Braintree payments, are delivered to
        // GetDataResultObserver bound to this fragment.
        getDataViewModel!!.getSuccessData().observe(this, GetDataResultObserver<Any>(this))
    }

    /**
     * Switches the overlay to its loading state: the spinner is shown and the image, texts and
     * retry button are hidden.
     */
    override fun showProgress() {

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    /**
     * Fills the overlay with an image, title, message and a retry action labelled with action.
     * Tapping retry calls getData again.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        ivErrorImage.setImageResource(image)
        tvTitle.text = title
        tvMessage.text = message
        tvRetry.text = action

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.VISIBLE

    }

    /**
     * Same overlay as showError but without the retry button, for messages that offer no action.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        ivErrorImage.setImageResource(image)
        tvTitle.text = title
        tvMessage.text = message

        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.GONE
    }


    /**
     * A swipe refresh already shows its own spinner, so the blocking dialog is created only for
     * other fetches.
     */
    override fun checkPreGetData(requestType: String) {
        try {
            if (!isSwipeRefresh) {
                if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
                dialogProgress = DialogProgress(activity!!)
                dialogProgress!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "package-details")
        }

    }

    override fun onPostGetData(requestType: String) {
        // Stops the pull-to-refresh spinner when the fetch came from a swipe. The progress dialog
        // is dismissed in any case.
        if (isSwipeRefresh) swipeRefreshLayout.isRefreshing = false
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    override fun onDestroy() {
        try {
            // Reports RESULT_OK with an empty Intent to the fragment that opened this one, under
            // its request code. This fragment's own onActivityResult handles such calls from its
            // children by reloading.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A Drop-in success reads the payment nonce and sends it as a "braintree-payment" request
        // through the get view model. data, the result and its nonce are all force-unwrapped. A
        // cancel does nothing.
        if (requestCode == BRAINTREE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data!!.getParcelableExtra<DropInResult>(DropInResult.EXTRA_DROP_IN_RESULT)
                values.clear()
                values["token"] = appSession!!.user!!.token
                values["package_id"] = orderDto.id
                values["nonce_token"] = result!!.paymentMethodNonce!!.nonce

                checkPreGetData("braintree-payment")
                getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "braintree-payment")
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // the user canceled
            } else {
                // an exception describing the failure is in the result extras
                val error = data!!.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR") as Exception

            }
        } else {
            // Any other code, including 9090 from the child screens, restores the header,
            // listeners and swipe setup and refetches the details.
            initHeader()
            initView()
            getData()
        }
    }

    /**
     * Returns the job id kept in appSession.tempJobId.
     */
    internal fun getJobId(): String {
        return appSession!!.tempJobId
    }

    /**
     * isSocketConnected registers whatever onRequestDetailChange holds at the time it is called,
     * so this must run first for a listener to be attached.
     */
    internal fun initEmitterListener() {

        // reload the package details on the main thread when the server pushes a change
        onRequestDetailChange = TrackPackageDetailsEmitterListener(this)
    }

}
