/*
 * Collects bank payout details in one of two forms and sends them to the server through
 * UpdateDataViewModel. When the "type" argument is "nigeria", the short form is shown, with a bank
 * picker, a BVN number and a passport image; any other type shows the account, personal and
 * address cards. Submission follows a separate rule: "other" sends the long form and anything else
 * sends the short form. Country, state, city and bank choices all open CountrySearch dialogs that
 * share one listener, and selectionMode tells that listener which fields to fill. Bank list
 * fetches, passport uploads and submissions all go through fetchData with a request-type string,
 * and the single observer registered in initUpdateData routes each result by that string.
 */
package com.it.postman.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.CityDB
import com.it.postman.chat.DB.Entity.CountryDB
import com.it.postman.chat.DB.Entity.StateDB
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.AllBankListDTO
import com.it.postman.dto.BankInfoDTO
import com.it.postman.dto.CountryDTO
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.tasks.LoadAddressDataTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DatePickerFragment
import com.it.postman.util.ImageCompression
import com.it.postman.util.Utilities
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as its own click listener for every tappable view and as the UpdateDataView that brackets
 * each request with checkPreUpdateData and onPostUpdateData.
 */
class AddBankInfo: BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Created on the first date pick and then kept, so each later picker opens at the last chosen
     * date and onDateSet updates this same instance.
     */
    private var calendarDate: Calendar? = null
    override var updateDataViewModel : UpdateDataViewModel? = null
    /**
     * One shared request map for all three request types. It is cleared and refilled right before
     * each fetchData call, so values from one request never carry into the next.
     */
    override val upValues = hashMapOf<String, String>()
    /**
     * Path of the compressed copy of the cropped image, which is sent as "profile_image" in the
     * upload request.
     */
    private var imagePath = ""
    /**
     * Server-side file name of the passport image. It comes from the upload result or from
     * existing bank info, must be non-empty for isValidNigeria, and is sent as "passport".
     */
    private var imageName = ""

    /**
     * Set from the "type" argument. The value "nigeria" picks the layout in initView, while the
     * value "other" picks the read-and-validate branch in onClick and the gateway name.
     */
    private var type = ""
    private var bankName  = ""
    /**
     * Set only when a bank is chosen from the bank list dialog, taken from the code stored in that
     * entry's phoneCode.
     */
    private var bankCode = ""
    private var firstName  = ""
    private var lastName = ""
    private var email = ""
    private var mobileNo = ""
    private var dob = ""
    private var accountNo = ""
    private var routingNo = ""
    private var SSNNo = ""
    private var bankBVNNo = ""
    private var country = ""
    private var state = ""
    private var city = ""
    private var postalCode = ""
    private var addressLine1 = ""
    private var addressLine2 = ""
    /**
     * Must be non-empty before the state list can open. The location lookups keep it in
     * CountryDTO.phoneCode.
     */
    private var countryId = ""
    /**
     * Must be non-empty before the city list can open. It is cleared whenever a new country is
     * chosen.
     */
    private var stateId = ""
    private var cityId = ""
    private var bankInfoDto : BankInfoDTO? = null
    /**
     * Records which picker was opened last ("country", "state", "city" or "bankList") so the
     * shared onCompleteListener knows which fields a selection belongs to.
     */
    private var selectionMode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are required: every later access uses bundle!!, so a fragment created without
        // arguments throws here.
        bundle = arguments

        // The view model must exist before initUpdateData, because that method dereferences it to
        // register the result observer.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        initUpdateData()
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        if (bundle!!.containsKey("type")) {
            type = bundle!!.getString("type")!!
        }

        // An empty "json_data" string leaves bankInfoDto null, so the form starts blank.
        if (bundle!!.containsKey("json_data")) {
            val json = bundle!!.getString("json_data", "")
            if(json.isNotEmpty()){
                val gson = Gson()
                // The Type from BankInfoTypeToken tells Gson to build a BankInfoDTO from the JSON.
                val bankInfoType = BankInfoTypeToken().type
                this.bankInfoDto = gson.fromJson(json, bankInfoType)
            }
        }

        // Kept for onViewCreated, which uses it to hide the soft keyboard as soon as the view
        // exists.
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_bank_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            // Any exception from the keyboard, header or view setup is caught and printed, which
            // leaves the screen partly set up instead of crashing.
            mgr!!.hideSoftInputFromWindow(view.windowToken, 0) //Hide Keyboard
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns early when the fragment is detached. Otherwise it casts the host to MainActivity, so
     * this fragment assumes it is hosted there, then unlocks the drawer and sets the header title.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        val mainActivity = activity as MainActivity
        mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        mainActivity.setHeaderVisibility(View.VISIBLE)
        mainActivity.setHeaderTitle(getString(R.string.add_bank_info))

    }

    private fun initView(){
        try {
            // The institution row starts hidden, and only setDataByCountry with "Canada" shows it.
            // onClick and isValid read this visibility to decide whether an institution number is
            // required and appended.
            requireView().findViewById<LinearLayout>(R.id.llInstitution).visibility = View.GONE
            dialogProgress = DialogProgress(activity!!)
            // Every listener points to this fragment, and onClick tells the sources apart by
            // comparing the view against each findViewById result.
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvDateOfbirth).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvDateOfBirthNigeria).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvCity).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvCountry).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvState).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvBankCode).setOnClickListener(this)
            requireView().findViewById<RoundedImageView>(R.id.ivDocument).setOnClickListener(this)
            // The short form hides the three long-form cards and their headings and shows only the
            // card with the Nigeria heading.
            if(type == "nigeria"){
                requireView().findViewById<CardView>(R.id.cvAccountInfo).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAccountConst).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvPersonalInfo).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvPersonalConst).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvAddressInfo).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAddressConst).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvNigeriaConst).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvNigeriaInfo).visibility = View.VISIBLE
                // Existing data is prefilled only when it has a non-empty account number, so a DTO
                // without one behaves like a new entry.
                if(bankInfoDto != null){
                    if(bankInfoDto!!.accountNumber.isNotEmpty()){
                        bankName = bankInfoDto!!.bankName
                        // Taking the stored passport name lets an edit pass isValidNigeria without
                        // uploading the image again.
                        imageName = bankInfoDto!!.passport
                        requireView().findViewById<TextView>(R.id.tvBankCode).text = bankInfoDto!!.bankName
                        requireView().findViewById<EditText>(R.id.etFirstNameNigeria).setText(bankInfoDto!!.firstName)
                        requireView().findViewById<EditText>(R.id.etLastNameNigeria).setText(bankInfoDto!!.lastName)
                        requireView().findViewById<TextView>(R.id.tvDateOfBirthNigeria).text = bankInfoDto!!.dateOfBirth
                        requireView().findViewById<EditText>(R.id.etAccountNoNigeria).setText(bankInfoDto!!.accountNumber)
                        requireView().findViewById<EditText>(R.id.etBVNNoNigeria).setText(bankInfoDto!!.BVNNumber)
                        // The image URL is the session's passportImage base followed by the stored
                        // file name, and the default square image is shown while loading or on
                        // error.
                        Glide.with(this).load(appSession!!.urls!!.passportImage + bankInfoDto!!.passport)
                                .error(R.drawable.default_square).override(requireView().findViewById<RoundedImageView>(R.id.ivDocument).measuredWidth,
                                        requireView().findViewById<RoundedImageView>(R.id.ivDocument).measuredHeight)
                                .placeholder(R.drawable.default_square).into(requireView().findViewById<RoundedImageView>(R.id.ivDocument))
                    }
                }
            }else{
                requireView().findViewById<CardView>(R.id.cvAccountInfo).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAccountConst).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvPersonalInfo).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvPersonalConst).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cvAddressInfo).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAddressConst).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvNigeriaConst).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvNigeriaInfo).visibility = View.GONE
                // The long form prefills the text views and also the backing fields (country,
                // state, city and their ids), because onClick sends those fields and never reads
                // them back from the views.
                if(bankInfoDto != null){
                    if(bankInfoDto!!.accountNumber.isNotEmpty()){
                        bankName = bankInfoDto!!.bankName
                        requireView().findViewById<EditText>(R.id.etBankName).setText(bankInfoDto!!.bankName)
                        requireView().findViewById<EditText>(R.id.etAccountNo).setText(bankInfoDto!!.accountNumber)
                        requireView().findViewById<EditText>(R.id.etRoutingNo).setText(bankInfoDto!!.routingNumber)
                        requireView().findViewById<EditText>(R.id.etSSNCode).setText(bankInfoDto!!.ssnNumber)
                        // The SSN is locked once bank info exists, so an edit sends the stored
                        // value again.
                        requireView().findViewById<EditText>(R.id.etSSNCode).isEnabled = false
                        requireView().findViewById<TextView>(R.id.tvBankCode).text = bankInfoDto!!.bankName
                        requireView().findViewById<EditText>(R.id.etFirstName).setText(bankInfoDto!!.firstName)
                        requireView().findViewById<EditText>(R.id.etLastName).setText(bankInfoDto!!.lastName)
                        requireView().findViewById<EditText>(R.id.etEmail).setText(bankInfoDto!!.email)
                        requireView().findViewById<EditText>(R.id.etPhoneNo).setText(bankInfoDto!!.mobileNumber)
                        requireView().findViewById<TextView>(R.id.tvDateOfbirth).text = bankInfoDto!!.dateOfBirth
                        requireView().findViewById<TextView>(R.id.tvCountry).text = bankInfoDto!!.country
                        countryId = bankInfoDto!!.countryId
                        country = bankInfoDto!!.country
                        // The country picker is disabled only when both a country name and an id
                        // are stored. Without both, the user can still choose a country.
                        if(!TextUtils.isEmpty(country) && !TextUtils.isEmpty(countryId)){
                            requireView().findViewById<TextView>(R.id.tvCountry).isEnabled = false
                        }
                        requireView().findViewById<TextView>(R.id.tvState).text = bankInfoDto!!.state
                        stateId = bankInfoDto!!.stateId
                        state = bankInfoDto!!.state
                        city = bankInfoDto!!.city
                        requireView().findViewById<TextView>(R.id.tvCity).text = bankInfoDto!!.city
                        requireView().findViewById<EditText>(R.id.etPostalCode).setText(bankInfoDto!!.postalCode)
                        requireView().findViewById<EditText>(R.id.etAddress1).setText(bankInfoDto!!.addressLine1)
                        requireView().findViewById<EditText>(R.id.etAddress2).setText(bankInfoDto!!.addressLine2)

                        // This must run before the Canada split below, because it makes the
                        // institution row visible for Canada so the split value has a visible
                        // field to go into.
                        setDataByCountry(country)
                        // The stored Canada routing number is the transit number followed by a
                        // 3-character institution number, so "12345678" fills the transit field
                        // with "12345" and the institution field with "678". The stored value
                        // needs at least three characters.
                        if(country.equals("Canada", true)){
                            val routingNumber = bankInfoDto!!.routingNumber
                            requireView().findViewById<EditText>(R.id.etRoutingNo).setText(routingNumber.substring(0, routingNumber.length - 3))
                            requireView().findViewById<EditText>(R.id.etInstitution).setText(routingNumber.substring(routingNumber.length - 3))
                        }
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Relabels the address and routing fields for the chosen country: Canada gets state/province,
     * postal code and transit number, with the SSN row hidden and the institution row shown. Every
     * other country gets state, zip code and routing number, with the SSN row shown.
     */
    private fun setDataByCountry(country: String) {
        if(country.equals("Canada", true)){
            requireView().findViewById<TextView>(R.id.tvStateLabel).text = resources.getString(R.string
                    .state_province)
            requireView().findViewById<TextView>(R.id.tvState).hint = resources.getString(R.string
                    .state_province)
            requireView().findViewById<TextView>(R.id.tvPostalCode).text = resources.getString(R.string
                    .postal_code)
            requireView().findViewById<EditText>(R.id.etPostalCode).hint = resources.getString(R.string
                    .postal_code)
            requireView().findViewById<LinearLayout>(R.id.llSsn).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llInstitution).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvRoutingNo).text = resources.getString(R.string
                    .transit_no)
            requireView().findViewById<EditText>(R.id.etRoutingNo).hint = resources.getString(R.string
                    .transit_no_hint)
        }else{
            requireView().findViewById<TextView>(R.id.tvStateLabel).text = resources.getString(R.string.state)
            requireView().findViewById<TextView>(R.id.tvState).hint = resources.getString(R.string.state)
            requireView().findViewById<TextView>(R.id.tvPostalCode).text = resources.getString(R.string
                    .zip_code)
            requireView().findViewById<EditText>(R.id.etPostalCode).hint = resources.getString(R.string
                    .zip_code)
            requireView().findViewById<LinearLayout>(R.id.llSsn).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llInstitution).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tvRoutingNo).text = resources.getString(R.string
                    .routing_no)
            requireView().findViewById<EditText>(R.id.etRoutingNo).hint = resources.getString(R.string
                    .routing_no_hint)
        }

    }

    /**
     * A click on either date field opens the same picker, and onDateSet decides which field to
     * write by checking type.
     */
    override fun onClick(v: View) {
        try{
            if(v == requireView().findViewById<TextView>(R.id.tvDateOfbirth)){
                datePickerDialog()
            }else if(v == requireView().findViewById<TextView>(R.id.tvDateOfBirthNigeria)){
                datePickerDialog()
            }else if(v == requireView().findViewById<RoundedImageView>(R.id.ivDocument)){
                dialogImageChooser(activity!!)
            }else if(v ==requireView().findViewById<TextView>(R.id.tvCountry)){
                // The country listener is removed while the database query runs, so a second tap
                // cannot open a second dialog. loadCountryList puts the listener back when it
                // finishes.
                selectionMode = "country"
                v.setOnClickListener(null)
                loadCountryList()
            }else if(v == requireView().findViewById<TextView>(R.id.tvState)){
                selectionMode = "state"
                // selectionMode is set even when no dialog opens. That does no harm, because the
                // listener only reads it when a selection is completed.
                if(countryId.length > 0){
                    v.setOnClickListener(null)
                    loadStateList()
                }else{
                    Toast.makeText(activity!!, "Select your country first", Toast.LENGTH_SHORT).show()
                }
            }else if(v ==requireView().findViewById<TextView>(R.id.tvCity)){
                selectionMode = "city"
                if(stateId.length > 0){
                    v.setOnClickListener(null)
                    loadCityList()
                }else{
                    // The message uses the state field's hint in lower case, so for Canada it asks
                    // for the state/province instead of the state.
                    Toast.makeText(activity!!, "Select your ${requireView().findViewById<TextView>(R.id
                            .tvState).hint.toString().toLowerCase()} first", Toast.LENGTH_SHORT).show()
                }
            }else if(v == requireView().findViewById<TextView>(R.id.tvBankCode)){
                // Fetching the bank list only sends the token. The result goes to the observer,
                // which calls loadBankList.
                upValues.clear()
                upValues["token"] = appSession!!.user!!.token
                checkPreUpdateData("paystack-bankList")
                updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "paystack-bankList")
            }else if(v == requireView().findViewById<CardView>(R.id.cvButton)){
                // Values are read from the long-form views into the fields. Country, state and
                // city are not read here, because they are already in the fields from the pickers
                // or from prefilled data.
                if(type == "other"){
                    bankName = requireView().findViewById<EditText>(R.id.etBankName).text.toString()
                    firstName = requireView().findViewById<EditText>(R.id.etFirstName).text.toString()
                    lastName = requireView().findViewById<EditText>(R.id.etLastName).text.toString()
                    email = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
                    mobileNo = requireView().findViewById<EditText>(R.id.etPhoneNo).text.toString()
                    dob = requireView().findViewById<TextView>(R.id.tvDateOfbirth).text.toString()
                    accountNo = requireView().findViewById<EditText>(R.id.etAccountNo).text.toString()
                    routingNo = requireView().findViewById<EditText>(R.id.etRoutingNo).text.toString()
                    SSNNo = requireView().findViewById<EditText>(R.id.etSSNCode).text.toString()
                    postalCode = requireView().findViewById<EditText>(R.id.etPostalCode).text.toString()
                    addressLine1 = requireView().findViewById<EditText>(R.id.etAddress1).text.toString()
                    addressLine2 = requireView().findViewById<EditText>(R.id.etAddress2).text.toString()
                    // When validation fails, isValid has already shown the dialog, and returning
                    // here sends nothing.
                    if(!isValid()){
                        v.setOnClickListener(this)
                        return
                    }
                }else{
                    firstName = requireView().findViewById<EditText>(R.id.etFirstNameNigeria).text.toString()
                    lastName = requireView().findViewById<EditText>(R.id.etLastNameNigeria).text.toString()
                    accountNo = requireView().findViewById<EditText>(R.id.etAccountNoNigeria).text.toString()
                    dob = requireView().findViewById<TextView>(R.id.tvDateOfBirthNigeria).text.toString()
                    bankBVNNo = requireView().findViewById<EditText>(R.id.etBVNNoNigeria).text.toString()
                    bankName = requireView().findViewById<TextView>(R.id.tvBankCode).text.toString()
                    if(!isValidNigeria()){
                        v.setOnClickListener(this)
                        return
                    }
                }
                // Both forms build the same set of keys. Fields that the current form does not
                // read keep their current values, for example the address fields in the short
                // form.
                upValues.clear()
                upValues["token"] = appSession!!.user!!.token
                upValues["bank_name"] = bankName
                upValues["first_name"] = firstName
                upValues["last_name"] = lastName
                upValues["email"] = email
                upValues["mobile_number"] = mobileNo
                upValues["date_of_birth"] = dob
                upValues["account_number"] = accountNo
                // For Canada the institution number is appended to the transit number, so "12345"
                // and "678" are sent as "12345678". The long form reads routingNo again just
                // before this, so repeated submits do not add the digits twice.
                if(requireView().findViewById<LinearLayout>(R.id.llInstitution).visibility == View.VISIBLE){
                    routingNo += requireView().findViewById<EditText>(R.id.etInstitution).text.toString()
                }
                upValues["routing_number"] = routingNo
                upValues["ssn_number"] = SSNNo
                upValues["postal_code"] = postalCode
                upValues["address_line_1"] = addressLine1
                upValues["address_line_2"] = addressLine2
                upValues["country"] = country
                upValues["country_id"] = countryId
                upValues["state"] = state
                upValues["state_id"] = stateId
                upValues["city"] = city
                upValues["BVN_number"] = bankBVNNo
                upValues["passport"] = imageName
                upValues["city"] = city
                // The gateway type is "braintree" only for "other". Every other type sends
                // "paystack".
                if(type == "other"){
                    upValues["payment_getway_type"] = "braintree"
                }else{
                    upValues["payment_getway_type"] = "paystack"
                }

                // Shows the progress dialog before the request. The observer dismisses it through
                // onPostUpdateData when the result arrives.
                checkPreUpdateData("add-bankInfo")
                updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "add-bankInfo")
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * One listener serves all four pickers. CountrySearch returns a CountryDTO whose phoneCode
     * holds whichever id or code the loader put there.
     */
    private val onCompleteListener = object: CountrySearch.OnCompleteListener{
        override fun onComplete(countryDTO: CountryDTO) {
            when(selectionMode){
                "country" -> {
                    // Choosing a country clears the chosen state and city, so names from the old
                    // country are not sent. setDataByCountry then switches the labels and the
                    // routing and institution rows.
                    countryId = countryDTO.phoneCode
                    country = countryDTO.name
                    stateId = ""
                    state = ""
                    city = ""
                    setDataByCountry(country)
                }
                "state" -> {
                    // Choosing a new state clears the chosen city, because the old city may belong
                    // to a different state.
                    stateId = countryDTO.phoneCode
                    state = countryDTO.name
                    city = ""
                }
                "city" -> {
                    cityId = countryDTO.phoneCode
                    city = countryDTO.name
                }
                "bankList" -> {
                    bankCode = countryDTO.phoneCode
                    bankName = countryDTO.name
                    requireView().findViewById<TextView>(R.id.tvBankCode).text = bankName
                }
            }
            // The three location labels are rewritten from the fields after every branch,
            // including a bank selection, so each label always matches its field.
            requireView().findViewById<TextView>(R.id.tvCountry).text = country
            requireView().findViewById<TextView>(R.id.tvState).text = state
            requireView().findViewById<TextView>(R.id.tvCity).text = city
        }
    }

    /**
     * Reads all countries on an io thread and handles the result on the main thread. Only
     * countries whose stripeBank is "yes" are offered, each with its countryId in phoneCode.
     */
    private fun loadCountryList(){
        try {
            Observable.create(ObservableOnSubscribe<List<CountryDB>> {
                // The subscription is not kept, so nothing cancels this query if the fragment goes
                // away first.
                it.onNext(BaseDB.getInstance(activity!!)!!.countryDAO().getAllCountries())
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                        requireView().findViewById<TextView>(R.id.tvCountry).setOnClickListener(this)
                        LoadAddressDataTask(activity!!).getData()
                    }, onNext = {
                        val countryList = mutableListOf<CountryDTO>()
                        for(obj in it){
                            // Only countries whose stripeBank is "yes" (case-insensitive)
                            // can be picked.
                            if(obj.stripeBank.equals("yes", true)){
                                val dto = CountryDTO()
                                dto.phoneCode = obj.countryId
                                dto.name = obj.name
                                countryList.add(dto)
                            }
                        }
                        if(!countryList.isEmpty()){
                            val countrySearch = CountrySearch(activity!!, countryList, "address")
                            countrySearch.setOnCompleteListener(onCompleteListener)
                            countrySearch.show()
                        }else{
                            LoadAddressDataTask(activity!!).getData()
                        }
                        requireView().findViewById<TextView>(R.id.tvCountry).setOnClickListener(this)
                    })
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Works like loadCountryList but for the states of the selected countryId, with no stripeBank
     * filter. An empty result simply opens no dialog.
     */
    private fun loadStateList(){
        try {
            Observable.create(ObservableOnSubscribe<List<StateDB>> {
                it.onNext(BaseDB.getInstance(activity!!)!!.stateDAO().getAllStatesByCountry(countryId))
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { it.printStackTrace() }, onNext = {
                        val countryList = mutableListOf<CountryDTO>()
                        for(obj in it){
                            val dto = CountryDTO()
                            dto.phoneCode = obj.stateId
                            dto.name = obj.name
                            countryList.add(dto)
                        }
                        if(!countryList.isEmpty()){
                            // The picker titled "Select State" puts the stateId into phoneCode,
                            // and onCompleteListener then stores it as stateId.
                            val countrySearch = CountrySearch(activity!!, countryList, "address", "Select State")
                            countrySearch.setOnCompleteListener(onCompleteListener)
                            countrySearch.show()
                        }
                        requireView().findViewById<TextView>(R.id.tvState).setOnClickListener(this)
                    })
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Works like loadStateList but for the cities of the selected stateId. The cityId travels in
     * phoneCode.
     */
    private fun loadCityList(){
        try {
            Observable.create(ObservableOnSubscribe<List<CityDB>> {
                it.onNext(BaseDB.getInstance(activity!!)!!.cityDAO().getAllCitiesByState(stateId))
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { it.printStackTrace() }, onNext = {
                        val countryList = mutableListOf<CountryDTO>()
                        for(obj in it){
                            val dto = CountryDTO()
                            dto.phoneCode = obj.cityId
                            dto.name = obj.name
                            countryList.add(dto)
                        }
                        if(!countryList.isEmpty()){
                            val countrySearch = CountrySearch(activity!!, countryList, "address", "Select city")
                            countrySearch.setOnCompleteListener(onCompleteListener)
                            countrySearch.show()
                        }
                        requireView().findViewById<TextView>(R.id.tvCity).setOnClickListener(this)
                    })
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Registers the one observer that handles every request made by this fragment. Successful
     * results are routed by requestType, failures by errorType, and the progress dialog is
     * dismissed at the end in both cases.
     */
    override fun initUpdateData() {
        try{
            val observer = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    if(result.requestType == "paystack-bankList"){
                        // The bank list result is cast to AllBankListDTO and handed to
                        // loadBankList to open the picker.
                        val bankList = result.result.data as AllBankListDTO
                        loadBankList(bankList)
                    }else if(result.requestType == "multi-part-upload-file"){
                        // The returned file name becomes imageName, which is later sent as
                        // "passport". The preview then loads that name from the session's
                        // passportImage base URL.
                        imageName = result.result.fileName
                        Glide.with(this).load(appSession!!.urls!!.passportImage + imageName)
                                .error(R.drawable.default_square).override(requireView().findViewById<RoundedImageView>(R.id.ivDocument).measuredWidth,
                                        requireView().findViewById<RoundedImageView>(R.id.ivDocument).measuredHeight)
                                .placeholder(R.drawable.default_square)
                                .into(requireView().findViewById<RoundedImageView>(R.id.ivDocument))
                    } else{
                        val user = appSession!!.user!!
                        user.bankId =  "123546"
                        appSession!!.user = user
                        clearBackStack("BankInfoSelectCountry")
                        (activity as MainActivity).showSnackBar(result.message)
                        activity!!.onBackPressed()
                    }
                } else {
                    // A 400 response and error type -1 both show the server's own message. Error
                    // types not listed here show no dialog.
                    when(result.errorType){
                        BaseInterface.NETWORK_ERROR -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R
                                    .string.network_error))
                        }
                        // BASE_URL_MISSING also refreshes the base URLs through BaseUrlTask before
                        // the server error is shown.
                        BaseInterface.BASE_URL_MISSING -> {
                            // Base URL refresh is started in the background, and the user still
                            // sees the server error.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R
                                    .string.server_error))
                        }
                        -1 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        }
                        400 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        }
                        BaseInterface.USER_INFO_MISSING -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R
                                    .string.user_info_missing))
                        }
                        BaseInterface.SERVER_ERROR -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R
                                    .string.server_error))
                        }
                    }
                }
                // This runs after both success and failure, so the progress dialog shown by
                // checkPreUpdateData is always dismissed.
                onPostUpdateData(result.requestType)
            }
            // The fragment is the lifecycle owner, so results are delivered only while it is
            // started.
            updateDataViewModel!!.successData.observe(this, observer)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * bankList must not be null. An empty list returns before selectionMode changes, so no picker
     * opens and the previous mode stays.
     */
    private fun loadBankList(bankList: AllBankListDTO) {
        val bankArray = bankList.bankList
        if (bankArray!!.isEmpty()) return
        // "bankList" makes onCompleteListener store the chosen code and name and write the name
        // into the bank picker label.
        selectionMode = "bankList"
        val list = mutableListOf<CountryDTO>()
        for(obj in bankArray){
            val country = CountryDTO()
            // The bank's code goes into phoneCode so that onCompleteListener can read it back as
            // bankCode.
            country.phoneCode = obj.code
            country.name = obj.name
            list.add(country)
        }
        if(!list.isEmpty()){
            val countrySearch = CountrySearch(activity!!, list, "address", "Select Bank")
            countrySearch.setOnCompleteListener(onCompleteListener)
            countrySearch.show()
        }
    }

    /**
     * Any progress dialog still showing is dismissed before a new one is created, so at most one
     * is visible even when requests overlap.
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
     * Replaces the fragment's bundle field with an empty Bundle for the picker's arguments. The
     * real arguments were already read in onCreate.
     */
    private fun datePickerDialog() {
        if (calendarDate == null) {
            calendarDate = Calendar.getInstance()
        }
        bundle = Bundle()
        val datePickerFragment: DatePickerFragment = DatePickerFragment.newInstance(activity!!, calendarDate!!, onDateSetListener)
        datePickerFragment.arguments = bundle
        datePickerFragment.show(fragmentManager!!, "datePicker")
    }

    /**
     * Ignores callbacks from a picker that is not on screen. Calendar months start at 0, so year
     * 1990, monthOfYear 0 and dayOfMonth 5 become "1990-01-05".
     */
    private val onDateSetListener = object: DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            if (!view.isShown) {
                return
            }
            calendarDate!!.set(Calendar.YEAR, year)
            calendarDate!!.set(Calendar.MONTH, monthOfYear)
            calendarDate!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            dob = simpleDateFormat.format(calendarDate!!.time)
            // Only "other" writes to the long-form date field. Every other type writes to the
            // short-form field, which matches how onClick decides which form to read.
            if(type == "other"){
                requireView().findViewById<TextView>(R.id.tvDateOfbirth).text = dob
            }else{
                requireView().findViewById<TextView>(R.id.tvDateOfBirthNigeria).text = dob
            }

        }

    }

    /**
     * Before being destroyed, tells a target fragment that set a request code that it finished
     * with RESULT_OK and an empty Intent, so the caller can react when this screen closes.
     */
    override fun onDestroy() {
        try{
            if (targetFragment != null && targetRequestCode != 0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())

            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Handles three image results in a chain: GALLERY and CAMERA pass a URI to performCrop, and
     * CROP compresses the image and uploads it. Results that are not RESULT_OK, or that arrive
     * while detached, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (activity == null) {
                return
            }
            if (resultCode == Activity.RESULT_OK) {

                // The header is set up again because returning from an external picker or crop
                // screen may have changed it.
                initHeader()

                // CROP: crop result, GALLERY: gallery pick, CAMERA: camera capture
                if (requestCode == BaseInterface.CROP && resultCode == Activity.RESULT_OK) {
                    try {
                        // Looks for an image file in this order: cropPicturePath, then the
                        // session's cropImagePath, then picturePath, then the session's filePath.
                        // The first value that names an existing file is used.
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) {
                            cropPicturePath = appSession!!.cropImagePath
                        }
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) {
                            cropPicturePath = picturePath
                        }
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile) {
                            cropPicturePath = appSession!!.filePath
                        }

                        if (!TextUtils.isEmpty(cropPicturePath) && File(cropPicturePath).isFile) {

                            // The output name is "COMPRESS_" followed by the day, month
                            // abbreviation and year, then hours, minutes and seconds, so names
                            // differ from second to second.
                            val outputFileName = "COMPRESS_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) + ".jpg"
                            val newFile = utilities!!.getNewFile("/Postman/Compress", outputFileName)
                            FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", newFile)

                            val filepath = newFile.path
                            // ImageCompression reads the cropped file and writes to filepath. Its
                            // return value is what gets uploaded.
                            imagePath = ImageCompression().compressImage(cropPicturePath, filepath)

                            // The upload request sends type "passport" with the compressed path.
                            // The observer's "multi-part-upload-file" branch then stores the
                            // returned file name.
                            upValues.clear()
                            upValues["type"] = "passport"
                            upValues["profile_image"] = imagePath

                            checkPreUpdateData("multi-part-upload-file")
                            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "multi-part-upload-file")
                        } else {
                            Toast.makeText(activity!!, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                    }

                } else if (requestCode == BaseInterface.GALLERY && resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return
                    }
                    try {
                        if (data.data == null) {
                            return
                        }
                        var uri: Uri? = data.data
                        if (uri != null) {
                            // If the content URI cannot be turned into an absolute path, the URI's
                            // own path is used instead. The result is saved in the session so the
                            // CROP fallback chain can find it.
                            picturePath = utilities!!.getAbsolutePath(uri)
                            if (TextUtils.isEmpty(picturePath)) {
                                picturePath = uri.path!!
                            }
                            appSession!!.filePath = picturePath

                            // Looks up the MediaStore row whose DATA column equals the path. If
                            // one exists, the URI is rebuilt as the external images URI plus that
                            // row's id before cropping.
                            val cursor = activity!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + "=? ",
                                    arrayOf(picturePath), null)
                            if (cursor != null && cursor.moveToFirst()) {
                                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                                uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id)
                                cropPicturePath = uri!!.path!!
                            }
                            cursor!!.close()
                            performCrop(activity!!, uri!!)
                        } else {
                            Toast.makeText(activity!!, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                    }

                } else if (requestCode == BaseInterface.CAMERA && resultCode == Activity.RESULT_OK) {
                    try {
                        // An empty picturePath is treated as a failed capture.
                        if (TextUtils.isEmpty(picturePath)) {
                            Toast.makeText(activity!!, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                        } else {
                            // The captured file is shared through a FileProvider URI whose
                            // authority is the package name plus ".provider", and that URI is
                            // passed to performCrop.
                            val picture = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", File(picturePath))
                            cropPicturePath = picture.path!!
                            performCrop(activity!!, picture)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checks every long-form field instead of stopping at the first problem. All missing or
     * invalid field titles go into one validation dialog.
     */
    private fun isValid(): Boolean {
        var valid = true
        val fieldListTitle = arrayListOf<String>()
        if (TextUtils.isEmpty(bankName)) {
            fieldListTitle.add(resources.getString(R.string.bank_name))
            valid = false
        }

        if (TextUtils.isEmpty(firstName)) {
            fieldListTitle.add(resources.getString(R.string.firstname))
            valid = false
        }

        if (TextUtils.isEmpty(lastName)) {
            fieldListTitle.add(resources.getString(R.string.lastname))
            valid = false
        }
        if (TextUtils.isEmpty(email)) {
            fieldListTitle.add(resources.getString(R.string.email_address))
            valid = false
        } else {
            if (!utilities!!.checkEmail(email)) {
                fieldListTitle.add(resources.getString(R.string.email_invalid))
                valid = false
            }
        }
        if (TextUtils.isEmpty(mobileNo)) {
            fieldListTitle.add(resources.getString(R.string.mobile_number))
            valid = false
        } else {
            // Only length is checked here, so "1234567" (7 characters) fails and "12345678"
            // passes.
            if (mobileNo.length < 8) {
                fieldListTitle.add(resources.getString(R.string.mobile_number_invalid))
                valid = false
            }
        }

        if (TextUtils.isEmpty(dob)) {
            fieldListTitle.add(resources.getString(R.string.date_of_birth))
            valid = false
        }

        if (TextUtils.isEmpty(accountNo)) {
            fieldListTitle.add(resources.getString(R.string.account_no))
            valid = false
        }

        if (TextUtils.isEmpty(routingNo)) {
            // The title comes from the routing label, so for Canada the dialog names the transit
            // number.
            fieldListTitle.add(requireView().findViewById<TextView>(R.id.tvRoutingNo).text.toString())
            valid = false
        }

        // The institution number is required only while its row is visible, which means only when
        // Canada is selected.
        if (requireView().findViewById<LinearLayout>(R.id.llInstitution).visibility == View.VISIBLE) {
            if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etInstitution).text.toString())) {
                fieldListTitle.add(resources.getString(R.string.institution))
                valid = false
            }
        }

        if (TextUtils.isEmpty(country)) {
            fieldListTitle.add(resources.getString(R.string.country))
            valid = false
        }

        if (TextUtils.isEmpty(state)) {
            // The state title comes from the field's hint, which is "state/province" for Canada.
            fieldListTitle.add(requireView().findViewById<TextView>(R.id.tvState).hint.toString())
            valid = false
        }

        if (TextUtils.isEmpty(city)) {
            fieldListTitle.add(resources.getString(R.string.city))
            valid = false
        }

        if (TextUtils.isEmpty(postalCode)) {
            fieldListTitle.add(requireView().findViewById<EditText>(R.id.etPostalCode).hint.toString())
            valid = false
        }

        if (!valid) {
            dialogValidation(activity!!, resources.getString(R.string.validation_title),
                    resources.getString(R.string.validation_sub_title), fieldListTitle)
        }
        return valid
    }

    /**
     * Validates the short form in the same way. It also requires imageName, so a passport image
     * must be uploaded or already stored.
     */
    private fun isValidNigeria(): Boolean {
        var valid = true
        val fieldListTitle = arrayListOf<String>()

        if (TextUtils.isEmpty(firstName)) {
            fieldListTitle.add(resources.getString(R.string.firstname))
            valid = false
        }

        if (TextUtils.isEmpty(lastName)) {
            fieldListTitle.add(resources.getString(R.string.lastname))
            valid = false
        }

        if (TextUtils.isEmpty(dob)) {
            fieldListTitle.add(resources.getString(R.string.date_of_birth))
            valid = false
        }

        if (TextUtils.isEmpty(bankName)) {
            fieldListTitle.add(resources.getString(R.string.bank_name))
            valid = false
        }

        if (TextUtils.isEmpty(accountNo)) {
            fieldListTitle.add(resources.getString(R.string.account_no))
            valid = false
        }

        if (TextUtils.isEmpty(bankBVNNo)) {
            fieldListTitle.add(resources.getString(R.string.bank_bvn_number))
            valid = false
        }

        if (TextUtils.isEmpty(imageName)) {
            fieldListTitle.add(resources.getString(R.string.upload_passport))
            valid = false
        }

        if (!valid) {
            dialogValidation(activity!!, resources.getString(R.string.validation_title),
                    resources.getString(R.string.validation_sub_title), fieldListTitle)
        }
        return valid
    }

}
