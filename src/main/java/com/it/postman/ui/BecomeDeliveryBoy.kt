/*
 * Edits the signed-in user's courier profile: travel modes, a bus role, an optional company name,
 * an about text and Facebook/LinkedIn links, all sent to the server through UpdateDataViewModel.
 * onCreate creates the view model and registers the result observer, then onViewCreated wires the
 * clicks and setData copies the AppSession user into the widgets and the boolean flags, which
 * setTravellingPref then paints. A tap on cvUpdate turns the flags into a JSON travel list, fills
 * upValues and fires "edit-profile", while the social dialogs fire "add-social-profile" through
 * the same map and observer. The observer writes successes back into the session user, and on
 * failure it shows a dialog and re-arms the update button. AddAbout and ChangePhoto report back
 * through onActivityResult under request codes 9091 and 9090.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dialog.DialogSocialLinks
import com.it.postman.dto.UserDTO.TravelByDto
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

import kotlinx.android.synthetic.main.become_delivery_boy.*

import org.json.JSONArray
import org.json.JSONObject

class BecomeDeliveryBoy : BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Created in onCreate before initUpdateData runs, because the observer registration
     * dereferences it with !!.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Single request map shared by both request types; each sender clears it first so keys from
     * one request never leak into the other.
     */
    override val upValues: HashMap<String, String> = HashMap()

    /**
     * One flag per travel mode, toggled by its button and read both when building travel_by and
     * when repainting the buttons.
     */
    private var isBus = false
    private var isCar = false
    private var isTruck = false
    private var isPlane = false
    private var isVan = false
    private var isMotorCycle = false
    private var isAuto = false

    /**
     * Non-empty only when the fragment was opened with a "from" argument; onDestroy then hides the
     * header and unlocks the drawer.
     */
    private var from = ""
    /**
     * Kept apart from tvAbout so the value returned by AddAbout survives setData re-runs, which
     * only fill it while it is empty.
     */
    private var about = ""
    private var companyName = ""
    /**
     * Comma-joined travel types of the stored user, built in setData and searched by substring to
     * set the mode flags.
     */
    private var travelBy = ""
    /**
     * Holds "conductor", "driver" or "passenger" while the bus mode is on and "" otherwise; it is
     * copied into the session user after a successful edit.
     */
    private var busType = ""

    /**
     * Hold the last known social links; after an add-social-profile success both are written to
     * the session user, so the link that was not edited keeps the value loaded by setData.
     */
    private var facebookLink = ""
    private var linkedInLink = ""
    /**
     * Mirrors the selected modes as DTOs; isValid checks that it is non-empty and the observer
     * stores it on the user after a successful edit.
     */
    private var travelByArray: ArrayList<TravelByDto> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            if (bundle != null) {
                if (bundle!!.containsKey("from"))
                    from = bundle!!.getString("from")!!
            }

            // The observer must be attached here, before any click can trigger fetchData.
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            initUpdateData()

            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())

            mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Asks the input method service to show the soft keyboard for this fragment's view.
            mgr!!.showSoftInput(view, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.become_delivery_boy, container, false)
    }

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
     * Shows the activity header titled with edit_profile and locks the drawer closed; it returns
     * early when the fragment is detached.
     */
    private fun initHeader() {
        if (activity == null)
            return

        val activity = activity as MainActivity
        activity.setHeaderVisibility(View.VISIBLE)
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val title = getString(R.string.edit_profile)
        activity.setHeaderTitle(title)
    }

    /**
     * Binds every click target to onClick and forces both social rows visible. It fills the
     * widgets only when a session user exists, because setData dereferences that user with !!.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(requireActivity())

            cvUpdate.setOnClickListener(this)

            rtvBus.setOnClickListener(this)
            rtvCar.setOnClickListener(this)
            rtvTruck.setOnClickListener(this)
            rtvAirplane.setOnClickListener(this)
            rtvVan.setOnClickListener(this)
            rtvMotorCycle.setOnClickListener(this)
            rtvAuto.setOnClickListener(this)

            cvAboutEdit.setOnClickListener(this)

            llFacebook.setOnClickListener(this)
            llLinkedIn.setOnClickListener(this)
            vFacebook.visibility = View.VISIBLE
            llFacebook.visibility = View.VISIBLE
            vLinkedIn.visibility = View.VISIBLE
            llLinkedIn.visibility = View.VISIBLE

            // The company name card follows the checkbox: checked shows it, unchecked hides it.
            // The typed name stays in the field either way.
            cbCompanyCheck.setOnCheckedChangeListener { _, checked -> cvCompanyName.visibility = if (checked) View.VISIBLE else View.GONE }

            if (appSession!!.user != null)
                setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each branch is picked by identity against the synthetic view references. Tapping a mode
     * button flips its flag and repaints only that button.
     */
    override fun onClick(view: View) {
        try {
            when {
                view === cvAboutEdit -> {
                    // Unhooked so a double tap cannot add AddAbout twice; onActivityResult
                    // re-attaches it when code 9091 returns data.
                    view.setOnClickListener(null)
                    bundle = Bundle()
                    bundle!!.putString("about", about)
                    fragment = AddAbout()
                    fragment!!.arguments = bundle
                    // Request code 9091 routes the returned "about" extra into the 9091 branch of
                    // onActivityResult.
                    fragment!!.setTargetFragment(this, 9091)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "AddAbout")
                }
                view === rtvVerify -> {
                    // rtvVerify only has a listener when setData found the ID unverified; removing
                    // it here blocks a second ChangePhoto. Code 9090 later falls into
                    // onActivityResult's else branch, which runs initView again.
                    view.setOnClickListener(null)
                    bundle = Bundle()
                    bundle!!.putString("from", "IDPhoto")
                    fragment = ChangePhoto()
                    fragment!!.arguments = bundle
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "ChangePhoto")
                }
                view === rtvBus -> {
                    isBus = !isBus
                    changeTravellingState(rtvBus, R.drawable.ic_profile_bus, R.drawable.ic_profile_bus_inactive, isBus)
                }
                view === rtvCar -> {
                    isCar = !isCar
                    changeTravellingState(rtvCar, R.drawable.ic_profile_car, R.drawable.ic_profile_car_inactive, isCar)
                }
                view === rtvTruck -> {
                    isTruck = !isTruck
                    changeTravellingState(rtvTruck, R.drawable.ic_profile_truck, R.drawable.ic_profile_truck_inactive, isTruck)
                }
                view === rtvAirplane -> {
                    isPlane = !isPlane
                    changeTravellingState(rtvAirplane, R.drawable.ic_profile_aeroplane, R.drawable.ic_profile_aeroplane_inactive, isPlane)
                }
                view === rtvVan -> {
                    isVan = !isVan
                    changeTravellingState(rtvVan, R.drawable.ic_profile_van_active, R.drawable.ic_profile_van, isVan)
                }
                view === rtvMotorCycle -> {
                    isMotorCycle = !isMotorCycle
                    changeTravellingState(rtvMotorCycle, R.drawable.ic_profile_bike, R.drawable.ic_profile_bike_inactive, isMotorCycle)
                }
                view === rtvAuto -> {
                    isAuto = !isAuto
                    changeTravellingState(rtvAuto, R.drawable.ic_profile_auto, R.drawable.ic_profile_auto_inactive, isAuto)
                }
                view === llFacebook -> {

                    // The listener stores the entered link in the field first, so that the
                    // observer can copy it into the session user once the server accepts it.
                    val dialogSocialLinks = DialogSocialLinks(requireActivity(), object : DialogSocialLinks.LinkDialogListener {
                        override fun onClickOk(link: String) {
                            facebookLink = link
                            updateSocialLinks("facebook", link)
                        }
                    }, "Provide Facebook profile.", "facebook", appSession!!.user!!.facebookId)
                    dialogSocialLinks.show()
                }
                view === llLinkedIn -> {
                    val dialogSocialLinks = DialogSocialLinks(requireActivity(), object : DialogSocialLinks.LinkDialogListener {
                        override fun onClickOk(link: String) {
                            linkedInLink = link
                            updateSocialLinks("linked_in", link)
                        }
                    }, "Provide LinkedIn profile.", "linked_in", appSession!!.user!!.linkedInId)
                    dialogSocialLinks.show()
                }
                // Builds the request in a fixed order: the mode list, then validation, then the
                // map. If validation fails, the button stays clickable and nothing is sent.
                view === cvUpdate -> {

                    // Mode names follow the order of the if-chain. For example, bus and auto
                    // selected give ["bus","keke"], which becomes
                    // [{"travel_type":"bus"},{"travel_type":"keke"}] in travel_by.
                    val selectedTravelTypes = ArrayList<String>()
                    if (isBus)
                        selectedTravelTypes.add("bus")
                    if (isCar)
                        selectedTravelTypes.add("car")
                    if (isTruck)
                        selectedTravelTypes.add("truck")
                    if (isPlane)
                        selectedTravelTypes.add("aeroplane")
                    if (isVan)
                        selectedTravelTypes.add("van")
                    if (isMotorCycle)
                        selectedTravelTypes.add("motorcycle")
                    if (isAuto)
                        selectedTravelTypes.add("keke")

                    // Cleared before refilling so that repeated taps do not pile up DTOs; isValid
                    // runs after this and sees only the current selection.
                    travelByArray.clear()

                    val travelBy = JSONArray()
                    for (travelType in selectedTravelTypes) {
                        val travelByDto = TravelByDto()
                        travelByDto.travelType = travelType
                        travelByArray.add(travelByDto)

                        val dto = JSONObject()
                        dto.put("travel_type", travelType)
                        travelBy.put(dto)
                    }

                    // Read before isValid so that a checked box with an empty field fails
                    // validation. After a pass, an unchecked box sends an empty company name even
                    // if text was typed.
                    companyName = etCompanyName.text.toString()
                    if (!isValid()) {
                        view.setOnClickListener(this)
                        return
                    } else {
                        if (!cbCompanyCheck.isChecked) {
                            companyName = ""
                        }
                    }
                    // Removed while the request runs; the observer restores it only on failure,
                    // because success pops the screen.
                    view.setOnClickListener(null)

                    upValues.clear()

                    upValues["token"] = appSession!!.user!!.token
                    upValues["about"] = about
                    upValues["companyName"] = companyName
                    upValues["travel_by"] = travelBy.toString()

                    // The bus role is re-read from the radio group at send time, since
                    // changeTravellingState may have cleared busType when another mode was
                    // toggled. With no radio button checked, the role falls back to "passenger".
                    if (isBus) {
                        busType = when (rgBus.checkedRadioButtonId) {
                            R.id.rbConductor -> "conductor"
                            R.id.rbDriver -> "driver"
                            else -> "passenger"
                        }
                    } else {
                        busType = ""
                    }
                    upValues["bus_user_type"] = busType

                    // Shows the progress dialog before the request starts; onPostUpdateData in the
                    // observer dismisses it for every result.
                    checkPreUpdateData("edit-profile")
                    updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "edit-profile")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a single social link as its own request, separate from the profile edit. On success
     * the observer refreshes the badges through setData instead of leaving the screen.
     */
    private fun updateSocialLinks(socialType: String, socialLink: String) {
        try {
            upValues.clear()

            upValues["token"] = appSession!!.user!!.token
            upValues["social_type"] = socialType
            upValues["social_link"] = socialLink

            checkPreUpdateData("add-social-profile")
            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "add-social-profile")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Paints every mode button from its flag, so that the UI matches the flags that setData
     * derived from the stored user. It then sets up the bus role row.
     */
    private fun setTravellingPref() {

        try {

            if (isBus)
                changeTravellingState(rtvBus, R.drawable.ic_profile_bus, R.drawable.ic_profile_bus_inactive, true)
            else
                changeTravellingState(rtvBus, R.drawable.ic_profile_bus, R.drawable.ic_profile_bus_inactive, false)

            if (isCar)
                changeTravellingState(rtvCar, R.drawable.ic_profile_car, R.drawable.ic_profile_car_inactive, true)
            else
                changeTravellingState(rtvCar, R.drawable.ic_profile_car, R.drawable.ic_profile_car_inactive, false)

            if (isTruck)
                changeTravellingState(rtvTruck, R.drawable.ic_profile_truck, R.drawable.ic_profile_truck_inactive, true)
            else
                changeTravellingState(rtvTruck, R.drawable.ic_profile_truck, R.drawable.ic_profile_truck_inactive, false)

            if (isPlane)
                changeTravellingState(rtvAirplane, R.drawable.ic_profile_aeroplane, R.drawable.ic_profile_aeroplane_inactive, true)
            else
                changeTravellingState(rtvAirplane, R.drawable.ic_profile_aeroplane, R.drawable.ic_profile_aeroplane_inactive, false)

            if (isVan)
                changeTravellingState(rtvVan, R.drawable.ic_profile_van_active, R.drawable.ic_profile_van, true)
            else
                changeTravellingState(rtvVan, R.drawable.ic_profile_van_active, R.drawable.ic_profile_van, false)

            if (isMotorCycle)
                changeTravellingState(rtvMotorCycle, R.drawable.ic_profile_bike, R.drawable.ic_profile_bike_inactive, true)
            else
                changeTravellingState(rtvMotorCycle, R.drawable.ic_profile_bike, R.drawable.ic_profile_bike_inactive, false)

            if (isAuto)
                changeTravellingState(rtvAuto, R.drawable.ic_profile_auto, R.drawable.ic_profile_auto_inactive, true)
            else
                changeTravellingState(rtvAuto, R.drawable.ic_profile_auto, R.drawable.ic_profile_auto_inactive, false)

            // This runs after the per-button calls, which can hide the bus row and clear busType.
            // Here the row is re-shown for bus users and the role comes from the stored user; any
            // unknown or empty stored role selects passenger.
            if (isBus) {
                llBusDriver.visibility = View.VISIBLE
                busType = appSession!!.user!!.busUserType
                when (busType) {
                    "conductor" -> rbConductor.isChecked = true
                    "driver" -> rbDriver.isChecked = true
                    else -> {
                        rbPassenger.isChecked = true
                        busType = "passenger"
                    }
                }
            } else {
                llBusDriver.visibility = View.GONE
                busType = ""
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Active buttons get the primary fill, no stroke and the active icon; inactive ones get a
     * white fill, a thin stroke and the inactive icon. The icon is drawn on the left.
     */
    private fun changeTravellingState(view: RoundTextView, activeIcon: Int, inActiveIcon: Int, isActive: Boolean) {

        try {

            if (isActive) {
                view.delegate.backgroundColor = requireActivity().resources.getColor(R.color.colorPrimary)
                view.delegate.setStrokeWidth(requireActivity().resources.getDimensionPixelOffset(R.dimen.dp0))
                view.setCompoundDrawablesWithIntrinsicBounds(requireActivity().resources.getDrawable(activeIcon), null, null, null)
                // Activating bus shows the role row and reads the role from the radio group.
                // Activating any other mode hides the row and sets busType to "", while
                // deactivating a non-bus mode leaves both untouched.
                if (view === rtvBus) {
                    llBusDriver.visibility = View.VISIBLE
                    busType = when (rgBus.checkedRadioButtonId) {
                        R.id.rbConductor -> "conductor"
                        R.id.rbDriver -> "driver"
                        else -> "passenger"
                    }
                } else {
                    llBusDriver.visibility = View.GONE
                    busType = ""
                }
            } else {
                view.delegate.backgroundColor = requireActivity().resources.getColor(R.color.white)
                view.delegate.setStrokeWidth(requireActivity().resources.getDimensionPixelOffset(R.dimen.dp_dot_5))
                view.setCompoundDrawablesWithIntrinsicBounds(requireActivity().resources.getDrawable(inActiveIcon), null, null, null)
                if (view === rtvBus) {
                    llBusDriver.visibility = View.GONE
                    busType = ""
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Copies the session user into the fields and widgets, then calls setTravellingPref. It runs
     * at view setup and again after each successful social link update.
     */
    private fun setData() {

        try {

            val user = appSession!!.user!!
            // Joins the stored travel types with commas; for example, types car and van give
            // "car,van".
            for (travelByDto in user.travelBy) {
                travelBy += (if (travelBy.isEmpty())
                    travelByDto.travelType
                else
                    ",${travelByDto.travelType}")
            }

            tvPhoneNo.text = "+${user.countryCode} ${user.mobile}"
            tvEmailId.text = user.email

            // Only fills about and companyName when they are still empty, so edits made in this
            // session are not overwritten when setData runs again.
            if (about.isEmpty())
                about = user.about
            if (etCompanyName.text.isEmpty())
                companyName = user.companyName

            // The checkbox is made visible and ticked only when a company name exists; otherwise
            // just the name card is hidden.
            if (companyName.isNotEmpty()) {
                cbCompanyCheck.visibility = View.VISIBLE
                cbCompanyCheck.isChecked = true
                etCompanyName.setText(companyName)
                cvCompanyName.visibility = View.VISIBLE
            } else {
                cvCompanyName.visibility = View.GONE
            }

            // Flags come from substring tests on the joined string; "aeroplane" and "keke" are the
            // same spellings that cvUpdate sends.
            isBus = travelBy.contains("bus")
            isCar = travelBy.contains("car")
            isTruck = travelBy.contains("truck")
            isPlane = travelBy.contains("aeroplane")
            isVan = travelBy.contains("van")
            isMotorCycle = travelBy.contains("motorcycle")
            isAuto = travelBy.contains("keke")

            tvAbout.text = Utilities.upperCaseFirst(about)

            // Counts as verified only when the status is "yes" and an ID is stored. Only the
            // unverified state gets a click listener that opens ChangePhoto.
            if (user.verifyIdStatus == "yes" && user.verifyId.isNotEmpty()) {
                rtvVerify.text = getString(R.string.verified)
                rtvVerify.delegate.backgroundColor = requireActivity().resources.getColor(R.color.colorPrimary)
                rtvVerify.setCompoundDrawablesRelativeWithIntrinsicBounds(requireActivity().resources.getDrawable(R.drawable.only_tick), null, null, null)
            } else {
                rtvVerify.setOnClickListener(this)
                rtvVerify.delegate.backgroundColor = requireActivity().resources.getColor(R.color.red)
                rtvVerify.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                rtvVerify.text = getString(R.string.verify)
            }

            // A non-empty stored ID marks the link as connected and also seeds the local link
            // field used by the next social update.
            if (user.facebookId.isNotEmpty()) {
                facebookLink = user.facebookId
                rtvFacebook.text = getString(R.string.connected)
                rtvFacebook.delegate.backgroundColor = requireActivity().resources.getColor(R.color.colorPrimary)
                rtvFacebook.setCompoundDrawablesRelativeWithIntrinsicBounds(requireActivity().resources.getDrawable(R.drawable.only_tick), null, null, null)
            } else {
                rtvFacebook.delegate.backgroundColor = requireActivity().resources.getColor(R.color.red)
                rtvFacebook.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                rtvFacebook.text = getString(R.string.connect)
            }

            if (user.linkedInId.isNotEmpty()) {
                linkedInLink = user.linkedInId
                rtvLinkedin.text = getString(R.string.connected)
                rtvLinkedin.delegate.backgroundColor = requireActivity().resources.getColor(R.color.colorPrimary)
                rtvLinkedin.setCompoundDrawablesRelativeWithIntrinsicBounds(requireActivity().resources.getDrawable(R.drawable.only_tick), null, null, null)
            } else {
                rtvLinkedin.delegate.backgroundColor = requireActivity().resources.getColor(R.color.red)
                rtvLinkedin.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                rtvLinkedin.text = getString(R.string.connect)
            }

            setTravellingPref()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Registers one observer for both request types and tells them apart by requestType. The
     * observer is tied to this fragment's lifecycle, so results arriving after destruction are
     * dropped.
     */
    override fun initUpdateData() {

        try {
            val updateDataObserver = Observer<LiveDataResult> { data ->
                if (data.isSuccess) {
                    // Writes both link fields into the user and saves it back to the session, then
                    // repaints the badges.
                    if (data.requestType == "add-social-profile") {
                        val user = appSession!!.user!!
                        user.linkedInId = linkedInLink
                        user.facebookId = facebookLink
                        appSession!!.user = user
                        setData()
                    } else {
                        // Any other successful request is treated as the profile edit. The user is
                        // marked "courier", the edited fields are saved, a snackbar shows the
                        // server message and the screen pops.
                        val user = appSession!!.user!!
                        user.about = about
                        user.travelBy = travelByArray
                        user.companyName = companyName
                        user.userType = "courier"
                        user.busUserType = busType
                        appSession!!.user = user
                        (requireActivity() as MainActivity).showSnackBar(data.message)
                        requireActivity().onBackPressed()
                    }
                } else {
                    // Re-arms the update button, which cvUpdate unhooked before sending; the
                    // qualified this points at the fragment, not at the observer lambda.
                    cvUpdate.setOnClickListener(this@BecomeDeliveryBoy)
                    when {
                        // Error types -1 and 400 show the server's own message; the other known
                        // types show a fixed string, and unmatched types show no dialog.
                        data.errorType == -1 -> dialogOK(requireActivity(), resources.getString(R.string.whoops), data.result.message)
                        data.errorType == BaseInterface.NETWORK_ERROR -> dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        data.errorType == BaseInterface.USER_INFO_MISSING -> dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        data.errorType == BaseInterface.BASE_URL_MISSING -> {
                            // BASE_URL_MISSING starts a base URL refresh before showing the server
                            // error.
                            BaseUrlTask(requireActivity(), false).getData()
                            dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        data.errorType == BaseInterface.SERVER_ERROR -> dialogOK(requireActivity(), resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        data.errorType == 400 -> dialogOK(requireActivity(), resources.getString(R.string.whoops), data.result.message)
                    }
                }
                // Runs for successes and failures alike, so the progress dialog is always
                // dismissed.
                onPostUpdateData(data.requestType)
            }

            updateDataViewModel!!.successData.observe(this, updateDataObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Any dialog still showing is dismissed before a new one is created, so at most one progress
     * dialog is visible at a time.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
    }

    /**
     * Collects the label of every missing piece and shows them all in one dialog. For example, a
     * checked box with an empty name, an about text and no modes gives [company_name,
     * traveling_preferences] and returns false.
     */
    private fun isValid(): Boolean {

        var valid = true
        val errorList = ArrayList<String>()

        if (cbCompanyCheck.isChecked && TextUtils.isEmpty(companyName)) {
            valid = false
            errorList.add(resources.getString(R.string.company_name))
        }

        if (TextUtils.isEmpty(about)) {
            valid = false
            errorList.add(resources.getString(R.string.about))
        }

        if (travelByArray.isEmpty()) {
            valid = false
            errorList.add(resources.getString(R.string.traveling_preferences))
        }

        if (!valid) {
            dialogValidation(requireActivity(), resources.getString(R.string.validation_title), resources.getString(R.string.validation_sub_title), errorList)
        }

        return valid
    }

    /**
     * When this fragment was started with a target, it reports RESULT_OK with an empty Intent, so
     * the target's handler receives no extras.
     */
    override fun onDestroy() {
        try {
            if (from.isNotEmpty()) {
                (requireActivity() as MainActivity).setHeaderVisibility(View.GONE)
                (requireActivity() as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-applies this screen's header after a child screen reports back, then returns early when
     * the result carries no extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)

            initHeader()

            if (data == null || data.extras == null)
                return

            // The AddAbout result replaces about only when it is non-empty and re-arms the About
            // edit button; any other code with extras runs initView again, which rebinds the
            // listeners and refreshes from the session user.
            if (requestCode == 9091) {
                cvAboutEdit.setOnClickListener(this)
                val about = data.extras!!.getString("about", "")
                if (about.isNotEmpty())
                    this.about = about

                tvAbout.text = Utilities.upperCaseFirst(this.about)
            } else {
                initView()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
