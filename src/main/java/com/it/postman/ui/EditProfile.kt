/*
 * A profile-editing screen that shows the signed-in user's name, postal code, address and photo,
 * and sends changes to the server. setData copies the session user into the text fields and into
 * private address fields. An address picked in AddressSearch comes back through onActivityResult
 * and overwrites those fields. The save button reads the text fields, validates everything, fills
 * upValues and calls the view model with request type "edit-profile". The observer set up in
 * onCreate writes the same fields back into the session user on success, or shows an error dialog
 * on failure. Click listeners are removed while a child screen or request is pending, and put back
 * in onActivityResult or in the failure branch.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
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
import com.it.postman.dto.AddressDTO
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements UpdateDataView by supplying the view model, the upValues map and the pre/post hooks
 * that wrap each request.
 */
class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Cleared and refilled on every save; its keys are the form field names sent with the
     * "edit-profile" request.
     */
    override val upValues = HashMap<String, String>()
    /**
     * These hold the address currently on screen. setData seeds them from the session, and
     * onActivityResult replaces them. They reach the session user only after a successful update.
     */
    private var country = ""
    private var countryId = ""
    private var state = ""
    private var stateId = ""
    private var city = ""
    private var cityId = ""
    private var location = ""
    private var streetNo = ""
    private var firstName = ""
    private var lastName = ""
    /**
     * Coordinates stay 0.0 until setData or an address result sets them; they are sent as text, so
     * 12.5 becomes "12.5".
     */
    private var longitude = 0.0
    private var latitude = 0.0
    private var postalCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            // The view model must exist before initUpdateData runs, because that method observes
            // its successData.
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            initUpdateData()
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())
            // Kept in mgr so initView and onActivityResult can later hide the keyboard.
            mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)
        } catch (e: Exception) {
            // Any setup exception is printed and swallowed, so the fragment goes on to create its
            // view regardless.
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            super.onViewCreated(view, savedInstanceState)
            // The header is configured before the click listeners and data are wired up.
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initHeader() {
        // Returns quietly when the fragment is detached; otherwise the host is cast to
        // MainActivity, so this screen only works inside that activity.
        if (activity == null) return
        val mainAc = activity as MainActivity
        mainAc.setHeaderVisibility(View.VISIBLE)
        // The navigation drawer stays locked closed while the profile is being edited.
        mainAc.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mainAc.setHeaderTitle(getString(R.string.edit_profile))
    }

    private fun initView() {
        try {
            // A fresh progress dialog is created each time initView runs, including when
            // onActivityResult calls it again.
            dialogProgress = DialogProgress(requireActivity())
            (requireView().findViewById<View>(R.id.llChangeImage) as LinearLayout).setOnClickListener(this)
            (requireView().findViewById<View>(R.id.llLocation) as LinearLayout).setOnClickListener(this)
            (requireView().findViewById<View>(R.id.tvLocation) as TextView).setOnClickListener(this)
            (requireView().findViewById<View>(R.id.cvButton) as CardView).setOnClickListener(this)
            // Re-reads the session on every initView call, so a rerun after a non-address result
            // replaces unsaved text and address choices with session values.
            setData()
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds the tapped control by comparing the view's identity with each looked-up view, not by
     * comparing ids.
     */
    override fun onClick(v: View) {
        try {
            if (v === requireView().findViewById<View>(R.id.llChangeImage)) {
                // Clearing the listener stops a second tap from stacking another ChangePhoto;
                // onActivityResult sets it back.
                v.setOnClickListener(null)
                bundle = Bundle()
                fragment = ChangePhoto()
                // Results from ChangePhoto arrive in onActivityResult. Any request code other than
                // the address code, with non-null data, leads to initView.
                fragment!!.setTargetFragment(this@EditProfile, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "ChangePhoto")
            } else if (v === requireView().findViewById<View>(R.id.llLocation) ||
                    v === requireView().findViewById<View>(R.id.tvLocation)) {
                try {
                    // Returns without opening the picker until coarse location is granted;
                    // LOCATION_PERMISSION is the request code passed to the permission check.
                    if (!(checkPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), arrayOf(BaseInterface.LOCATION_PERMISSION)))) return
                    bundle = Bundle()
                    // The current address is sent as JSON only when one exists, marked with
                    // isChecked. With an empty location, AddressSearch gets an empty bundle.
                    if (location!!.isNotEmpty()) bundle!!.putString("json_data", Gson().toJson(
                            AddressDTO().also {
                                    it.isChecked = true
                                    it.location = location
                                    it.streetNo = streetNo
                                    it.latitude = latitude
                                    it.longitude = longitude
                                    it.country = country
                                    it.countryId = countryId
                                    it.state = state
                                    it.stateId = stateId
                                    it.city = city
                                    it.cityId = cityId }
                    ))
                    fragment = AddressSearch()
                    fragment!!.arguments = bundle
                    // Setting this fragment as the target lets AddressSearch return the chosen
                    // address through onActivityResult.
                    fragment!!.setTargetFragment(this@EditProfile, BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "AddressSearch")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (v === requireView().findViewById<View>(R.id.cvButton)) {
                // Only name and postal code are read from the inputs at save time; the address
                // parts come from the private fields.
                firstName = (requireView().findViewById<View>(R.id.etFirstName) as EditText).text.toString()
                lastName = (requireView().findViewById<View>(R.id.etLastName) as EditText).text.toString()
                postalCode = (requireView().findViewById<View>(R.id.etPostalCode) as EditText).text.toString()
                // isValid has already shown the dialog listing missing fields; re-attaching the
                // listener keeps the button usable.
                if (!isValid()) {
                    v.setOnClickListener(this)
                    return
                }
                // The button stays inactive until a response comes back; the failure branch of the
                // observer or onActivityResult restores it.
                v.setOnClickListener(null)
                upValues.clear()
                // Every field is sent on each save, whether or not it changed, together with the
                // session token.
                upValues["token"] = appSession!!.getUser()!!.token!!
                upValues["first_name"] = firstName!!
                upValues["last_name"] = lastName!!
                upValues["apt_floor"] = streetNo!!
                upValues["location"] = location!!
                upValues["latitude"] = latitude.toString()
                upValues["longitude"] = longitude.toString()
                upValues["city"] = city!!
                upValues["state"] = state!!
                upValues["state_id"] = stateId!!
                upValues["country"] = country!!
                upValues["country_id"] = countryId!!
                upValues["city_id"] = cityId!!
                upValues["postal_code"] = postalCode!!
                // Shows the progress dialog before the request; onPostUpdateData closes it when
                // the observer fires.
                checkPreUpdateData("edit-profile")
                updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "edit-profile")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the screen from the stored session user. A null in any user field throws at its !!,
     * and the catch then skips the rest of the method.
     */
    private fun setData() {
        try {
            (requireView().findViewById<View>(R.id.etFirstName) as EditText).setText(Utilities.upperCaseFirst(appSession!!.getUser()!!.firstName!!))
            (requireView().findViewById<View>(R.id.etLastName) as EditText).setText(Utilities.upperCaseFirst(appSession!!.getUser()!!.lastName!!))
            (requireView().findViewById<View>(R.id.etPostalCode) as EditText).setText(Utilities.upperCaseFirst(appSession!!.getUser()!!.postalCode!!))
            streetNo = appSession!!.getUser()!!.streetNo!!
            location = appSession!!.getUser()!!.location!!
            country = appSession!!.getUser()!!.country!!
            state = appSession!!.getUser()!!.state!!
            city = appSession!!.getUser()!!.city!!
            countryId = appSession!!.getUser()!!.countryId!!
            stateId = appSession!!.getUser()!!.stateId!!
            streetNo = appSession!!.getUser()!!.streetNo!!
            latitude = appSession!!.getUser()!!.latitude!!
            longitude = appSession!!.getUser()!!.longitude!!
            // The label is set only when a location exists. Street "Flat 2", location "Park Road",
            // city "Leeds", state "England" and country "UK" give "Flat 2, Park Road, Leeds,
            // England, UK". Without a street, that first part is dropped.
            if (location!!.isNotEmpty()) (requireView().findViewById<View>(R.id.tvLocation) as TextView).text =
                    if (streetNo!!.isNotEmpty())
                        Utilities.upperCaseFirst(streetNo + ", " + location + ", " + city + ", " + state + ", " + country)
                    else Utilities.upperCaseFirst(location + ", " + city + ", " + state + ", " + country)
            // The image URL is the session's base user-image URL joined with the image name.
            // default_circle is shown while loading and if loading fails.
            Glide.with(this).load(appSession!!.getUrls()!!.userImage + appSession!!.getUser()!!.image)
                    .error(R.drawable.default_circle)
                    .override((requireView().findViewById<View>(R.id.ivImage) as RoundedImageView).measuredWidth,
                            (requireView().findViewById<View>(R.id.ivImage) as RoundedImageView).measuredHeight)
                    .placeholder(R.drawable.default_circle)
                    .into((requireView().findViewById<View>(R.id.ivImage) as RoundedImageView))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registered once from onCreate and tied to this fragment's lifecycle, so one observer handles
     * every save response.
     */
    override fun initUpdateData() {
        try {
            updateDataViewModel!!.successData.observe(this, Observer<LiveDataResult> { t ->
                if (t!!.isSuccess) {
                    val user = appSession!!.getUser()
                    user!!.firstName = firstName
                    user.lastName = lastName
                    user.streetNo = streetNo
                    user.location = location
                    user.country = country
                    user.latitude = latitude
                    user.longitude = longitude
                    user.state = state
                    user.city = city
                    user.countryId = countryId
                    user.stateId = stateId
                    user.postalCode = postalCode
                    // After storing the user, the drawer data is refreshed, the server message is
                    // shown in a snack bar, and the screen is closed with a back press.
                    appSession!!.setUser(user)
                    (requireActivity() as MainActivity).resetNavigationData()
                    (requireActivity() as MainActivity).showSnackBar(t.message)
                    requireActivity().onBackPressed()
                } else {
                    // On failure the save button is re-enabled, so the user can retry after
                    // reading the dialog.
                    requireView().findViewById<View>(R.id.cvButton).setOnClickListener(this)
                    // Codes -1 and 400 show the server's own message, and the named codes show
                    // fixed strings. Any other code shows no dialog.
                    when (t.errorType) {
                        -1 -> dialogOK(requireActivity(), resources.getString(R.string.whoops),
                                t.result.getMessage()!!)
                        400 -> dialogOK(requireActivity(), resources.getString(R.string.whoops),
                                t.result.getMessage()!!)
                        BaseInterface.SERVER_ERROR -> dialogOK(requireActivity(), resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error))
                        BaseInterface.NETWORK_ERROR -> dialogOK(requireActivity(), resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error))
                        BaseInterface.USER_INFO_MISSING -> dialogOK(requireActivity(), resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing))
                        BaseInterface.BASE_URL_MISSING -> {
                            // Refresh the base URLs before reporting the server error
                            BaseUrlTask(requireActivity(), false).getData()
                            dialogOK(requireActivity(), resources.getString(R.string.whoops),
                                    resources.getString(R.string.server_error))
                        }
                    }
                }
                // The progress dialog is dismissed for both outcomes, after the success or error
                // handling above.
                onPostUpdateData(t.requestType!!)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun checkPreUpdateData(requestType: String) {
        // Any visible dialog is closed before a new one is made, so repeated saves never stack two
        // spinners.
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * Collects the label of every missing item, so one dialog lists them all. The photo is checked
     * against the session user's image, not a local field.
     */
    private fun isValid(): Boolean {
        var flag = true
        val list = ArrayList<String>()
        if (TextUtils.isEmpty(appSession!!.getUser()!!.image)) {
            list.add(resources.getString(R.string.profile_photo))
            flag = false
        }
        if (TextUtils.isEmpty(firstName)) {
            list.add(resources.getString(R.string.firstname))
            flag = false
        }
        if (TextUtils.isEmpty(lastName)) {
            list.add(resources.getString(R.string.lastname))
            flag = false
        }
        if (TextUtils.isEmpty(country)) {
            list.add(resources.getString(R.string.country))
            flag = false
        }
        if (TextUtils.isEmpty(state)) {
            list.add(resources.getString(R.string.state))
            flag = false
        }
        if (TextUtils.isEmpty(city)) {
            list.add(resources.getString(R.string.city))
            flag = false
        }
        if (TextUtils.isEmpty(postalCode)) {
            list.add(resources.getString(R.string.postal_code))
            flag = false
        }
        if (!flag) dialogValidation(requireActivity(), resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title), list)
        return flag
    }

    /**
     * When this screen was opened with a target, the caller gets RESULT_OK with an empty Intent as
     * this fragment is destroyed. Its data is therefore non-null but carries no extras.
     */
    override fun onDestroy() {
        try {
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Any returning child screen triggers this, so the header and the listeners cleared in onClick
     * are restored before the data is looked at.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null) return
        initHeader()
        requireView().findViewById<View>(R.id.cvButton).setOnClickListener(this)
        requireView().findViewById<View>(R.id.llChangeImage).setOnClickListener(this)
        // With no data, only the header and listeners are restored.
        if (data == null) return
        // Address picked in AddressSearch
        if (requestCode == BaseInterface.REQUEST_CODE_ON_ACTIVITY_RESULT_ADDRESS) {
            // The address is taken only when extras exist and contain "latitude"; otherwise the
            // previous address is kept.
            val extra = data.extras ?: return
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
            if (!extra.containsKey("latitude")) return
            // Coordinates arrive as strings and are parsed, so "18.52" becomes 18.52.
            latitude = extra.getString("latitude")!!.toDouble()
            longitude = extra.getString("longitude")!!.toDouble()
            country = extra.getString("country")!!
            countryId = extra.getString("country_id")!!
            stateId = extra.getString("state_id")!!
            state = extra.getString("state")!!
            city = extra.getString("city")!!
            cityId = extra.getString("city_id")!!
            location = extra.getString("location")!!
            streetNo = extra.getString("street_no")!!
            (requireView().findViewById<View>(R.id.tvLocation) as TextView).text =
                    if (streetNo!!.isNotEmpty())
                        // Unlike setData, this label is shown as received, without upperCaseFirst.
                        streetNo + ", " + location + ", " + city + ", " + state + ", " + country
                    else location + ", " + city + ", " + state + ", " + country
            // The keyboard is hidden once more after the label changes. Any other request code
            // runs initView, which reloads from the session.
            mgr!!.hideSoftInputFromWindow(requireView().windowToken, 0)
        } else initView()
    }
}
