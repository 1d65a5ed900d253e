/*
 * Shows one postman's profile and lets the user pick that postman for the pending request.
 * onCreate works out the postman id from the arguments or from the session's temp request.
 * onViewCreated attaches the result observer, then getData sends a "postman-detail" fetch through
 * GetDataViewModel. Each result first dismisses the progress feedback, then either fills the
 * profile in setData or shows an error overlay or dialog. Tapping cvSendNow stores the loaded
 * postman in the temp request and opens Confirmation on top of this fragment.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.PostmanDTO
import com.it.postman.dto.RatingsDataDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.postman_details.*

class PostmanDetail : BaseFragment(), View.OnClickListener, GetDataView {

    // Created in onCreate; initGetData observes its successData and getData calls its fetchData,
    // so it must exist before either runs.
    override var getDataViewModel: GetDataViewModel? = null
    // Set to true only by the swipe listener; checkPreGetData then skips the progress dialog and
    // onPostGetData stops the swipe spinner instead.
    private var isSwipeRefresh: Boolean = false
    // Request parameters for the fetch, cleared and refilled with "token" and "postman_id" on
    // every getData call.
    override val values = HashMap<String, String>()
    // Holds the request being built; cvSendNow adds the chosen postman to it and saves it back to
    // the session.
    private var tempRequestDTO = TempRequestDTO()
    // Empty until resolved in onCreate; if it is still empty when getData runs, the trip's userId
    // is used.
    private var postmanId: String = ""
    // Replaced by the server result in setData; until then it is a default instance, which is what
    // cvSendNow would store if tapped before loading ends.
    private var postmanDTO = PostmanDTO()
    // Comma-joined travel types built in setData, e.g. "bus,van"; the travel-mode flags are found
    // by substring search on it.
    private var travelBy: String = ""

    // Any exception here is printed and swallowed, so later code may meet a null appSession,
    // utilities or view model.
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = this.arguments
            // ViewModelProviders.of(this) scopes the view model to this fragment.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            // Without a temp request in the session (opened from a chat), an empty one is kept.
            tempRequestDTO = appSession!!.tempRequest ?: tempRequestDTO
            // With no arguments at all, postmanId stays empty here and getData falls back to the
            // trip's userId.
            if (bundle != null) {
                if (bundle!!.containsKey("id")) {
                    postmanId = bundle!!.getString("id")!!
                } else {
                    // No "id" argument means the postman comes from the temp request's trip.
                    postmanId = tempRequestDTO.trip.userId
                }
            }
            // Keeps the input manager in the mgr field for later use.
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns null if inflation fails; the fragment then has no view, and Android does not call
    // onViewCreated.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return try {
            inflater.inflate(R.layout.postman_details, container, false)
        } catch (e: InflateException) {
            e.printStackTrace()
            null
        }

    }

    // initGetData must run before getData so the observer is attached before the first result is
    // posted.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        initGetData()
        initHeader()
        initView()
        getData()
    }

    /**
     * This method initialized the view.
     */
    private fun initView() {
        // This dialog is replaced by checkPreGetData before each fetch that is not a swipe
        // refresh.
        dialogProgress = DialogProgress(activity!!)
        tvRetry.setOnClickListener(this)
        cvSendNow.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        if (bundle != null) {
            if (bundle!!.containsKey("id")) {
                cvSendNow.visibility = View.VISIBLE
                tvPostmanName.visibility = View.VISIBLE
            } else {
                cvSendNow.visibility = View.GONE
                tvPostmanName.visibility = View.GONE
            }
        }
        cvSendNow.visibility = View.VISIBLE
        swipeRefreshLayout.isEnabled = true
        // This method handles the swipe refresh layout setup
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(
                context!!,
                R.color.base_color
            )
        )
        // Marks the refresh as a swipe so the fetch shows only the swipe spinner, not the dialog.
        swipeRefreshLayout.setOnRefreshListener {
            isSwipeRefresh = true
            getData()
        }
    }


    /**
     * This method initializes the header.
     */
    private fun initHeader() {
        // The host must be MainActivity, otherwise this cast throws.
        val activity = activity as MainActivity
        activity.setHeaderVisibility(View.GONE)
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Click handling for all buttons.
     *
     * @param view clicked view.
     */
    override fun onClick(view: View) {
        // Matches the clicked view by identity against the layout's synthetic view references.
        when (view) {
            tvRetry -> getData()

            ivBack -> activity!!.onBackPressed()

            cvSendNow -> {
                // The session copy is what Confirmation gets, so the postman must be attached
                // before saving.
                tempRequestDTO.postman = postmanDTO
                appSession!!.setTempRequest(tempRequestDTO)
                fragment = Confirmation()
                // Makes this fragment the target with request code 9090; its own onActivityResult
                // ignores the code and only restores the header.
                fragment!!.setTargetFragment(this, 9090)
                // Adds Confirmation over this fragment instead of replacing it, so Back returns
                // here.
                addFragmentWithoutRemove(
                    R.id.container,
                    fragment!!,
                    "Confirmation"
                )
            }
        }
    }

    /**
     * This method is used to set data to the views.
     *
     * @param result the result.
     */
    private fun setData(result: ResultDTO?) {
        // result and result.data must be non-null and data must be a PostmanDTO; otherwise the
        // casts and !! here throw inside the observer.
        var isBus = false
        var isCar = false
        var isTruck = false
        var isPlane = false
        var isVan = false
        var isMotorCycle = false
        var isAuto = false
        // Hides the loading and error overlay once real data arrives.
        llMessageMain.visibility = View.GONE
        postmanDTO = result!!.data as PostmanDTO
        tvPostmanName.text = Utilities.upperCaseFirst(postmanDTO.firstName)
        // Joins the types with commas: for ["bus", "van"], the first pass gives "bus" and the
        // second gives "bus,van".
        for (item in postmanDTO.travelType!!) {
            if (!travelBy.isEmpty()) {
                travelBy = "$travelBy," + item.travelType
            } else {
                travelBy += item.travelType
            }
        }
        // Substring checks, so with "bus,van" only isBus and isVan become true and only those two
        // chips are highlighted.
        isBus = travelBy.contains("bus")
        isCar = travelBy.contains("car")
        isTruck = travelBy.contains("truck")
        isPlane = travelBy.contains("aeroplane")
        isVan = travelBy.contains("van")
        isMotorCycle = travelBy.contains("motorcycle")
        isAuto = travelBy.contains("keke")
        setTravellingPref(isBus, isCar, isTruck, isPlane, isVan, isMotorCycle, isAuto)
        // A tick is shown only when the flag is exactly "yes"; any other value hides it.
        ivTickMobile.visibility =
            if (postmanDTO.socialProfile!!.mobileNumber == "yes") View.VISIBLE else View.GONE
        ivTickId.visibility =
            if (postmanDTO.socialProfile!!.iD == "yes") View.VISIBLE else View.GONE
        ivTickGoogle.visibility =
            if (postmanDTO.socialProfile!!.google == "yes") View.VISIBLE else View.GONE
        ivTickFB.visibility =
            if (postmanDTO.socialProfile!!.facebook == "yes") View.VISIBLE else View.GONE
        ivTickLinkedIn.visibility =
            if (postmanDTO.socialProfile!!.linkedIn == "yes") View.VISIBLE else View.GONE
        tvAbout.text = postmanDTO.about
        // The image URL is the session's userImage base joined with the postman's image name;
        // default_circle shows while loading and on failure.
        Glide.with(this)
            .load(appSession!!.urls!!.userImage + postmanDTO.image) /* Called when the Glide failed to load the image */
            .error(R.drawable.default_circle)
            .override(ivImage.measuredWidth, ivImage.measuredHeight)
            .placeholder(R.drawable.default_circle)
            .into(ivImage)

        tvCompanyName.text = Utilities.upperCaseFirst(postmanDTO.companyName)
        tvMemberId.text = postmanDTO.memberId
        tvTotalDeliveries.text = postmanDTO.completedDeliveries.toString()
        // Hidden when there is no company name, so an empty name leaves no blank row.
        tvCompanyName.visibility =
            if (postmanDTO.companyName.isNotEmpty())
                View.VISIBLE
            else
                View.GONE
        // ratingsData must be non-null; an empty list leaves llReviews as it was.
        if (postmanDTO.ratingsData!!.isNotEmpty()) {
            setReviewList(postmanDTO.ratingsData!!)
        }
        // Zero deliveries shows the "no deliveries" label; any other count shows the "completed
        // deliveries" label.
        tvTotalDeliveriesConst.text =
            if (postmanDTO.completedDeliveries == 0)
                getString(R.string.no_deliveries)
            else
                getString(R.string.completed_deliveries)
        // With no reviews, the rating shows "0.0" with its drawable removed and the review card
        // hidden; otherwise it shows the count plus label and the total rating.
        if (postmanDTO.reviewCount == 0) {
            tvRatingConst.text = getString(R.string.no_reviews)
            tvRating.text = "0.0"
            tvRating.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            cvReview.visibility = View.GONE
        } else {
            tvRatingConst.text = postmanDTO.reviewCount.toString() + " " + getString(R.string.reviews)
            tvRating.text = postmanDTO.totalRating.toString()
            cvReview.visibility = View.VISIBLE
        }
    }

    /**
     * Highlights the travel modes the postman uses.
     */
    private fun setTravellingPref(
        isBus: Boolean,
        isCar: Boolean,
        isTruck: Boolean,
        isPlane: Boolean,
        isVan: Boolean,
        isMotorCycle: Boolean,
        isAuto: Boolean
    ) {
        // Only modes flagged true are restyled; the others keep the look set in the layout.
        try {
            if (isBus) {
                changeTravellingState(rtvBus, R.drawable.ic_profile_bus, true)
            }
            if (isCar) {
                changeTravellingState(rtvCar, R.drawable.ic_profile_car, true)
            }
            if (isTruck) {
                changeTravellingState(rtvTruck, R.drawable.ic_profile_truck, true)
            }
            if (isPlane) {
                changeTravellingState(rtvAirplane, R.drawable.ic_profile_aeroplane, true)
            }
            if (isVan) {
                changeTravellingState(rtvVan, R.drawable.ic_profile_van_active, true)
            }
            if (isMotorCycle) {
                changeTravellingState(rtvMotorCycle, R.drawable.ic_profile_bike, true)
            }
            if (isAuto) {
                changeTravellingState(rtvAuto, R.drawable.ic_profile_auto, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Does nothing when status is false; when true, it applies the active look: primary
    // background, the dp0 stroke width and the active icon on the left.
    private fun changeTravellingState(
        roundingTextView: RoundTextView,
        iconActive: Int,
        status: Boolean
    ) {
        if (status) {
            try {
                // activity?.resources!! throws when the fragment is detached; the catch below
                // absorbs it.
                roundingTextView.delegate.setBackgroundColor(activity?.resources!!.getColor(R.color.colorPrimary))
                roundingTextView.delegate.setStrokeWidth(activity?.resources!!.getDimensionPixelOffset(R.dimen.dp0))
                roundingTextView.setCompoundDrawablesWithIntrinsicBounds(
                    activity?.resources!!.getDrawable(iconActive),
                    null,
                    null,
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Clears the container first, so repeated calls rebuild the list rather than append to it.
    private fun setReviewList(data: List<RatingsDataDTO>) {
        llReviews.removeAllViews()
        for (item in data.indices) {
            // Each row has its own try, so one bad entry, such as an unparsable date, skips only
            // that row.
            try {
                val model = data[item]
                // Inflated with the container as parent but attachToRoot false, so the layout
                // params apply and addView attaches it later.
                val v =
                    LayoutInflater.from(getActivity()!!).inflate(
                        R.layout.item_reviews_list_profile,
                        llReviews,
                        false
                    )
                val image = v.findViewById<ImageView>(R.id.ivImage)
                val tvName = v.findViewById<TextView>(R.id.tvName)
                val tvDate = v.findViewById<TextView>(R.id.tvDate)
                val tvReview = v.findViewById<TextView>(R.id.tvReview)
                val rbRating = v.findViewById<RatingBar>(R.id.rbRating)

                tvName.text = (Utilities.upperCaseFirst(model.firstName) + " "
                        + Utilities.upperCaseFirst(model.lastName))
                tvReview.text = model.review
                // Parses the review timestamp and shows how long ago it was; a null parse result
                // throws and drops this row.
                tvDate.text = DateUtilsApp.getDateDifference(
                    DateUtilsApp.parseDate(
                        model.dateTime
                    )!!.time
                )
                // A rating of 0.0 leaves the bar at its layout default.
                if (model.rating != 0.0) {
                    rbRating.rating = model.rating.toFloat()
                }
                Glide.with(getActivity()!!)
                    .load(appSession!!.urls!!.userImage + model.image) /* Called when the Glide failed to load the image */
                    .error(R.drawable.default_circle)
                    .placeholder(R.drawable.default_circle)
                    .override(image.width, image.height)
                    .centerCrop()
                    .into(image)
                // Added only after every field is filled, so a row that fails part way never
                // appears.
                llReviews.addView(v)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * This method is used to get the data.
     *
     * @param data Optional data.
     */
    override fun getData(vararg data: String) {
        // Any data arguments are passed through to fetchData unchanged.
        try {
            values.clear()
            // Puts a placeholder token in first, so the key exists even if reading the user's
            // token below fails.
            values["token"] = ""
            // Covers opening without an id argument: the trip's userId is used and the Send now
            // button is shown.
            if (postmanId.isEmpty()) {
                postmanId = tempRequestDTO.trip.userId
                cvSendNow.visibility = View.VISIBLE
            }
            values["postman_id"] = postmanId
            values["token"] = appSession!!.user!!.token
            checkPreGetData("postman-detail")
            getDataViewModel!!.fetchData(
                values,
                appSession!!, utilities!!, "postman-detail", *data
            )
        } catch (e: NullPointerException) {
            checkPreGetData("postman-detail")
            getDataViewModel!!.fetchData(
                values,
                appSession!!, utilities!!, "postman-detail", *data
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This method initializes the live data.
     */
    override fun initGetData() {
        // Each emission first ends the loading state for its request type, then either renders the
        // profile or picks the feedback by errorType.
        val observer = Observer<LiveDataResult> { value ->
            onPostGetData(value!!.requestType)
            if (value.isSuccess) {
                setData(value.result)
            } else {
                // -1 and SERVER_ERROR show the same retryable server error; 400 shows a "no
                // record" message without retry; any code not listed shows nothing beyond
                // dismissing the progress.
                when (value.errorType) {
                    -1 -> showError(
                        getString(R.string.whoops), getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                    BaseInterface.SERVER_ERROR -> showError(
                        getString(R.string.whoops), resources.getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                    400 -> showMessage(
                        getString(R.string.whoops),
                        resources.getString(R.string.no_record_found), R.drawable.no_record_found
                    )
                    BaseInterface.NETWORK_ERROR -> showError(
                        getString(R.string.no_internet_connection),
                        resources.getString(R.string.network_error),
                        R.drawable.no_internet_connection,
                        getString(R.string.try_again)
                    )
                    // Missing user info is shown as a dialog, not the inline overlay, so no retry
                    // button appears.
                    BaseInterface.USER_INFO_MISSING -> dialogOK(
                        activity!!, resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing)
                    )
                    // Starts BaseUrlTask, then tells the user about the server error; this
                    // fragment does not fetch again itself.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }

                }
            }
        }
        // Watches the view model's successData through BaseFragment's observeOnce, with this
        // fragment as the owner.
        observeOnce(getDataViewModel!!.successData, observer)
    }

    /**
     * This method is used to show loading.
     */
    override fun showProgress() {
        // Shows the overlay with only the loading indicator, hiding the image, texts and retry
        // button.
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    /**
     * Shows an error with a retry action.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        // Same as showMessage except that the retry button is shown with the given action text.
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
     * Shows a message without a retry action.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        // Leaves tvRetry hidden, so the user cannot retry from this state, as with the 400 case.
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
     * This method is executed before getting the data.
     *
     * @param requestType is the request type for which the data is to be fetched.
     */
    override fun checkPreGetData(requestType: String) {
        // For non-swipe fetches, a dialog still showing is dismissed and a new one is shown, so
        // only one is on screen at a time.
        if (!isSwipeRefresh) {
            if (dialogProgress != null && dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        }
    }

    /**
     * This method is executed after getting the data.
     *
     * @param requestType is the request type for which the data is to be fetched.
     */
    override fun onPostGetData(requestType: String) {
        // Stops the swipe spinner if the fetch came from a swipe; the dialog is dismissed in
        // either case.
        if (isSwipeRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    // Returns early when detached; otherwise it hides the main header and unlocks the drawer
    // again, e.g. after returning from Confirmation.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (this.activity == null) {
            return
        }
        initHeader()
    }

    // If this fragment was opened with a target and a non-zero request code, it reports RESULT_OK
    // with an empty Intent before super.onDestroy runs.
    override fun onDestroy() {
        try {
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
