/*
 * Collects card details from a payment form, charges the order's sending cost through the Paystack
 * SDK, then asks the server to verify the payment through UpdateDataViewModel. The order comes in
 * as JSON in the fragment arguments and is parsed in onCreate. Tapping the expiry row starts a
 * two-step picker: a month dialog, then a year dialog, both reporting to one listener whose branch
 * is picked by selectionMode. A progress dialog is shown before the charge and replaced before
 * verification. It is dismissed by the charge callbacks or by the observer that initUpdateData
 * registers, which must exist before fetchData is called.
 */
package com.it.postman.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import co.paystack.android.Paystack
import co.paystack.android.PaystackSdk
import co.paystack.android.Transaction
import co.paystack.android.model.Card
import co.paystack.android.model.Charge
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CountryDTO
import com.it.postman.dto.OrderDTO
import com.it.postman.roundview.RoundEditText
import com.it.postman.roundview.RoundLinearLayout
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.tasks.LoadAddressDataTask
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities
import java.lang.reflect.Type
import java.util.Calendar

class Payment : BaseFragment(), View.OnClickListener, UpdateDataView {
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters for the verification call; cleared and refilled in onSuccess so keys from
     * an earlier request never leak into the next one.
     */
    override val upValues = hashMapOf<String, String>()
    /**
     * Snapshot of the form, read only when the pay button is tapped; expiryMonth and expiryYear
     * are also set by the picker listener.
     */
    private var cardName: String = ""
    private var cardNumber: String = ""
    private var expiryMonth: String = ""
    private var expiryYear: String = ""
    private var cvv: String = ""
    /**
     * Either "month" or "year"; tells onCompleteListener which picker produced the selection, so
     * it must be set before a dialog opens.
     */
    private var selectionMode: String = ""
    /**
     * Stays a default OrderDTO when the arguments carry no "json_data"; its cost, id and
     * referenceId feed both the charge and the verification request.
     */
    private var orderDto = OrderDTO()


    /**
     * Uses activity!!, so the fragment must be attached when it is created; a missing "json_data"
     * key leaves orderDto unchanged rather than failing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateDataViewModel =
            ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        bundle = arguments
        bundle?.let {
            if (it.containsKey("json_data")) {
                it.getString("json_data")?.let { item ->
                    val type: Type = object : TypeToken<OrderDTO>() {}.type
                    orderDto = Gson().fromJson(item, type)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.payment, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUpdateData runs first so the result observer is registered before any verification
        // request can post a result.
        initUpdateData()
        initHeader()
        initView()
    }

    private fun initHeader() {
        (activity as MainActivity).setHeaderVisibility(View.VISIBLE)
        val str: String = getString(R.string.payment)
        (activity as MainActivity).setHeaderTitle(str)
    }

    private fun initView() {
        try {
            requireView().findViewById<RoundLinearLayout>(R.id.rllDate)
                .setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvButton)
                .setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Views are compared by looking them up again on each click. The pay path reads every field,
     * checks for blanks, then lets the SDK's Card.isValid judge the number, expiry and CVV before
     * charging.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<RoundLinearLayout>(R.id.rllDate)) {
            selectionMode = "month"
            monthList()
        } else if (v == requireView().findViewById<CardView>(R.id.cvButton)) {
            cardName =
                requireView().findViewById<RoundEditText>(R.id.retCardHolderName).text.toString()
            cardName = cardName.trim()
            cardNumber =
                requireView().findViewById<RoundEditText>(R.id.retCardNumber).text.toString()
            expiryMonth = requireView().findViewById<TextView>(R.id.tvExpiryMonth).text.toString()
            expiryYear = requireView().findViewById<TextView>(R.id.tvExpiryYear).text.toString()
            cvv = requireView().findViewById<RoundEditText>(R.id.retCVV).text.toString()
            if (isValid()) {
                PaystackSdk.setPublicKey(getString(R.string.paystack_public_sdk))
                val card = Card(
                    cardNumber.trim(),
                    expiryMonth.toInt(),
                    expiryYear.toInt(),
                    cvv
                )
                if (card.isValid) {
                    // Opens the progress dialog before charging; every charge callback and the
                    // catch below dismiss it again.
                    checkPreUpdateData()
                    performCharge(card)
                } else {
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        "Invalid card details"
                    )
                }
            } else {
                requireView().setOnClickListener(this)
            }
        }
    }

    /**
     * The amount is sent in the currency's smallest unit, so the cost is multiplied by 100 and
     * rounded: a cost of 1500.5 becomes 150050. The order's referenceId is reused as the charge
     * reference, and the verification request sends the same value.
     */
    private fun performCharge(card: Card) {
        try {
            val charge = Charge()
            charge.card = card
            charge.amount = Math.round(orderDto.estimateSendingCost.toDouble() * 100).toInt()
            charge.email = appSession!!.user!!.email
            charge.currency = "NGN"
            charge.reference = orderDto.referenceId
            PaystackSdk.chargeCard(
                activity!!,
                charge,
                object : Paystack.TransactionCallback {
                    // On a successful charge the server is asked to verify it. checkPreUpdateData
                    // replaces the progress dialog, and the answer arrives through the observer
                    // set up in initUpdateData rather than here.
                    override fun onSuccess(transaction: Transaction?) {
                        upValues.clear()
                        upValues["token"] = appSession!!.user!!.token
                        upValues["package_id"] = orderDto.id
                        upValues["reference_id"] = orderDto.referenceId
                        checkPreUpdateData("verify-paystack-payment")
                        updateDataViewModel!!.fetchData(
                            upValues,
                            appSession!!,
                            utilities!!,
                            "verify-paystack-payment"
                        )
                    }

                    // In this code, reaching beforeValidate ends the flow: the spinner is
                    // dismissed and a generic error is shown.
                    override fun beforeValidate(transaction: Transaction?) {
                        onPostUpdateData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.something_went_wrong)
                        )
                    }

                    override fun onError(error: Throwable?, transaction: Transaction?) {
                        onPostUpdateData()
                        // error is force-unwrapped, so a null throwable from the SDK would throw
                        // here instead of showing the dialog.
                        error!!.printStackTrace()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            error.message ?: resources.getString(R.string.something_went_wrong)
                        )
                    }
                })
        } catch (e: Exception) {
            onPostUpdateData()
            e.printStackTrace()
        }
    }

    /**
     * Each entry keeps the two-digit month number in phoneCode, which the listener copies into
     * expiryMonth, and the label in name, which the dialog shows. The rllDate listener is
     * re-attached after the dialog opens.
     */
    private fun monthList() {
        val mCityList = arrayListOf<CountryDTO>()
        mCityList.add(CountryDTO().apply {
            phoneCode = "01"
            name = "Jan"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "02"
            name = "Feb"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "03"
            name = "Mar"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "04"
            name = "Arp"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "05"
            name = "May"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "06"
            name = "Jun"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "07"
            name = "Jul"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "08"
            name = "Aug"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "09"
            name = "Sept"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "10"
            name = "Oct"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "11"
            name = "Nov"
        })
        mCityList.add(CountryDTO().apply {
            phoneCode = "12"
            name = "Dec"
        })
        if (mCityList.isNotEmpty()) {
            val cityDialog = CountrySearch(activity!!, mCityList, "month", "Expiry Month")
            cityDialog.setOnCompleteListener(onCompleteListener)
            cityDialog.show()
        } else {
            LoadAddressDataTask(activity!!).getData()
        }
        requireView().findViewById<RoundLinearLayout>(R.id.rllDate).setOnClickListener(this)
    }

    /**
     * Offers twenty years, from the current calendar year up to nineteen years later. Only name is
     * set, and the year branch of the listener reads the two-digit expiry from it.
     */
    private fun yearList() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val mCityList = arrayListOf<CountryDTO>()
        for (i in 0 until 20) {
            mCityList.add(CountryDTO().apply {
                name = (year + i).toString()
            })
        }
        if (mCityList.isNotEmpty()) {
            val cityDialog = CountrySearch(activity!!, mCityList, "month", "Expiry Year")
            cityDialog.setOnCompleteListener(onCompleteListener)
            cityDialog.show()
        } else {
            LoadAddressDataTask(activity!!).getData()
        }
        requireView().findViewById<RoundLinearLayout>(R.id.rllDate).setOnClickListener(this)
    }

    /**
     * Checks every field instead of stopping at the first blank one, so a single dialog lists all
     * missing items. Whitespace-only input counts as empty.
     */
    private fun isValid(): Boolean {
        var isValid = true
        val msg: ArrayList<String> =
            arrayListOf()
        if (cardName.trim().isEmpty()) {
            isValid = false
            msg.add(resources.getString(R.string.card_holder_name))
        }
        if (cardNumber.trim().isEmpty()) {
            isValid = false
            msg.add(resources.getString(R.string.card_number))
        }
        if (expiryMonth.trim().isEmpty()) {
            isValid = false
            msg.add(resources.getString(R.string.select_expiry_month))
        }
        if (expiryYear.trim().isEmpty()) {
            isValid = false
            msg.add(resources.getString(R.string.select_expiry_year))
        }
        if (cvv.trim().isEmpty()) {
            isValid = false
            msg.add(resources.getString(R.string.security_code))
        }
        if (!isValid) {
            dialogValidation(activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title), msg
            )
        }
        return isValid
    }

    /**
     * A month pick stores the number, switches selectionMode to "year" and opens the year dialog
     * at once, so the two selections always come as a pair. A year pick keeps the characters at
     * index 2 and 3 of the four-digit name.
     */
    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            when (selectionMode) {
                "month" -> {
                    requireView().findViewById<TextView>(R.id.tvExpiryMonth).text =
                        countryDTO.phoneCode
                    expiryMonth = countryDTO.phoneCode
                    selectionMode = "year"
                    yearList()
                }
                "year" -> {
                    // Keep the last two digits of the four-digit year
                    requireView().findViewById<TextView>(R.id.tvExpiryYear).text =
                        countryDTO.name[2].toString() + "" + countryDTO.name[3]
                    expiryYear = countryDTO.name[2].toString() + "" + countryDTO.name[3]
                }
            }
        }
    }

    /**
     * On success, clears the back stack up to "MyCardList", shows the server message and navigates
     * back. On failure, it re-attaches the pay button's listener and maps errorType to a message.
     * Codes other than the six listed show no dialog. onPostUpdateData runs in every case to close
     * the spinner.
     */
    override fun initUpdateData() {
        try {
            val nameObserver = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    clearBackStack("MyCardList")
                    (activity as MainActivity).showSnackBar(result.message)
                    activity!!.onBackPressed()
                } else {
                    requireView().findViewById<CardView>(R.id.cvButton)
                        .setOnClickListener(this)
                    when (result.errorType) {
                        -1 -> {
                            // For -1 and 400 the server's own message is shown, not a fixed
                            // string.
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                result.result.message
                            )
                        }
                        400 -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                result.result.message
                            )
                        }
                        404 -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        3 -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.network_error)
                            )
                        }
                        4 -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing)
                            )
                        }
                        5 -> {
                            // Code 5 also starts BaseUrlTask before showing the server error.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                    }
                }
                onPostUpdateData(result.requestType)
            }
            // Registered through observeOnce with updateDataViewModel!!, so the view model must
            // already exist from onCreate.
            observeOnce(updateDataViewModel!!.successData, nameObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any progress dialog still showing is dismissed before a new one is created, so repeated
     * calls leave one dialog on screen. requestType is not used.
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
     * Safe to call when no dialog was ever created or it is already closed; requestType is not
     * used.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    override fun onDestroy() {
        try {
            // Whenever a target fragment with a non-zero request code is set, it receives
            // RESULT_OK with an empty Intent, whatever the payment outcome was. super.onDestroy
            // sits inside the same try, so an exception from the callback skips it.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(
                    targetRequestCode, Activity.RESULT_OK, Intent()
                )
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returning from another screen re-applies the header title and re-attaches the click
     * listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }
}
