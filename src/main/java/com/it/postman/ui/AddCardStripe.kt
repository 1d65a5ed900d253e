/*
 * Collects a payment card's holder name, number, expiry and security code, checks them, and
 * submits them as an "add-card" request through UpdateDataViewModel. Expiry is picked in two
 * chained CountrySearch dialogs. Tapping the date row opens a month list, and the shared
 * onCompleteListener opens the year list once a month is chosen, switching on selectionMode. The
 * submit button first checks for blank fields, then checks the card with the Paystack Card model,
 * then fills upValues and shows a progress dialog before fetching. The observer set up in
 * onViewCreated handles the outcome and, on success, records the new card id, which onDestroy
 * hands back to the target fragment with isUpdate.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import co.paystack.android.model.Card
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.CountrySearch
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CardDTO
import com.it.postman.dto.CountryDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.tasks.LoadAddressDataTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.payment.view.*
import java.util.Calendar

class AddCardStripe : BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Set only after a successful add-card response. onDestroy passes it to the target fragment as
     * "isUpdate", so the caller can tell whether a card was saved.
     */
    private var isUpdate = false

    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters for add-card. The map is cleared and refilled on each submission, so
     * values from an earlier attempt are not sent again.
     */
    override val upValues: HashMap<String, String> = HashMap()

    private var cardName = ""
    private var cardNumber = ""
    private var expiryMonth = ""
    private var expiryYear = ""
    private var cvv = ""

    /**
     * Tells which expiry list is open, "month" or "year". The shared completion listener reads it
     * to decide which field a pick fills and whether to open the next list.
     */
    private var selectionMode = ""

    /**
     * Empty until a success response carries card data, then returned to the target fragment as
     * "card_id".
     */
    private var cardId = ""

    /**
     * Month and year picks reuse CountryDTO. For months, phoneCode holds the two-digit number and
     * name holds the label; for years, name holds the four-digit year.
     */
    private val onCompleteListener = object : CountrySearch.OnCompleteListener {
        override fun onComplete(countryDTO: CountryDTO) {
            when (selectionMode) {
                "month" -> {
                    // Both the label and expiryMonth get the numeric code, e.g. "09" rather than
                    // "Sept". This matters because submission reads the month back from this
                    // label.
                    requireView().tvExpiryMonth.text = countryDTO.phoneCode
                    expiryMonth = countryDTO.phoneCode

                    // Choosing a month immediately opens the year picker, so one tap on the date
                    // row sets both parts.
                    selectionMode = "year"
                    yearList()
                }

                "year" -> {
                    // keep only the last two digits of the year
                    requireView().tvExpiryYear.text = "" + countryDTO.name[2] + countryDTO.name[3]
                    // For a picked year "2031" this gives "31", the same value shown in the label
                    // that submission reads later.
                    expiryYear = "" + countryDTO.name[2] + countryDTO.name[3]
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateDataViewModel = ViewModelProviders.of(this)[UpdateDataViewModel::class.java]
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        bundle = arguments
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.payment, container, false)
    }

    /**
     * The observer is registered before the click listeners are set, so it is in place before any
     * submit can happen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUpdateData()
        initHeader()
        initView()
    }

    private fun initHeader() {
        (activity as MainActivity).apply {
            setHeaderVisibility(View.VISIBLE)
            setHeaderTitle(getString(R.string.payment))
        }
    }

    private fun initView() {
        try {
            requireView().rllDate.setOnClickListener(this)
            requireView().cvButton.setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().rllDate -> {
                selectionMode = "month"
                monthList()
            }

            requireView().cvButton -> {
                // Fields are re-read from the views on each tap, so the expiry values come from
                // the labels set by the pickers rather than from the cached fields.
                cardName = requireView().retCardHolderName.text.toString().trim()
                cardNumber = requireView().retCardNumber.text.toString()

                expiryMonth = requireView().tvExpiryMonth.text.toString()
                expiryYear = requireView().tvExpiryYear.text.toString()
                cvv = requireView().retCVV.text.toString()

                // The blank-field check shows its own dialog listing every missing item and stops
                // here, before any number is parsed.
                if (!isValid()) {
                    requireView().setOnClickListener(this)
                    return
                } else if (Card(cardNumber.trim(), expiryMonth.toInt(), expiryYear.toInt(), cvv).isValid) {
                    addCard()
                    return
                } else {
                    dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        "Invalid card details"
                    )
                    return
                }
            }
        }
    }

    /**
     * The token comes from the session user. checkPreUpdateData shows a progress dialog before the
     * request starts, and the observer later closes it through onPostUpdateData.
     */
    private fun addCard() {
        upValues.clear()

        upValues["token"] = appSession!!.user!!.token
        upValues["name"] = cardName
        upValues["card_number"] = cardNumber
        upValues["month"] = expiryMonth
        upValues["year"] = expiryYear
        upValues["cvv"] = cvv

        checkPreUpdateData("add-card")
        updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "add-card")
    }

    /**
     * Builds the twelve months in calendar order, each with a zero-padded number as phoneCode and
     * a short label as name.
     */
    private fun monthList() {
        val months: ArrayList<CountryDTO> = ArrayList()

        var item = CountryDTO()
        item.phoneCode = "01"
        item.name = "Jan"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "02"
        item.name = "Feb"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "03"
        item.name = "Mar"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "04"
        item.name = "Apr"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "05"
        item.name = "May"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "06"
        item.name = "Jun"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "07"
        item.name = "Jul"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "08"
        item.name = "Aug"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "09"
        item.name = "Sept"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "10"
        item.name = "Oct"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "11"
        item.name = "Nov"
        months.add(item)
        item = CountryDTO()
        item.phoneCode = "12"
        item.name = "Dec"
        months.add(item)

        if (months.isNotEmpty()) {
            val monthSearch = CountrySearch(activity!!, months, "month", "Expiry Month")
            monthSearch.setOnCompleteListener(onCompleteListener)
            monthSearch.show()
        } else {
            LoadAddressDataTask(activity!!).getData()
        }

        requireView().rllDate.setOnClickListener(this)
    }

    private fun yearList() {
        // The loop over 0..19 gives twenty entries: the current year and the nineteen after it.
        val firstYear = Calendar.getInstance().get(Calendar.YEAR)
        var item: CountryDTO?
        val years: ArrayList<CountryDTO> = ArrayList()

        for (i in 0..19) {
            item = CountryDTO()
            item.name = (firstYear + i).toString() + ""
            years.add(item)
        }
        if (years.isNotEmpty()) {
            val yearSearch = CountrySearch(activity!!, years, "month", "Expiry Year")
            yearSearch.setOnCompleteListener(onCompleteListener)
            yearSearch.show()
        } else {
            LoadAddressDataTask(activity!!).getData()
        }

        requireView().rllDate.setOnClickListener(this)
    }

    /**
     * Checks only that each of the five values is non-blank after trimming. Every missing field is
     * collected so that one dialog lists them all, and the result decides whether submission
     * continues.
     */
    private fun isValid(): Boolean {
        var valid = true
        val errorArray: ArrayList<String> = ArrayList()

        if (cardName.trim().isEmpty()) {
            errorArray.add(resources.getString(R.string.card_holder_name))
            valid = false
        }

        if (cardNumber.trim().isEmpty()) {
            errorArray.add(resources.getString(R.string.card_number))
            valid = false
        }

        if (expiryMonth.trim().isEmpty()) {
            errorArray.add(resources.getString(R.string.select_expiry_month))
            valid = false
        }

        if (expiryYear.trim().isEmpty()) {
            errorArray.add(resources.getString(R.string.select_expiry_year))
            valid = false
        }

        if (cvv.trim().isEmpty()) {
            errorArray.add(resources.getString(R.string.security_code))
            valid = false
        }

        if (!valid) {
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title),
                errorArray
            )
        }

        return valid
    }

    override fun initUpdateData() {
        try {
            // On success, the card id is taken when data is present, a snackbar shows the server
            // message, and the fragment is popped. On failure, the button listener is set again
            // and a dialog chosen by error type is shown.
            val updateDataObserver = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    if (result.result.data != null) cardId = (result.result.data as CardDTO).id
                    isUpdate = true

                    (activity as MainActivity).showSnackBar(result.message)
                    // Going back leads to onDestroy, which reports isUpdate and cardId to the
                    // target fragment.
                    activity!!.onBackPressed()
                } else {
                    requireView().cvButton.setOnClickListener(this)
                    // Types -1 and 400 show the server's own message, and the other listed types
                    // map to fixed strings. An error type not listed here shows no dialog.
                    when (result.errorType) {
                        -1, 400 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            result.result.message
                        )

                        BaseInterface.SERVER_ERROR -> {
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }

                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )

                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )

                        // BASE_URL_MISSING starts BaseUrlTask before showing the server error.
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                    }
                }
                // Runs for both outcomes, so the progress dialog from checkPreUpdateData is closed
                // either way.
                onPostUpdateData(result.requestType)
            }

            observeOnce(updateDataViewModel!!.successData, updateDataObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any progress dialog still showing is dismissed before a new one is created, so repeated
     * submits leave only one on screen.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) { dialogProgress!!.dismiss() }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) { dialogProgress!!.dismiss() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The result is delivered only when a target fragment with a non-zero request code was
        // set. If the user leaves without saving, isUpdate stays false and cardId stays empty.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(
                targetRequestCode, Activity.RESULT_OK, Intent().putExtra("isUpdate", isUpdate)
                    .putExtra("card_id", cardId)
            )
        }
    }

    /**
     * The header and click listeners are set again when a result comes back to this fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }
}
