/*
 * Shows one package delivery order to the courier and moves it through its status steps. The order
 * arrives as JSON in the fragment arguments, and its id is what getData sends to "package-details"
 * through GetDataViewModel. The observer from initGetData replaces orderDto and calls setData,
 * whose setDataViaStatus picks the visible timeline sections and action button. Clicks in onClick
 * call updateStatus or requestPayment through UpdateDataViewModel; a successful update sets
 * isUpdate and fetches again, and onDestroy passes isUpdate to the target fragment. After each
 * successful fetch a socket listener for a per-user event is set up, and both observers are
 * registered in onCreate, before the delayed first fetch in onViewCreated.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRatingBar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver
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
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dialog.DialogNoteConfirmation
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp.parseDate
import com.it.postman.util.Utilities
import com.it.postman.view.ImageFullViewPagerDialog

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * The fragment implements the get and update view interfaces itself, so the two ViewModels, both
 * request maps and the progress and message hooks all live here. appSession, utilities, bundle,
 * fragment, dialogProgress and mgr belong to the supertypes; this class assigns and reads them.
 */
class OrderDetails : BaseFragment(), BaseInterface, View.OnClickListener, UpdateDataView, GetDataView {
    /**
     * Starts false, so the first fetch scheduled by onViewCreated shows the blocking progress
     * dialog rather than relying on the swipe spinner.
     */
    private var isSwipeRefresh = false
    /**
     * Becomes true after any successful status or payment request. onDestroy sends it to the
     * target fragment as the "isUpdate" extra, which tells the caller whether this order changed
     * while it was open.
     */
    private var isUpdate = false
    /**
     * Rebuilt by setImageAdapter on every render. Its click callback reads the adapter's own list,
     * so the viewer gets exactly the images this adapter holds.
     */
    private var mAdapter: AddImageAdapter? = null
    /**
     * Socket handed out by the application object for the chat URL. isSocketConnected fills it
     * lazily, and the success observer assigns it again after every successful fetch.
     */
    private var mSocket: Socket? = null
    /**
     * A new listener object is made by initEmitterListener on each successful fetch.
     * isSocketConnected registers it on emitterConstant, and onDestroy removes it with off.
     */
    private var onRequestDetailChange: Emitter.Listener? = null
    /**
     * Created in onCreate with this fragment as the ViewModelProvider scope, so the same instance
     * serves every fetch for the fragment's lifetime.
     */
    override var getDataViewModel: GetDataViewModel? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Parameters for the package-details request. getData clears the map and fills token,
     * package_id and user_type before every fetch, so nothing from an earlier fetch is sent.
     */
    override val values: HashMap<String, String> = HashMap()
    /**
     * Parameters for status and payment requests. updateStatus overwrites its five keys without
     * clearing. requestPayment clears the map first and sends only token and package_id, so
     * neither request carries keys the other one left behind.
     */
    override val upValues: HashMap<String, String> = HashMap()
    /**
     * Holds a default OrderDTO until onCreate parses the json_data argument. Each successful fetch
     * then replaces it, and every render, click branch and request reads its id, status and
     * fields.
     */
    private var orderDto = OrderDTO()
    /**
     * Copy of the "type" argument; it stays empty when the argument is absent. The local named
     * type inside onCreate's json block is the Gson Type and does not touch this field.
     */
    private var type = ""
    /**
     * Socket event name. It holds only the prefix until the first successful fetch appends the
     * user's id; for example, id 42 gives "user_notify_42". isSocketConnected registers on
     * whatever value the field holds at that moment.
     */
    private var emitterConstant = "user_notify_"

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever thread
     * posts it. Because it is internal, other code in the module can reach it.
     */
    internal var mHandler = Handler(Looper.getMainLooper())

    /**
     * Reading this property has side effects. When no socket is held, it fetches one and registers
     * onRequestDetailChange on emitterConstant, skipping the registration when that event already
     * has listeners so repeated reads do not stack handlers. It returns the socket's connected()
     * state, or false while mSocket is still null.
     */
    private val isSocketConnected: Boolean
        get() {
            if (mSocket == null) {
                // activity!! and appSession!!.urls!! throw when the fragment is detached or the
                // session has no URLs, so the property may only be read while attached.
                mSocket = (activity!!.application as AppController).getSocket(appSession!!.urls!!.chatUrl)
                if (!mSocket!!.hasListeners(emitterConstant)) {
                    mSocket!!.on(emitterConstant, onRequestDetailChange)
                }
            }
            return if (mSocket != null) {
                mSocket!!.connected()
            } else false
        }

    /**
     * ViewModels, session helpers, the parsed order and both observers are all set up here. This
     * happens once per fragment instance, before onViewCreated schedules the first fetch that
     * depends on all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        // getData, updateStatus and requestPayment all pass appSession and utilities to the
        // ViewModels, so both must be set before the delayed first fetch runs.
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        bundle = arguments
        if (bundle != null) {
            // json_data carries the serialized order from the caller, and Gson reads it with the
            // Type from OrderDetailsTypeToken. A missing key or a null string leaves the default
            // OrderDTO in place, and its id is then what getData sends.
            if (bundle!!.containsKey("json_data")) {
                val jsonData = bundle!!.getString("json_data")
                if (jsonData != null) {
                    val type = OrderDetailsTypeToken().type
                    orderDto = Gson().fromJson<OrderDTO>(jsonData, type)
                    // Stores the order id in the session, where getJobId and any other reader of
                    // tempJobId can find the open order.
                    appSession!!.tempJobId = orderDto.id
                }
            }
            if (bundle!!.containsKey("type")) {
                // The !! throws when the key is present but maps to a null string.
                type = bundle!!.getString("type")!!
            }
        }
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Observers are registered in onCreate rather than in onViewCreated. Recreating the view
        // therefore does not attach a second observer to the same LiveData for this fragment.
        initGetData()
        initUpdateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.order_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the arguments into the inherited bundle again, because onClick overwrites bundle
        // with new Bundles built for child screens.
        bundle = arguments
        initHeader()
        initView()
        // The first fetch runs 250 ms later on this thread's looper, after initView has created
        // dialogProgress and the swipe listener, so checkPreGetData and onPostGetData find the
        // views they touch.
        Handler().postDelayed({
            getData()
        }, 250)
    }

    /**
     * Makes the shared activity header visible, locks the drawer closed so a swipe cannot open it,
     * and sets the order title. onActivityResult calls it again, which restores the header after a
     * screen added above this one returns.
     */
    private fun initHeader() {
        val main = activity as MainActivity
        main.setHeaderVisibility(View.VISIBLE)
        main.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        main.setHeaderTitle(getString(R.string.order_detail))
    }

    /**
     * Registers this fragment as click listener for every expandable section header, action card
     * and tracking link; onClick tells them apart by comparing the clicked view with findViewById
     * results. It also creates the first dialogProgress. When onActivityResult calls it again,
     * setOnClickListener replaces the earlier listeners rather than adding more.
     */
    fun initView() {
        dialogProgress = DialogProgress(activity!!)
        requireView().findViewById<LinearLayout>(R.id.llDDProfile).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDItemCategories).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDReview).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDDelivered).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDOnDeliver).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDPickup).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDPickedUp).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llDDAccepted).setOnClickListener(this)

        requireView().findViewById<CardView>(R.id.cvReject).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvAccept).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvDelivered).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvConfirmReview).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTrackPickup).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTrackOnDelivery).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPicked).setOnClickListener(this)

        // Pull to refresh is enabled explicitly and tinted with base_color.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor(context!!, R.color.base_color))
        // The flag makes checkPreGetData skip the blocking dialog and onPostGetData stop the swipe
        // spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            isSwipeRefresh = true
            getData()
        }
    }

    /**
     * The first eight branches only toggle a section. The rest drive the status flow: on cvAccept,
     * posted goes to accepted, accepted goes to to_pickup once paid (otherwise a payment request
     * is sent), and to_pickup goes to picked_up. On cvDelivered, picked_up goes to on_delivery and
     * on_delivery goes to delivered with a note. A status not listed in a branch makes the click
     * do nothing.
     */
    override fun onClick(view: View) {

        if (view == requireView().findViewById<LinearLayout>(R.id.llDDProfile)) {
            expandClick(requireView().findViewById(R.id.ivProfile), requireView().findViewById(R.id.elProfile))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDItemCategories)) {
            expandClick(requireView().findViewById(R.id.ivItemCategories), requireView().findViewById(R.id.elItemCategories))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDReview)) {
            expandClick(requireView().findViewById(R.id.ivDDReview), requireView().findViewById(R.id.elReview))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDDelivered)) {
            expandClick(requireView().findViewById(R.id.ivDelivered), requireView().findViewById(R.id.elDelivered))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDOnDeliver)) {
            expandClick(requireView().findViewById(R.id.ivOnDelivery), requireView().findViewById(R.id.elOnDelivery))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDPickedUp)) {
            expandClick(requireView().findViewById(R.id.ivPickedUp), requireView().findViewById(R.id.elPickedUp))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDPickup)) {
            expandClick(requireView().findViewById(R.id.ivPickUp), requireView().findViewById(R.id.elPickup))
        } else if (view == requireView().findViewById<LinearLayout>(R.id.llDDAccepted)) {
            expandClick(requireView().findViewById(R.id.ivAccepted), requireView().findViewById(R.id.elAccepted))
        } else if (view == requireView().findViewById<CardView>(R.id.cvAccept)) {
            // Accepting needs a bank account on file. With an empty bankId, a confirm dialog
            // offers the bank form instead of sending "accepted", and answering no does nothing.
            if (orderDto.status == "posted") {
                if (appSession!!.user!!.bankId.isEmpty()) {
                    val listener = object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            bundle = Bundle()
                            // The user's currency is compared, ignoring case, with the listed
                            // forms. A match opens the bank form in "nigeria" mode; any other
                            // currency opens it in "other" mode.
                            if (appSession!!.user!!.currency.equals("₦", ignoreCase = true)
                                    || appSession!!.user!!.currency.equals("NGN", ignoreCase = true)
                                    || appSession!!.user!!.currency.equals("\\u20A6", ignoreCase = true)) {
                                bundle!!.putString("type", "nigeria")
                            } else {
                                bundle!!.putString("type", "other")
                            }
                            fragment = AddBankInfo()
                            fragment!!.arguments = bundle
                            // Request code 9090 marks this fragment as the child's target.
                            // onActivityResult reloads the screen for any code it receives.
                            fragment!!.setTargetFragment(this@OrderDetails, 9090)
                            addFragmentWithoutRemove(R.id.container, fragment!!, "AddBankInfo")
                        }

                        override fun onNo() {

                        }

                    }
                    DialogConfirm(activity!!, resources.getString(R.string.add_bank_to_proceed), listener, "AddBank").show()
                } else {
                    updateStatus("accepted")
                }

            } else if (orderDto.status == "accepted") {
                // The value is lower-cased with Locale.ROOT before the comparison, so "DONE" or
                // "Done" counts as paid and advances to to_pickup. Any other value, including
                // empty, sends a payment request instead.
                if (orderDto.isPayment.lowercase(Locale.ROOT) == "done") {
                    updateStatus("to_pickup")
                } else {
                    requestPayment()
                }
            } else if (orderDto.status == "to_pickup") {
                updateStatus("picked_up")
            }
        } else if (view == requireView().findViewById<CardView>(R.id.cvDelivered)) {
            if (orderDto.status == "picked_up") {
                updateStatus("on_delivery")
            } else if (orderDto.status == "on_delivery") {
                // Delivery must go through the note dialog. The text the courier enters becomes
                // delivered_note in the update request.
                val listener = object : DialogNoteConfirmation.DialogNoteConfirmationListener {
                    override fun onClickOk(data: String) {
                        updateStatus("delivered", data)
                    }
                }
                DialogNoteConfirmation(activity!!, listener).show()
            }
        } else if (view == requireView().findViewById<CardView>(R.id.cvReject)) {
            // With no trip attached, the reject card (relabelled "Close" by setData) only leaves
            // the screen. With a trip, it sends status "rejected".
            if (orderDto.tripDetail.id.isEmpty()) {
                activity!!.onBackPressed()
            } else {
                updateStatus("rejected")
            }
        } else if (view == requireView().findViewById<TextView>(R.id.tvConfirmReview)) {
            // Opens the single review screen as the courier, passing the package id and the
            // order's customerId under "postman_id".
            bundle = Bundle()
            bundle!!.putString("user_type", "courier")
            bundle!!.putString("package_id", orderDto.id)
            bundle!!.putString("postman_id", orderDto.customerId)
            fragment = RateAndReviewSingle()
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this@OrderDetails, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "RateAndReviewSingle")
        } else if (view == requireView().findViewById<TextView>(R.id.tvTrackPickup)
                || view == requireView().findViewById<TextView>(R.id.tvTrackOnDelivery)
                || view == requireView().findViewById<TextView>(R.id.tvPicked)) {
            // Requests coarse location through the base class, then adds the tracking screen with
            // the whole order serialized to JSON and type "courier". The same branch serves all
            // three tracking links.
            checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), arrayOf(BaseInterface.LOCATION_PERMISSION))
            bundle = Bundle()
            bundle!!.putString("json_data", Gson().toJson(orderDto))
            bundle!!.putString("type", "courier")
            fragment = TrackLocation()
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this@OrderDetails, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "TrackLocation")
        }
    }

    /**
     * toggle runs first and isExpanded is read afterwards, so the arrow follows the state the
     * toggle moves to: a collapsed section becomes expanded and gets the up arrow. Any exception
     * is printed and leaves the arrow as it was.
     */
    private fun expandClick(imageView: ImageView, elView: ExpandableLayout) {
        try {
            elView.toggle()
            if (elView.isExpanded) {
                imageView.setImageResource(R.drawable.ic_order_up_arrow)
            } else {
                imageView.setImageResource(R.drawable.ic_order_down_arrow)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Renders the whole order from orderDto. All steps sit in one try block, so an exception in
     * any step, such as a date parseDate cannot handle, leaves every later field, the status
     * sections, trip data, images and milestone dates unset.
     */
    private fun setData() {
        try {
            // Switches from the message panel to the content. showError and showMessage do the
            // reverse, so whichever runs last decides what the user sees.
            requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCustomerName).text = Utilities.upperCaseFirst(orderDto.firstName)
            // With totalRating 0.0 the text becomes no_reviews and the compound drawables are
            // cleared. With 4.5 and reviewCount 12 it reads "4.5 (12) " followed by the reviews
            // string.
            if (orderDto.totalRating == 0.0) {
                requireView().findViewById<TextView>(R.id.tvReviewRating).text = getString(R.string.no_reviews)
                requireView().findViewById<TextView>(R.id.tvReviewRating).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            } else {
                requireView().findViewById<TextView>(R.id.tvReviewRating).text = orderDto.totalRating.toString() + " (" + orderDto.reviewCount + ") " + getString(R.string.reviews)
            }
            // Dimensions are joined as inch values; for example, length 10, width 5 and height 3
            // give L:10in", W:5in", H:3in".
            requireView().findViewById<TextView>(R.id.tvSize).text = "L:" + orderDto.sizeDimensions.length + "in\", W:" + orderDto.sizeDimensions.width +
                    "in\", H:" + orderDto.sizeDimensions.height + "in\""
            // The departure date is parsed and reformatted as "dd MMM yyyy" in the device locale,
            // then " at " and the separately stored time are appended.
            requireView().findViewById<TextView>(R.id.tvPackageDTime).text = (SimpleDateFormat("dd MMM yyyy",
                    Locale.getDefault()).format(parseDate(orderDto.departureDateTime)) + " at "
                    + orderDto.departureTime)
            requireView().findViewById<TextView>(R.id.tvPackageDAddress).text = (Utilities.upperCaseFirst(orderDto.departureLocation) + " "
                    + orderDto.departureCity + ", " + orderDto.departureState + ", " + orderDto.departureCountry)
            requireView().findViewById<TextView>(R.id.tvPackageATime).text = (SimpleDateFormat("dd MMM yyyy",
                    Locale.getDefault()).format(parseDate(orderDto.arrivalDateTime)) + " at "
                    + orderDto.arrivalTime)
            requireView().findViewById<TextView>(R.id.tvPackageAAddress).text = (Utilities.upperCaseFirst(orderDto.arrivalLocation) + " "
                    + orderDto.arrivalCity + ", " + orderDto.arrivalState + ", " + orderDto.arrivalCountry)
            requireView().findViewById<TextView>(R.id.tvItemName).text = Utilities.upperCaseFirst(orderDto.itemName)
            requireView().findViewById<TextView>(R.id.tvItemDescription).text = Utilities.upperCaseFirst(orderDto.itemDescription)
            // Currency and value are joined with no space; for example, "$" and "20" give "$20".
            requireView().findViewById<TextView>(R.id.tvItemValue).text = orderDto.itemCurrency + orderDto.itemValue
            requireView().findViewById<TextView>(R.id.tvSenderName).text = Utilities.upperCaseFirst(orderDto.senderName)
            requireView().findViewById<TextView>(R.id.tvSenderMobile).text = Utilities.upperCaseFirst(orderDto.senderPhone)
            // An empty weight shows "Unknown"; otherwise the value gets a " kg" suffix, so "2"
            // shows "2 kg".
            requireView().findViewById<TextView>(R.id.tvWeight).text = if (orderDto.weight.isEmpty()) "Unknown" else orderDto.weight + " kg"
            // With a street number "12", the text becomes "12, location, city, state, country"
            // before upperCaseFirst. Without one, the address starts at the location.
            requireView().findViewById<TextView>(R.id.tvSenderAddress).text = if (orderDto.senderStreetNumber.isNotEmpty())
                Utilities.upperCaseFirst(orderDto.senderStreetNumber + ", "
                        + orderDto.senderLocation + ", " + orderDto.senderCity + ", " + orderDto.senderState + ", " + orderDto.senderCountry)
            else Utilities.upperCaseFirst(orderDto.senderLocation + ", " + orderDto.senderCity + ", " + orderDto.senderState + ", " + orderDto.senderCountry)
            requireView().findViewById<TextView>(R.id.tvReceiverName).text = Utilities.upperCaseFirst(orderDto.receiverName)
            requireView().findViewById<TextView>(R.id.tvReceiverMobile).text = Utilities.upperCaseFirst(orderDto.receiverPhone)
            requireView().findViewById<TextView>(R.id.tvReceiverAddress).text = if (orderDto.receiverStreetNumber.isNotEmpty())
                Utilities.upperCaseFirst(orderDto.receiverStreetNumber + ", "
                        + orderDto.receiverLocation + ", " + orderDto.receiverCity + ", " + orderDto.receiverState + ", " + orderDto.receiverCountry)
            else Utilities.upperCaseFirst(orderDto.receiverLocation + ", " + orderDto.receiverCity + ", " + orderDto.receiverState + ", " + orderDto.receiverCountry)
            requireView().findViewById<TextView>(R.id.tvItemCategory).text = Utilities.upperCaseFirst(orderDto.packageType)
            requireView().findViewById<TextView>(R.id.tvBudget).text = orderDto.itemCurrency + orderDto.estimateSendingCost

            // The status sections are rendered before the trip card, images, avatar and milestone
            // dates.
            setDataViaStatus()
            // An order without a trip hides both trip blocks and renames the reject button
            // "Close", which matches the cvReject branch in onClick that only navigates back in
            // that case.
            if (orderDto.tripDetail.id.isNotEmpty()) {
                setTripData()
            } else {
                requireView().findViewById<LinearLayout>(R.id.llTripDetails).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvTripDetails).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvReject).text = "Close"
            }
            setImageAdapter()

            // The avatar URL is the session's userImage base plus the order's image name. Glide
            // sizes the request to the image view's current width and height and uses
            // default_circle both while loading and on failure.
            Glide.with(activity!!).load(appSession!!.urls!!.userImage + orderDto.image).override(requireView().findViewById<RoundedImageView>(R.id.ivImage).width, requireView().findViewById<RoundedImageView>(R.id.ivImage).height).placeholder(R.drawable.default_circle).error(R.drawable.default_circle).into(requireView().findViewById<RoundedImageView>(R.id.ivImage))

            // Each milestone date is written only when the server sent one; an empty value leaves
            // the view's existing text untouched, including text from an earlier render.
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            if (!TextUtils.isEmpty(orderDto.acceptDate)) {
                requireView().findViewById<TextView>(R.id.tvDateAccepted).text = simpleDateFormat.format(parseDate(orderDto.acceptDate))
            }
            if (!TextUtils.isEmpty(orderDto.toPickupDate)) {
                requireView().findViewById<TextView>(R.id.tvDatePickUp).text = simpleDateFormat.format(parseDate(orderDto.toPickupDate))
            }
            if (!TextUtils.isEmpty(orderDto.pickedUpDate)) {
                requireView().findViewById<TextView>(R.id.tvDatePickedUp).text = simpleDateFormat.format(parseDate(orderDto.pickedUpDate))
            }
            if (!TextUtils.isEmpty(orderDto.onDeliveryDate)) {
                requireView().findViewById<TextView>(R.id.tvDateOnDelivery).text = simpleDateFormat.format(parseDate(orderDto.onDeliveryDate))
            }
            if (!TextUtils.isEmpty(orderDto.deliveredDate)) {
                requireView().findViewById<TextView>(R.id.tvDateDelivered).text = simpleDateFormat.format(parseDate(orderDto.deliveredDate))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the trip card from orderDto.tripDetail. Trip statuses not listed in the when keep
     * their raw text, and their color stays 0.
     */
    private fun setTripData() {
        try {
            var statusName = orderDto.tripDetail.status
            val statusColor: Int
            when (orderDto.tripDetail.status) {
                "completed" -> {
                    statusName = "Completed"
                    statusColor = activity!!.resources.getColor(R.color.colorPrimary)
                }
                "on_trip" -> {
                    statusName = "On Trip"
                    statusColor = activity!!.resources.getColor(R.color.status_blue)
                }
                "posted" -> {
                    statusName = "Upcoming"
                    statusColor = activity!!.resources.getColor(R.color.colorPrimary)
                }
                "canceled" -> {
                    statusName = "Canceled"
                    statusColor = activity!!.resources.getColor(R.color.status_red)
                }
                else -> statusColor = 0
            }
            requireView().findViewById<TextView>(R.id.tvTripStatus).text = statusName
            requireView().findViewById<TextView>(R.id.tvTripStatus).setTextColor(statusColor)
            requireView().findViewById<TextView>(R.id.tvDepartureTime).text = (SimpleDateFormat("dd MMM yyyy",
                    Locale.getDefault()).format(parseDate(orderDto.tripDetail.departureDateTime)) + " at "
                    + orderDto.tripDetail.departureTime)
            // With a street number, all parts are joined by ", ". Without one, location and city
            // are joined by a space, giving "location city, state, country".
            requireView().findViewById<TextView>(R.id.tvDepartureAddress).text = (if (orderDto.tripDetail.departureStreetNo.isNotEmpty())
                Utilities.upperCaseFirst(orderDto.tripDetail.departureStreetNo + ", "
                        + orderDto.tripDetail.departureLocation + ", " + orderDto.tripDetail.departureCity + ", "
                        + orderDto.tripDetail.departureState + ", " + orderDto.tripDetail.departureCountry)
            else Utilities.upperCaseFirst(orderDto.tripDetail.departureLocation + " "
                    + orderDto.tripDetail.departureCity + ", " + orderDto.tripDetail.departureState + ", " + orderDto.tripDetail.departureCountry))
            requireView().findViewById<TextView>(R.id.tvArrivalTime).text = (SimpleDateFormat("dd MMM yyyy",
                    Locale.getDefault()).format(parseDate(orderDto.tripDetail.arrivalDateTime)) + " at "
                    + orderDto.tripDetail.arrivalTime)
            requireView().findViewById<TextView>(R.id.tvArrivalAddress).text = (if (orderDto.tripDetail.arrivalStreetNo.isNotEmpty())
                Utilities.upperCaseFirst(orderDto.tripDetail.arrivalStreetNo + ", "
                        + orderDto.tripDetail.arrivalLocation + ", " + orderDto.tripDetail.arrivalCity + ", "
                        + orderDto.tripDetail.arrivalState + ", " + orderDto.tripDetail.arrivalCountry)
            else Utilities.upperCaseFirst(orderDto.tripDetail.arrivalLocation + " "
                    + orderDto.tripDetail.arrivalCity + ", " + orderDto.tripDetail.arrivalState + ", " + orderDto.tripDetail.arrivalCountry))
            requireView().findViewById<TextView>(R.id.tvVehicleType).text = Utilities.upperCaseFirst(orderDto.tripDetail.vehicleType)
            // These rows are made visible before the vehicle switch, so only the aeroplane branch
            // hides them again on each render.
            requireView().findViewById<LinearLayout>(R.id.llVehicleIdentification).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.vVehicleIdentification).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.vLicensePlateNo).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llLicensePlateNo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvVehicleIdentification).text = (orderDto.tripDetail.vehicleIdentification)
            requireView().findViewById<TextView>(R.id.tvLicensePlateNo).text = (orderDto.tripDetail.licensePlateNumber)
            // Each listed vehicle type gets its own icon. A type not listed leaves the icon as it
            // was and keeps the plate and identification rows.
            when (orderDto.tripDetail.vehicleType) {
                "car" -> requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_car_inactive)
                "van" -> requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_van)
                "bus" -> requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_bus_inactive)
                "keke" -> requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_auto_inactive)
                "truck" -> requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_truck_inactive)
                "motorcycle" -> requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_bike_inactive)
                "aeroplane" -> {
                    // A flight has no plate or vehicle identification, so those rows give way to
                    // airline, flight number and both terminal lines.
                    requireView().findViewById<View>(R.id.vLicensePlateNo).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llLicensePlateNo).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llVehicleIdentification).visibility = View.GONE
                    requireView().findViewById<View>(R.id.vVehicleIdentification).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llAirlineName).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.vAirlineName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvAirlineName).text = (orderDto.tripDetail.airlineName)
                    requireView().findViewById<LinearLayout>(R.id.llFlightName).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.vFlightName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvFlightName).text = (orderDto.tripDetail.flightNumber)
                    requireView().findViewById<TextView>(R.id.tvTripATerminal).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTripDTerminal).visibility = View.VISIBLE
                    // Terminal lines read "airport, terminal", passed through upperCaseFirst.
                    requireView().findViewById<TextView>(R.id.tvTripATerminal).text = (Utilities.upperCaseFirst(orderDto.tripDetail.arrivalAirport + ", " + orderDto.tripDetail.arrivalTerminal))
                    requireView().findViewById<TextView>(R.id.tvTripDTerminal).text = (Utilities.upperCaseFirst(orderDto.tripDetail.departureAirport + ", " + orderDto.tripDetail.departureTerminal))
                    requireView().findViewById<ImageView>(R.id.ivVehicleImage).setImageResource(R.drawable.ic_profile_aeroplane_inactive)
                }
            }
            // The transport company row and its divider appear only when a company name is
            // present.
            if (orderDto.tripDetail.transportCompany.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvTransportCompany).text = (Utilities.upperCaseFirst(orderDto.tripDetail.transportCompany))
                requireView().findViewById<View>(R.id.viewTransportCompany).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llTransportCompany).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.viewTransportCompany).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llTransportCompany).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Lays the package thumbnails out as wrapping chips aligned to the top. Nested scrolling is
     * switched off so the outer NestedScrollView scrolls them together with the page.
     */
    private fun setImageAdapter() {
        val layoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(true)
                .setGravityResolver(OrderDetailsChipGravityResolver)
                .build()
        requireView().findViewById<RecyclerView>(R.id.rvImages).layoutManager = layoutManager
        mAdapter = AddImageAdapter(activity!!, orderDto.packageImage)
        // A tap collects the image names from the adapter's list, which must hold UtilityDTO items
        // or the cast throws. The full-screen pager then opens at the tapped position, using the
        // session's packageImage URL as base and default_square as placeholder.
        mAdapter!!.setOnClickCallback { _, position ->
            val stringList = ArrayList<String>()
            for (item in mAdapter!!.list) {
                stringList.add((item as UtilityDTO).image)
            }
            ImageFullViewPagerDialog(activity, stringList, position, R.drawable.default_square, appSession!!.urls!!.packageImage).show()
        }
        requireView().findViewById<RecyclerView>(R.id.rvImages).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.rvImages).isNestedScrollingEnabled = false
    }

    /**
     * Shows the timeline sections cumulatively for the current status. Each later status keeps the
     * earlier sections and adds the next one; for example, on_delivery shows the accepted, pickup,
     * picked up and on delivery sections plus the delivered card.
     */
    private fun setDataViaStatus() {
        try {
            var statusName = orderDto.status
            var statusColor = 0
            // Every section is reset first, so only what the current status turns on stays
            // visible. Without the reset, the bottom button bar shown for "posted" would stay on
            // screen after a refresh to "picked_up".
            hideMainLayout()
            when (orderDto.status) {
                "posted" -> {
                    statusName = "Upcoming"
                    statusColor = activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<LinearLayout>(R.id.llBottomButtonPosted).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvAccept).text = getString(R.string.accept)
                }
                "accepted" -> {
                    statusName = "Accepted"
                    statusColor = activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llBottomButtonPosted).visibility = View.VISIBLE
                    // The label follows the same paid check as the accepted branch in onClick, so
                    // the button text matches the request a tap sends.
                    requireView().findViewById<TextView>(R.id.tvAccept).text = if (orderDto.isPayment.lowercase(Locale.ROOT) == "done") getString(R.string.to_pickup) else getString(R.string.request_pay)
                }
                "to_pickup" -> {
                    statusName = "Arrange Pickup"
                    statusColor = activity!!.resources.getColor(R.color.status_yellow)
                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llBottomButtonPosted).visibility = View.VISIBLE
                    // In to_pickup the accept card's label becomes picked_up, and the three
                    // tracking links appear.
                    requireView().findViewById<TextView>(R.id.tvAccept).text = getString(R.string.picked_up)

                    requireView().findViewById<TextView>(R.id.tvTrackOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackPicked).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackPickup).visibility = View.VISIBLE
                }
                "picked_up" -> {
                    statusName = "Picked Up"
                    statusColor = activity!!.resources.getColor(R.color.status_blue)

                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickedUp).visibility = View.VISIBLE
                    // From picked_up on, the action moves to cvDelivered and the bottom button bar
                    // stays hidden. Its label names the next step, on_delivery here and delivered
                    // in the next branch.
                    requireView().findViewById<TextView>(R.id.rtvDelivered).text = getString(R.string.on_delivery)

                    requireView().findViewById<CardView>(R.id.cvDelivered).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackPicked).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackPickup).visibility = View.VISIBLE
                }
                "on_delivery" -> {
                    statusName = "On Delivery"
                    statusColor = activity!!.resources.getColor(R.color.status_blue)

                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickedUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.rtvDelivered).text = getString(R.string.delivered)

                    requireView().findViewById<CardView>(R.id.cvDelivered).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackPicked).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTrackPickup).visibility = View.VISIBLE
                }
                "waiting_for_review" -> {
                    statusName = "Waiting For Review"
                    statusColor = activity!!.resources.getColor(R.color.status_yellow)

                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickedUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainDelivered).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainReview).visibility = View.VISIBLE
                    // A review id of 0 means no review exists. Without the courier's own review,
                    // tvConfirmReview is offered so one can be written; the customer's review
                    // block appears only when its id is non-zero.
                    if (orderDto.postmanReview.id != 0) {
                        requireView().findViewById<LinearLayout>(R.id.llPostmanReview).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvConfirmReview).visibility = View.VISIBLE
                    }
                    if (orderDto.customerReview.id != 0) {
                        requireView().findViewById<LinearLayout>(R.id.llCustomerReview).visibility = View.VISIBLE
                    }
                }
                "completed" -> {
                    statusName = "Completed"
                    statusColor = activity!!.resources.getColor(R.color.status_yellow)

                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickedUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainDelivered).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainReview).visibility = View.VISIBLE
                    if (orderDto.postmanReview.id != 0) {
                        requireView().findViewById<LinearLayout>(R.id.llPostmanReview).visibility = View.VISIBLE
                    }
                    if (orderDto.customerReview.id != 0) {
                        requireView().findViewById<LinearLayout>(R.id.llCustomerReview).visibility = View.VISIBLE
                    }
                }
                "canceled" -> {
                    // Canceled shows no section. The accept label is set even though
                    // hideMainLayout has hidden the bar that holds it.
                    statusName = "Canceled"
                    statusColor = activity!!.resources.getColor(R.color.status_red)
                    requireView().findViewById<TextView>(R.id.tvAccept).text = getString(R.string.accept)
                }
                "delivered" -> {
                    // Delivered shows the five step sections but no review section and no action
                    // button.
                    statusName = "Delivered"
                    statusColor = activity!!.resources.getColor(R.color.status_yellow)
                    requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainPickedUp).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainOnDelivery).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llMainDelivered).visibility = View.VISIBLE
                }
                "rejected" -> {
                    statusName = "Rejected"
                    statusColor = activity!!.resources.getColor(R.color.status_red)
                }
            }
            // A status not listed keeps its raw server text and color 0.
            requireView().findViewById<TextView>(R.id.tvPackageStatus).text = statusName
            requireView().findViewById<TextView>(R.id.tvPackageStatus).setTextColor(statusColor)

            // Headings and descriptions for every step are written on each render, including steps
            // hidden for the current status, so they are already filled when a later status shows
            // them.
            requireView().findViewById<TextView>(R.id.tvAcceptedHeading).text = orderDto.acceptTitle
            requireView().findViewById<TextView>(R.id.tvAccepted).text = orderDto.acceptDescription
            requireView().findViewById<TextView>(R.id.tvPickUpHeading).text = orderDto.toPickupTitle
            requireView().findViewById<TextView>(R.id.tvPickUp).text = orderDto.toPickupDescription
            requireView().findViewById<TextView>(R.id.tvPickedUpHeading).text = orderDto.pickedUpTitle
            // tvPicked holds the picked-up description and is also one of the tracking links wired
            // in initView.
            requireView().findViewById<TextView>(R.id.tvPicked).text = orderDto.pickedUpDescription
            requireView().findViewById<TextView>(R.id.tvOnDeliveryHeading).text = orderDto.onDeliveryTitle
            requireView().findViewById<TextView>(R.id.tvOnDelivery).text = orderDto.onDeliveryDescription
            requireView().findViewById<TextView>(R.id.tvDeliveredHeading).text = orderDto.deliveredTitle
            requireView().findViewById<TextView>(R.id.tvDelivered).text = orderDto.deliveredDescription

            // Both rating bars and review texts are always written. Review dates are written only
            // when non-empty, so an absent date keeps the view's earlier text.
            requireView().findViewById<AppCompatRatingBar>(R.id.ratings).rating = orderDto.customerReview.rating.toFloat()
            requireView().findViewById<TextView>(R.id.tvClientReview).text = orderDto.customerReview.review
            requireView().findViewById<AppCompatRatingBar>(R.id.ratingsPostman).rating = orderDto.postmanReview.rating.toFloat()
            requireView().findViewById<TextView>(R.id.tvPostmanReview).text = orderDto.postmanReview.review
            if (orderDto.customerReview.dateTime.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvCustomerReviewDate).text = SimpleDateFormat("dd/MM/yyyy",
                        Locale.getDefault()).format(parseDate(orderDto.customerReview.dateTime))
            }
            if (orderDto.postmanReview.dateTime.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvPostmanReviewDate).text = SimpleDateFormat("dd/MM/yyyy",
                        Locale.getDefault()).format(parseDate(orderDto.postmanReview.dateTime))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores the baseline for setDataViaStatus: hides all timeline sections, the bottom button
     * bar, the delivered card, the tracking links, the confirm-review button and both review
     * blocks. The trip card and the status label are left alone.
     */
    private fun hideMainLayout() {
        try {
            requireView().findViewById<LinearLayout>(R.id.llMainReview).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMainDelivered).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMainOnDelivery).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMainPickedUp).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMainPickUp).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMainAccepted).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llBottomButtonPosted).visibility = View.GONE

            requireView().findViewById<CardView>(R.id.cvDelivered).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTrackOnDelivery).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTrackPicked).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTrackPickup).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvConfirmReview).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCustomerReview).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llPostmanReview).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a status change for this order as courier. Only the delivery path passes a note, so
     * every other status sends an empty delivered_note. The result arrives through the observer
     * from initUpdateData, not here.
     */
    private fun updateStatus(newStatus: String, note: String = "") {
        try {
            upValues.put("token", appSession!!.user!!.token)
            upValues.put("package_id", orderDto.id)
            upValues.put("delivered_note", note)
            upValues.put("status", newStatus)
            upValues.put("user_type", "courier")

            val url = "update-package-status"
            // The dialog is shown before the request starts so it covers the whole wait, until
            // onPostUpdateData dismisses it.
            checkPreUpdateData(url)
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun requestPayment() {
        try {
            // Clearing drops the status, note and user_type an earlier updateStatus left in the
            // shared map, so the payment request carries only token and package_id.
            upValues.clear()
            upValues.put("token", appSession!!.user!!.token)
            upValues.put("package_id", orderDto.id)
            val url = "send-payment-request"
            checkPreUpdateData(url)
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, url)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Registers one observer for both status and payment requests. A success shows the server
     * message and refetches; a failure maps errorType to a dialog.
     */
    override fun initUpdateData() {
        try {
            val observer = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    (activity as MainActivity).showSnackBar(result.message)
                    // The flag is set and the details are fetched again, so the screen shows the
                    // status the server now reports rather than one assumed locally.
                    isUpdate = true
                    getData()
                } else {
                    // -1 and 400 show the server's own message. Error codes not listed here show
                    // nothing, apart from the dialog dismissal below.
                    when (result.errorType) {
                        -1 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        }
                        400 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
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
                            // BaseUrlTask is started before the server-error dialog is shown.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                    }
                }
                // Runs for success and for every failure, after the branch above has finished.
                onPostUpdateData(result.requestType)
            }
            // Observing with this fragment as lifecycle owner delivers results only while the
            // fragment is at least started and detaches the observer when it is destroyed.
            updateDataViewModel!!.successData.observe(this, observer)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Always shows the blocking dialog, whatever isSwipeRefresh holds. An existing dialog is
     * dismissed before the new one is made, so two are never stacked.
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

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Builds the details request from orderDto.id and forwards any extra strings to fetchData. The
     * result arrives through the observer from initGetData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values.put("token", appSession!!.user!!.token)
        values.put("package_id", orderDto.id)
        values.put("user_type", "courier")
        val url = "package-details"
        checkPreGetData(url)
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, url, *data)
    }

    /**
     * This function will initialize the LiveData
     */
    override fun initGetData() {
        // onPostGetData runs first, so the dialog or swipe spinner stops for success and failure
        // alike before the screen changes.
        val observer = Observer<LiveDataResult?> { result ->
            onPostGetData(result!!.requestType)
            if (result.isSuccess) {
                // The payload must be an OrderDTO, or the cast throws. It replaces the whole order
                // that every later render and click reads.
                orderDto = result.result.data as OrderDTO
                // The order matters: the listener must exist and emitterConstant must carry the
                // user id before the property read below registers it. Otherwise registration
                // would use a null listener or the bare prefix.
                initEmitterListener()
                emitterConstant = "user_notify_" + appSession!!.user!!.id
                appSession!!.tempJobId = orderDto.id
                // Read for its side effect, which registers the listener when no socket is held
                // yet.
                isSocketConnected
                mSocket = (activity!!.application as AppController).getSocket(appSession!!.urls!!.chatUrl)
                setData()
            } else {
                when (result.errorType) {
                    -1 -> {
                        // Server-side failures and network failures show the error panel with its
                        // retry label; 400 is shown as "no record found" without retry.
                        showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    400 -> {
                        showMessage(getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found)
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        }
        getDataViewModel!!.successData.observe(this, observer)
    }

    /**
     * Turns the message panel into a loading state: the spinner shows, while the image, texts and
     * retry button are hidden.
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
     * Fills and shows the message panel with image, title, message and a retry button labelled
     * with action, and hides the spinner.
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

    /**
     * Same panel as showError, but the retry button stays hidden, so the state offers no retry.
     */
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
     * While isSwipeRefresh is false, it dismisses any open dialog before making and showing a new
     * one, so at most one blocking dialog is on screen. Any exception is printed and the fetch
     * still starts.
     */
    override fun checkPreGetData(requestType: String) {
        try {
            if (!isSwipeRefresh) {
                if (dialogProgress != null) {
                    if (dialogProgress!!.isShowing) {
                        dialogProgress!!.dismiss()
                    }
                }
                dialogProgress = DialogProgress(activity!!)
                dialogProgress!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The swipe spinner is turned off only when the fetch came from a swipe. The dialog is
     * dismissed in every case when it is showing.
     */
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Removes the socket listener using the same event name and listener object that were
     * registered. A target fragment with a non-zero request code then always receives RESULT_OK
     * with the isUpdate extra, true or false.
     */
    override fun onDestroy() {
        try {
            super.onDestroy()
            if (mSocket != null && onRequestDetailChange != null) {
                mSocket!!.off(emitterConstant, onRequestDetailChange)
            }
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra("isUpdate", isUpdate))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Ignores requestCode, resultCode and data. Any result restores the header, rewires the views
     * and fetches the order again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
        getData()
    }

    /**
     * Returns the session's tempJobId, which onCreate and each successful fetch set to this
     * order's id; it reflects whatever was written there last.
     */
    fun getJobId() = appSession!!.tempJobId

    /**
     * Each call replaces onRequestDetailChange with a new object bound to this fragment.
     */
    private fun initEmitterListener() {
        // Reloads the package details on the main thread when the server notifies a change
        onRequestDetailChange = OrderDetailsEmitterListener(this)
    }

}
