/*
 * Shows the signed-in user's profile, read from the session user in AppSession, and lets the user
 * open editing screens or send two kinds of server requests. onViewCreated runs initHeader and
 * initView, which register click listeners and then call setData to fill the views. setData and
 * switchProfile decide which courier or customer sections and stats are visible. onClick either
 * adds child fragments that target this one, or sends UpdateDataViewModel requests that pass
 * through checkPreUpdateData, fetchData and the observer from initUpdateData, which ends with
 * onPostUpdateData. When onActivityResult reaches this fragment, the header and all views are
 * rebuilt from the session.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.BankInfoDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

/**
 * Acts as the click listener for every registered view and as the UpdateDataView whose requests
 * and progress dialog are driven by the overridden members below.
 */
class Profile : BaseFragment(), View.OnClickListener, UpdateDataView {
    /**
     * Assigned in onCreate through ViewModelProviders with this fragment as owner; onClick and
     * initUpdateData dereference it with !!, so they rely on onCreate having reached that step.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters shared by both request types; each request branch in onClick clears it
     * before adding the token and any extra keys, so values from an earlier request are never
     * resent.
     */
    override val upValues: HashMap<String, String> = HashMap()
    /**
     * Travel-mode flags, like the van, motorcycle and auto flags below, are recomputed in setData
     * from the user's travelBy list and read by setTravellingPref.
     */
    private var isBus = false
    private var isCar = false
    private var isTruck = false
    private var isPlane = false
    /**
     * Comma-joined travel types built in setData; for example, types car then bus give "car,bus",
     * and each flag is a substring check against it.
     */
    private var travelBy = ""
    /**
     * Set from the user's facebookId and linkedInId in setData only when those are non-empty;
     * otherwise they keep their previous value.
     */
    private var facebookLink = ""
    private var linkedInLink = ""
    private var isVan = false
    private var isMotorCycle = false
    private var isAuto = false
    /**
     * Every step sits in one try, so if an earlier step throws, the later ones are skipped and
     * only a stack trace is printed. The observer is registered here, before any view exists;
     * results only arrive after onClick starts a request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Keeps this fragment's own arguments in the shared bundle field, which onClick later
            // replaces with fresh bundles for child screens.
            bundle = arguments
            updateDataViewModel =
                ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            // Must follow the view model assignment above, because initUpdateData observes its
            // successData.
            initUpdateData()
            // The session and utilities singletons are needed by setData, onClick and the request
            // calls; getting them needs an attached activity, which activity!! asserts.
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            // The input method manager is kept so that initView can hide the soft keyboard when
            // the profile appears.
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates the profile layout without attaching it; the container passed in does the
     * attaching.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile, container, false)
    }

    /**
     * Header and view setup run here because both look up views through requireView, which needs
     * the created view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns early when detached. Otherwise it casts the host to MainActivity, so this fragment
     * must be hosted there; it unlocks the drawer and hides the shared header.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * Called from both onViewCreated and onActivityResult, so it runs more than once. It
     * re-registers the listeners that onClick removes before opening a child screen, then
     * refreshes every view from the session.
     */
    private fun initView() {
        try {
            // Hides the keyboard using the fragment view's window token; view!! requires the view
            // to exist at this point.
            mgr!!.hideSoftInputFromWindow(view!!.windowToken, 0)
            // Creates a fresh progress dialog for this activity; checkPreUpdateData replaces it
            // again before each request.
            this.dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvAddBankInfo).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivProfileEdit).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivAboutEdit).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvChangePassword).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvChangeProfile).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvReviews).setOnClickListener(this)
            // A tap anywhere on the notification row reaches onClick, which toggles the switch
            // itself.
            requireView().findViewById<LinearLayout>(R.id.llNotification).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivTravelingEdit).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvBecomeDeliveryBoy)
                .setOnClickListener(this)

            // setData comes last, so every listener is registered even if filling the views
            // throws.
            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads appSession.getUser on each access rather than caching it. Courier users get the
     * courier-only sections, travel icons, verification badge and social badges; every other user
     * type gets the customer layout, with switchProfile forced to customer. The notification
     * switch and the profile image are set in both cases.
     */
    private fun setData() {
        try {
            requireView().findViewById<TextView>(R.id.tvCustomerName).text =
                Utilities.upperCaseFirst(appSession!!.getUser()!!.firstName)
            requireView().findViewById<TextView>(R.id.tvMemberId).text =
                appSession!!.getUser()!!.memberId
            // For example, country code 234 and mobile 8012345678 give "+234 8012345678".
            requireView().findViewById<TextView>(R.id.tvPhoneNo).text =
                "+" + appSession!!.getUser()!!.countryCode + " " + appSession!!.getUser()!!.mobile
            requireView().findViewById<TextView>(R.id.tvEmailId).text =
                appSession!!.getUser()!!.email
            // A non-empty socialKey hides the change-password row and its divider; an empty one
            // leaves their visibility as it was.
            if (appSession!!.getUser()!!.socialKey.length > 0) {
                requireView().findViewById<View>(R.id.vChangePassword).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvChangePassword).visibility = View.GONE
            }

            // userType is compared exactly, so any other value, including a different letter case,
            // takes the customer branch.
            if (appSession!!.getUser()!!.userType == "courier") {
                requireView().findViewById<CardView>(R.id.cvAbout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvabout).text =
                    appSession!!.getUser()!!.about
                requireView().findViewById<CardView>(R.id.cvTravelingPref).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.vId).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llVerifyId).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llFacebook).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llLinkedIn).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvChangeProfile).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.vChangeProfile).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.vAddBankInfo).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAddBankInfo).visibility = View.VISIBLE


                // For couriers the become-courier card and its message are hidden; the customer
                // branch shows them instead.
                requireView().findViewById<CardView>(R.id.cvBecomeDeliveryBoy).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tvMatter).visibility = View.GONE
                // The company name is shown with its first letter upper-cased only when it is
                // non-empty.
                if (appSession!!.getUser()!!.companyName.length > 0) {
                    requireView().findViewById<TextView>(R.id.tvCompanyName).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCompanyName).text =
                        Utilities.upperCaseFirst(appSession!!.getUser()!!.companyName)
                } else {
                    requireView().findViewById<TextView>(R.id.tvCompanyName).visibility =
                        View.GONE
                }

                // Reset before building, because setData runs again through onActivityResult and
                // the field would otherwise keep earlier types.
                travelBy = ""
                // The first item is appended alone and each later one after a comma, so there is
                // no leading comma. An empty list leaves "" and every flag false.
                for (item in appSession!!.getUser()!!.travelBy) {
                    if (travelBy.length == 0) {
                        travelBy += item.travelType
                    } else {
                        travelBy = travelBy + "," + item.travelType
                    }
                }
                // Substring tests on the joined string; for example, "car,bus" sets isCar and
                // isBus and leaves the other five false.
                isBus = travelBy.contains("bus")
                isCar = travelBy.contains("car")
                isTruck = travelBy.contains("truck")
                isPlane = travelBy.contains("aeroplane")
                isVan = travelBy.contains("van")

                isMotorCycle = travelBy.contains("motorcycle")
                isAuto = travelBy.contains("keke")

                // Applies the seven flags to the travel icons before the stats are chosen.
                setTravellingPref()

                // Uses the session's selected profile by default. A courier whose last choice was
                // the customer view therefore sees customer stats, and switchProfile hides the
                // courier sections shown just above.
                switchProfile()
                // The badge shows verified only when the status is exactly yes and a verify id is
                // present. Otherwise the badge turns red, reads verify and becomes clickable to
                // open the ID photo screen.
                if (appSession!!.getUser()!!.verifyIdStatus == "yes" && appSession!!.getUser()!!.verifyId.length > 0) {
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify).text =
                        getString(R.string.verified)
                    // Verified style: primary background with the tick drawable at the start side.
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify).delegate.backgroundColor =
                        activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity!!.resources.getDrawable(R.drawable.only_tick),
                            null,
                            null,
                            null
                        )
                } else {
                    // The listener is added only in this branch, so this code leaves a verified
                    // badge without a click listener.
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify)
                        .setOnClickListener(this)
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify).delegate.backgroundColor =
                        activity!!.resources.getColor(R.color.red)
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                    requireView().findViewById<RoundTextView>(R.id.rtvVerify).text =
                        getString(R.string.verify)
                }
                // A non-empty facebookId shows the connected style with a tick and stores the id
                // in facebookLink; an empty one shows the red connect style. The LinkedIn block
                // below follows the same pattern.
                if (appSession!!.getUser()!!.facebookId.length > 0) {
                    facebookLink = appSession!!.getUser()!!.facebookId
                    requireView().findViewById<RoundTextView>(R.id.rtvFacebook).text =
                        getString(R.string.connected)
                    requireView().findViewById<RoundTextView>(R.id.rtvFacebook).delegate.backgroundColor =
                        activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<RoundTextView>(R.id.rtvFacebook)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity!!.resources.getDrawable(R.drawable.only_tick),
                            null,
                            null,
                            null
                        )
                } else {
                    requireView().findViewById<RoundTextView>(R.id.rtvFacebook).delegate.backgroundColor =
                        activity!!.resources.getColor(R.color.red)
                    requireView().findViewById<RoundTextView>(R.id.rtvFacebook)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                    requireView().findViewById<RoundTextView>(R.id.rtvFacebook).text =
                        getString(R.string.connect)
                }
                if (appSession!!.getUser()!!.linkedInId.length > 0) {
                    linkedInLink = appSession!!.getUser()!!.linkedInId
                    requireView().findViewById<RoundTextView>(R.id.rtvLinkedin).text =
                        getString(R.string.connected)
                    requireView().findViewById<RoundTextView>(R.id.rtvLinkedin).delegate.backgroundColor =
                        activity!!.resources.getColor(R.color.colorPrimary)
                    requireView().findViewById<RoundTextView>(R.id.rtvLinkedin)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            activity!!.resources.getDrawable(R.drawable.only_tick),
                            null,
                            null,
                            null
                        )
                } else {
                    requireView().findViewById<RoundTextView>(R.id.rtvLinkedin).delegate.backgroundColor =
                        activity!!.resources.getColor(R.color.red)
                    requireView().findViewById<RoundTextView>(R.id.rtvLinkedin)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                    requireView().findViewById<RoundTextView>(R.id.rtvLinkedin).text =
                            getString(R.string.connect)
                }
            } else {
                // The customer branch hides every courier section and the company name, and shows
                // the become-courier card instead.
                requireView().findViewById<CardView>(R.id.cvAbout).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvTravelingPref).visibility = View.GONE
                requireView().findViewById<View>(R.id.vId).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llVerifyId).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.tvChangeProfile).visibility = View.GONE
                requireView().findViewById<View>(R.id.vChangeProfile).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvCompanyName).visibility = View.GONE
                requireView().findViewById<View>(R.id.vAddBankInfo).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAddBankInfo).visibility = View.GONE


                requireView().findViewById<CardView>(R.id.cvBecomeDeliveryBoy).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvMatter).visibility = View.VISIBLE
                // Forces customer stats, whatever appSession.selectedProfile holds.
                switchProfile("customer")
            }
            // The switch mirrors the stored status; only the exact value "on" checks it.
            requireView().findViewById<SwitchCompat>(R.id.swNotification)
                .setChecked(appSession!!.getUser()!!.notificationStatus == "on")
            // The image URL is the session's userImage base followed by the user's image name. The
            // default circle shows while the image loads and if it fails, and the load is sized to
            // the image view's measured width and height.
            Glide.with(this).load(appSession!!.getUrls()!!.userImage + appSession!!.getUser()!!.image)
                .error(R.drawable.default_circle)
                .override(
                    requireView().findViewById<RoundedImageView>(R.id.ivImage).measuredWidth,
                    requireView().findViewById<RoundedImageView>(R.id.ivImage).measuredHeight
                )
                .placeholder(R.drawable.default_circle)
                .into(requireView().findViewById<RoundedImageView>(R.id.ivImage))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Compares the clicked view against each lookup in turn; the first match wins, and a view that
     * matches none does nothing. Branches that open a child screen first remove the clicked view's
     * listener, so a second quick tap does not add the screen again. initView puts the listeners
     * back when onActivityResult runs.
     */
    override fun onClick(v: View) {
        try {
            // Back is handed to the activity's own back handling.
            if (v == requireView().findViewById<ImageView>(R.id.ivBack)) {
                activity!!.onBackPressed()
            } else if (v == requireView().findViewById<TextView>(R.id.tvLogout)) {
                (activity as MainActivity).logout()
            } else if (v == requireView().findViewById<ImageView>(R.id.ivProfileEdit)) {
                // The listener is removed before the child is added; initView re-adds it later.
                v.setOnClickListener(null)
                // A fresh empty bundle each time, so arguments meant for an earlier child are not
                // reused.
                bundle = Bundle()
                fragment = EditProfile()
                // Targeting this fragment with request code 9090 lets the child call this
                // fragment's onActivityResult, which rebuilds the screen.
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "EditProfile")
            } else if (v == requireView().findViewById<TextView>(R.id.tvChangePassword)) {
                v.setOnClickListener(null)
                bundle = Bundle()
                fragment = ChangePassword()
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "ChangePassword")
            } else if ((v == requireView().findViewById<CardView>(R.id.cvBecomeDeliveryBoy))
                || (v == requireView().findViewById<ImageView>(R.id.ivTravelingEdit))
                || (v == requireView().findViewById<ImageView>(R.id.ivAboutEdit))
            ) {
                // The become-courier card, the travelling edit icon and the about edit icon all
                // open the same screen.
                v.setOnClickListener(null)
                bundle = Bundle()
                fragment = BecomeDeliveryBoy()
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "BecomeDeliveryBoy")
            } else if (v == requireView().findViewById<RoundTextView>(R.id.rtvVerify)) {
                v.setOnClickListener(null)
                bundle = Bundle()
                // ChangePhoto receives the key from set to IDPhoto in its arguments.
                bundle!!.putString("from", "IDPhoto")
                fragment = ChangePhoto()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "ChangePhoto")
            } else if (v == requireView().findViewById<TextView>(R.id.tvReviews)) {
                v.setOnClickListener(null)
                bundle = Bundle()
                fragment = Review()
                // Review receives an empty bundle as its arguments.
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "Review")
            } else if (v == requireView().findViewById<TextView>(R.id.tvAddBankInfo)) {
                // This branch removes no listener. With no bank id, a blank form opens at once.
                // Otherwise the saved details are fetched first, and the observer opens the form
                // and re-registers this row's listener.
                bundle = Bundle()
                if (appSession!!.getUser()!!.bankId.length == 0) {
                    // Naira as symbol, code or escaped symbol selects the Nigerian bank form
                    if (appSession!!.getUser()!!.currency.equals("₦", true) || appSession!!.getUser()!!.currency.equals("NGN", true) || appSession!!.getUser()!!.currency.equals("\\u20A6", true)) {
                        bundle!!.putString("type", "nigeria")
                    } else {
                        // Any other currency, including an empty one, selects the other form.
                        bundle!!.putString("type", "other")
                    }
                    fragment = AddBankInfo()
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "AddBankInfo")
                } else {
                    // Only the token is sent. checkPreUpdateData shows the progress dialog before
                    // the request starts, and onPostUpdateData hides it once the observer handles
                    // the result.
                    upValues.clear()
                    upValues["token"] = appSession!!.getUser()!!.token
                    // The request type string must match the branch names in the observer, which
                    // routes results by requestType.
                    checkPreUpdateData("bank-info")
                    updateDataViewModel!!.fetchData(
                        upValues,
                        appSession!!,
                        utilities!!,
                        "bank-info"
                    )
                }

            } else if (v == requireView().findViewById<TextView>(R.id.tvChangeProfile)) {
                // Flips the stored selection: courier becomes customer, and any other value,
                // including an empty one, becomes courier. userType is not checked here; setData
                // makes this row visible only for couriers.
                appSession!!.selectedProfile =
                    if (appSession!!.selectedProfile == "courier") "customer" else "courier"
                switchProfile()
            } else if (v == requireView().findViewById<LinearLayout>(R.id.llNotification)) {
                // Toggles the switch first so that the request carries the new state. On failure
                // the observer toggles it back; on success it saves the new state into the session
                // user.
                requireView().findViewById<SwitchCompat>(R.id.swNotification).toggle()

                upValues.clear()
                upValues["token"] = appSession!!.getUser()!!.token
                // For example, a switch that was off is checked by the toggle and sends
                // notification_status on.
                upValues["notification_status"] =
                    if (requireView().findViewById<SwitchCompat>(R.id.swNotification).isChecked) "on" else "off"
                // Uses the edit-profile type so that the observer's edit-profile branches handle
                // the reply.
                checkPreUpdateData("edit-profile")
                updateDataViewModel!!.fetchData(
                    upValues,
                    appSession!!,
                    utilities!!,
                    "edit-profile"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses the stats and sections for the given profile, the selected one by default. Courier
     * uses the postman review, rating and order counts. Anything else uses the customer counts and
     * hides the courier-only sections.
     */
    private fun switchProfile(profile: String = appSession!!.selectedProfile) {
        // The default argument is read at each call, so calls without an argument follow the value
        // last stored by the profile row in onClick.
        try {
            if (profile == "courier") {
                requireView().findViewById<TextView>(R.id.tvChangeProfile).text =
                    getString(R.string.view_as_customer)
                requireView().findViewById<CardView>(R.id.cvAbout).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvTravelingPref).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.vId).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llVerifyId).visibility = View.VISIBLE

                requireView().findViewById<View>(R.id.vAddBankInfo).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAddBankInfo).visibility = View.VISIBLE

                // Same rule as in setData: the company name is shown, first letter upper-cased,
                // when non-empty and hidden otherwise.
                if (appSession!!.getUser()!!.companyName.length > 0) {
                    requireView().findViewById<TextView>(R.id.tvCompanyName).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCompanyName).text =
                        Utilities.upperCaseFirst(appSession!!.getUser()!!.companyName)
                } else {
                    requireView().findViewById<TextView>(R.id.tvCompanyName).visibility =
                        View.GONE
                }

                // With zero postman reviews, the star is removed and the review label reads no
                // reviews. Otherwise the label is the count followed by the reviews word, for
                // example 12 reviews, and the rating text shows postmanRatings with the star at
                // the start.
                if (appSession!!.getUser()!!.postmanReview == 0) {
                    requireView().findViewById<TextView>(R.id.tvReview).text = "0.0"
                    requireView().findViewById<TextView>(R.id.tvRating)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    requireView().findViewById<TextView>(R.id.tvReview).text =
                        getString(R.string.no_reviews)
                } else {
                    requireView().findViewById<TextView>(R.id.tvReview).text =
                        appSession!!.getUser()!!.postmanReview.toString() + " " + getString(R.string.reviews)
                    requireView().findViewById<TextView>(R.id.tvRating)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            resources.getDrawable(R.drawable.ic_profile_star),
                            null,
                            null,
                            null
                        )
                    requireView().findViewById<TextView>(R.id.tvRating).text =
                        appSession!!.getUser()!!.postmanRatings.toString()
                }
                // Zero postman orders shows 0 with the no-deliveries message; otherwise it shows
                // the count with the completed-deliveries message.
                if (appSession!!.getUser()!!.postmanTotalOrder == 0) {
                    requireView().findViewById<TextView>(R.id.tvNoOfOrders).text = "0"
                    requireView().findViewById<TextView>(R.id.tvOrderMessage).text =
                        getString(R.string.no_deliveries)
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoOfOrders).text =
                        appSession!!.getUser()!!.postmanTotalOrder.toString()
                    requireView().findViewById<TextView>(R.id.tvOrderMessage).text =
                        getString(R.string.completed_deliveries)
                }

            } else {
                requireView().findViewById<TextView>(R.id.tvChangeProfile).text =
                    getString(R.string.view_as_courier)
                requireView().findViewById<CardView>(R.id.cvAbout).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvTravelingPref).visibility = View.GONE
                requireView().findViewById<View>(R.id.vId).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llVerifyId).visibility = View.GONE

                requireView().findViewById<View>(R.id.vAddBankInfo).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAddBankInfo).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvCompanyName).visibility = View.GONE
                // Customer counterpart: a zero customerReview puts the no-reviews text into the
                // rating view and removes the star.
                if (appSession!!.getUser()!!.customerReview == 0) {
                    requireView().findViewById<TextView>(R.id.tvReview).text = "0.0"
                    requireView().findViewById<TextView>(R.id.tvRating).text =
                        getString(R.string.no_reviews)
                    requireView().findViewById<TextView>(R.id.tvRating)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else {
                    requireView().findViewById<TextView>(R.id.tvReview).text =
                        appSession!!.getUser()!!.customerReview.toString() + " " + getString(R.string.reviews)

                    requireView().findViewById<TextView>(R.id.tvRating)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            resources.getDrawable(R.drawable.ic_profile_star),
                            null,
                            null,
                            null
                        )
                    requireView().findViewById<TextView>(R.id.tvRating).text =
                        appSession!!.getUser()!!.customerRatings.toString()
                }
                // Same pattern, using customerTotalOrder and the order messages.
                if (appSession!!.getUser()!!.customerTotalOrder == 0) {
                    requireView().findViewById<TextView>(R.id.tvNoOfOrders).text = "0"
                    requireView().findViewById<TextView>(R.id.tvOrderMessage).text =
                        getString(R.string.no_orders)
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoOfOrders).text =
                        appSession!!.getUser()!!.customerTotalOrder.toString()
                    requireView().findViewById<TextView>(R.id.tvOrderMessage).text =
                        getString(R.string.total_orders)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each of the seven modes gets its active or inactive style from its flag. Every mode is set
     * either way, so a mode dropped from the user's list turns inactive when this runs again.
     */
    private fun setTravellingPref() {
        try {
            if (isBus) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvBus),
                    R.drawable.ic_profile_bus,
                    R.drawable.ic_profile_bus_inactive,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvBus),
                    R.drawable.ic_profile_bus,
                    R.drawable.ic_profile_bus_inactive,
                    false
                )
            }

            if (isCar) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvCar),
                    R.drawable.ic_profile_car,
                    R.drawable.ic_profile_car_inactive,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvCar),
                    R.drawable.ic_profile_car,
                    R.drawable.ic_profile_car_inactive,
                    false
                )
            }

            if (isTruck) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvTruck),
                    R.drawable.ic_profile_truck,
                    R.drawable.ic_profile_truck_inactive,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvTruck),
                    R.drawable.ic_profile_truck,
                    R.drawable.ic_profile_truck_inactive,
                    false
                )
            }
            if (isPlane) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvAirplane),
                    R.drawable.ic_profile_aeroplane,
                    R.drawable.ic_profile_aeroplane_inactive,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvAirplane),
                    R.drawable.ic_profile_aeroplane,
                    R.drawable.ic_profile_aeroplane_inactive,
                    false
                )
            }
            if (isVan) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvVan),
                    R.drawable.ic_profile_van_active,
                    R.drawable.ic_profile_van,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvVan),
                    R.drawable.ic_profile_van_active,
                    R.drawable.ic_profile_van,
                    false
                )
            }
            if (isMotorCycle) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvMotorCycle),
                    R.drawable.ic_profile_bike,
                    R.drawable.ic_profile_bike_inactive,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvMotorCycle),
                    R.drawable.ic_profile_bike,
                    R.drawable.ic_profile_bike_inactive,
                    false
                )
            }
            if (isAuto) {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvAuto),
                    R.drawable.ic_profile_auto,
                    R.drawable.ic_profile_auto_inactive,
                    true
                )
            } else {
                changeTravellingState(
                    requireView().findViewById<RoundTextView>(R.id.rtvAuto),
                    R.drawable.ic_profile_auto,
                    R.drawable.ic_profile_auto_inactive,
                    false
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Active style: primary background, zero stroke and the active icon. Inactive style: white
     * background, the thin dp_dot_5 stroke and the inactive icon. Either icon goes on the left
     * side at its intrinsic size.
     */
    private fun changeTravellingState(
        textView: RoundTextView,
        activeIcon: Int,
        inActiveIcon: Int,
        status: Boolean
    ) {
        try {
            if (status) {
                textView.delegate.backgroundColor =
                    activity!!.resources.getColor(R.color.colorPrimary)
                textView.delegate.strokeWidth =
                    activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)
                textView.setCompoundDrawablesWithIntrinsicBounds(
                    activity!!.resources.getDrawable(activeIcon),
                    null,
                    null,
                    null
                )
            } else {
                textView.delegate.backgroundColor =
                    activity!!.resources.getColor(R.color.white)
                textView.delegate.strokeWidth =
                    activity!!.resources.getDimensionPixelOffset(R.dimen.dp_dot_5)
                textView.setCompoundDrawablesWithIntrinsicBounds(
                    activity!!.resources.getDrawable(inActiveIcon),
                    null,
                    null,
                    null
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Observes successData with this fragment as lifecycle owner, so results arrive only while the
     * fragment is active. Every result, successful or not, ends with onPostUpdateData, which
     * closes the progress dialog.
     */
    override fun initUpdateData() {
        try {
            updateDataViewModel!!.successData.observe(this,
                Observer<LiveDataResult> { result ->
                    if (result!!.isSuccess) {
                        // A successful bank-info reply re-registers the bank row's listener and
                        // opens AddBankInfo with the fetched details as JSON under json_data. The
                        // gateway paystack selects the nigeria form, and any other value selects
                        // other.
                        if (result.requestType == "bank-info") {
                            requireView().findViewById<TextView>(R.id.tvAddBankInfo)
                                .setOnClickListener(this)
                            bundle = Bundle()
                            val bankInfo = result.result.getData() as BankInfoDTO
                            if (bankInfo.paymentGetwayType == "paystack") {
                                bundle!!.putString("type", "nigeria")
                            } else {
                                bundle!!.putString("type", "other")
                            }
                            fragment = AddBankInfo()
                            bundle!!.putString("json_data", Gson().toJson(bankInfo))
                            fragment!!.arguments = bundle
                            fragment!!.setTargetFragment(this, 9090)
                            addFragmentWithoutRemove(
                                R.id.container,
                                fragment!!,
                                "AddBankInfo"
                            )
                        }
                        // On success the switch state, already toggled in onClick, is written into
                        // the session user, so the next setData shows the same state.
                        if (result.requestType == "edit-profile") {
                            val user = appSession!!.getUser()
                            user!!.notificationStatus =
                                if (requireView().findViewById<SwitchCompat>(R.id.swNotification).isChecked) "on" else "off"
                            appSession!!.setUser(user)
                        }
                    } else {
                        // Any failure re-registers the bank row's listener and, for edit-profile,
                        // toggles the switch back to its state before the tap.
                        requireView().findViewById<TextView>(R.id.tvAddBankInfo)
                            .setOnClickListener(this)
                        if (result.requestType == "edit-profile") {
                            requireView().findViewById<SwitchCompat>(R.id.swNotification).toggle()
                        }
                        // Error types -1 and 400 show the server's own message, and the
                        // BaseInterface constants show fixed strings. Any other error type shows
                        // no dialog, though the progress dialog is still closed below.
                        when (result.errorType) {
                            -1 -> {
                                dialogOK(
                                    activity!!, resources.getString(R.string.whoops),
                                    result.result.message
                                )
                            }
                            400 -> {
                                dialogOK(
                                    activity!!, resources.getString(R.string.whoops),
                                    result.result.message
                                )
                            }
                            BaseInterface.SERVER_ERROR -> {
                                dialogOK(
                                    activity!!, resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                            BaseInterface.NETWORK_ERROR -> {
                                dialogOK(
                                    activity!!, resources.getString(R.string.whoops),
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
                            // Starts a BaseUrlTask fetch, then shows the server-error dialog.
                            BaseInterface.BASE_URL_MISSING -> {
                                BaseUrlTask(activity!!, false).getData()
                                dialogOK(
                                    activity!!, resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error)
                                )
                            }
                        }
                    }
                    // Runs for both outcomes and both request types.
                    onPostUpdateData(result.requestType)
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dismisses any showing dialog before creating and showing a new one, so only the latest
     * request's dialog is on screen.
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
     * Closes the dialog if it is showing; the observer calls this for every result.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Leaves MainActivity with the header hidden and the drawer unlocked. If a target fragment
     * with a non-zero request code was set, it then calls that fragment's onActivityResult with
     * RESULT_OK and an empty Intent. This is the same call that child screens targeting this
     * fragment can use to make it rebuild.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        if (targetFragment != null) {
            if (targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
        }
    }

    /**
     * Rebuilds the header and every view from the session whenever a result arrives, whatever the
     * request or result code; initView also restores the listeners that onClick removed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }
}
