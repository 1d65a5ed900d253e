/*
 * Loads the app's contact details from the server under the request type "about" and shows them as
 * tappable cards that open maps, a browser, the dialer, a mail app or child pages. onViewCreated
 * registers the result observer, hides the header and locks the drawer, wires the click listeners
 * and then starts the fetch. The observer closes the progress dialog and either fills the cards
 * through setData or shows an error or message panel. The card handlers read aboutDTO, which only
 * setData assigns. Child pages are added on top with request code 9090, and their callback into
 * onActivityResult restores the header and the listeners.
 */
package com.it.postman.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.AboutDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

class AboutUs : BaseFragment(), View.OnClickListener, GetDataView {
    /**
     * Request parameter map handed to fetchData; getData clears it before every request so no
     * earlier parameters carry over.
     */
    override val values = HashMap<String, String>()
    /**
     * Scoped to this fragment by ViewModelProviders.of(this), so it lives as long as the fragment
     * does.
     */
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Holds the last successful response; it stays null until setData runs.
     */
    private var aboutDTO: AboutDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the incoming arguments, but the child-page handlers in onClick later overwrite
        // this same field.
        bundle = arguments
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If inflation throws, null is returned, and the fragment then has no view for
        // onViewCreated to work with.
        var v: View? = null
        try {
            v = inflater.inflate(R.layout.about_us, container, false)
        } catch (e: InflateException) {
            e.printStackTrace()
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These must be set before getData, which passes both to fetchData with !!.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        // The observer is registered before the fetch starts so the result is not missed; initView
        // builds a progress dialog that checkPreGetData then replaces.
        initGetData()
        initHeader()
        initView()
        getData()
    }

    /**
     * Method to initialise all view
     */
    private fun initView() {
        dialogProgress = DialogProgress(activity!!)
        // Every clickable view shares this fragment as its listener, and onClick tells them apart
        // by comparing identity with findViewById.
        requireView().findViewById<RoundTextView>(R.id.tvRetry).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvAddress).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvPhone).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvWebsite).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvMail).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvTermsOfServices).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvPrivacyPolicy).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvFaq).setOnClickListener(this)
    }

    /**
     * Method to initialise header
     */
    private fun initHeader() {
        (activity as MainActivity).let {
            // Hidden header and closed drawer are undone in onDestroy, where the drawer is
            // unlocked again.
            it.setHeaderVisibility(View.GONE)
            it.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onClick(v: View) {

        /**
         * If retry is visible and retry button is clicked.
         * To hit server again
         */
        if (v === requireView().findViewById<View>(R.id.tvRetry)) {
            getData()
        } else if (v === requireView().findViewById<View>(R.id.ivBack)) {
            activity!!.onBackPressed()
        } else if (v === requireView().findViewById<View>(R.id.cvAddress)) {
            // Latitude 12.5 and longitude 77.6 give "geo:12.5,77.6"; setPackage limits the intent
            // to the Google Maps app.
            val gmmIntentUri = Uri.parse("geo:" + aboutDTO!!.latitude + "," + aboutDTO!!.longitude)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            activity!!.startActivity(mapIntent)
        } else if (v === requireView().findViewById<View>(R.id.cvWebsite)) {
            val url: String = if (aboutDTO!!.website.startsWith("http://") || aboutDTO!!.website.startsWith("https://")) {
                aboutDTO!!.website
            } else {
                "http://" + aboutDTO!!.website
            }
            activity!!.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        } else if (v === requireView().findViewById<View>(R.id.cvPhone)) {
            // Without the CALL_PHONE grant the click does nothing here. The permission request is
            // tagged with code PHONE_CALLS.
            if (!checkPermission(arrayOf(Manifest.permission.CALL_PHONE), arrayOf(BaseInterface.PHONE_CALLS))) {
                return
            }
            // ACTION_CALL places the call directly instead of opening the dialer, which is why the
            // CALL_PHONE check above must pass first.
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${this.aboutDTO!!.mobile}"))
            activity!!.startActivity(intent)
        } else if (v == requireView().findViewById<View>(R.id.cvMail)) {
            composeEmail(arrayOf(this.aboutDTO!!.email), "Contact")
        } else if (v === requireView().findViewById<View>(R.id.cvTermsOfServices)) {
            // The listener is removed so a second tap cannot stack another page; onActivityResult
            // re-runs initView, which attaches it again.
            v.setOnClickListener(null)
            bundle = Bundle()
            bundle!!.putString("title", resources.getString(R.string.terms_of_service))
            // Terms and privacy open the same TCPP page and differ only in these title and type
            // strings.
            bundle!!.putString("type", "terms_condition")
            fragment = TCPP()
            fragment!!.arguments = bundle
            // Request code 9090 makes the child report back through this fragment's
            // onActivityResult.
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
        } else if (v === requireView().findViewById<View>(R.id.cvPrivacyPolicy)) {
            v.setOnClickListener(null)
            bundle = Bundle()
            bundle!!.putString("title", resources.getString(R.string.privacy_policy))
            bundle!!.putString("type", "privacy_policy")
            fragment = TCPP()
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "TCPP")
        } else if (v === requireView().findViewById<View>(R.id.cvFaq)) {
            v.setOnClickListener(null)
            bundle = Bundle()
            // The FAQ page gets an empty bundle, unlike the two TCPP pages.
            fragment = FaqList()
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "FaqList")
        }
    }

    private fun composeEmail(addresses: Array<String?>?, subject: String?) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // Using ACTION_SENDTO with a bare mailto URI limits the choice to mail apps; the
        // recipients and subject travel as extras.
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // When no app can handle the intent, the tap silently does nothing.
        if (intent.resolveActivity(activity!!.packageManager) != null) {
            activity!!.startActivity(intent)
        }
    }

    /**
     * Swaps the message panel for the main scroll view, then fills the four text fields from the
     * response.
     */
    private fun setData(resultDTO: ResultDTO?) {
        requireView().findViewById<ScrollView>(R.id.llMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        // The response's data is cast to AboutDTO, so the "about" request must deliver that type.
        aboutDTO = resultDTO!!.data as AboutDTO
        requireView().findViewById<TextView>(R.id.tvAddress).text = aboutDTO!!.address
        requireView().findViewById<TextView>(R.id.tvWebsite).text = aboutDTO!!.website
        requireView().findViewById<TextView>(R.id.tvPhone).text = aboutDTO!!.mobile
        requireView().findViewById<TextView>(R.id.tvMail).text = aboutDTO!!.email
        // TextUtils.isEmpty is true for both null and "", so a missing value hides its whole card.
        if (TextUtils.isEmpty(aboutDTO!!.mobile)) {
            requireView().findViewById<CardView>(R.id.cvPhone).visibility = View.GONE
        }
        if (TextUtils.isEmpty(aboutDTO!!.address)) {
            requireView().findViewById<CardView>(R.id.cvAddress).visibility = View.GONE
        }
        if (TextUtils.isEmpty(aboutDTO!!.website)) {
            requireView().findViewById<CardView>(R.id.cvWebsite).visibility = View.GONE
        }
        if (TextUtils.isEmpty(aboutDTO!!.email)) {
            requireView().findViewById<CardView>(R.id.cvMail).visibility = View.GONE
        }
    }

    /**
     * Called with no arguments from onViewCreated and from the retry button; any strings given are
     * forwarded as extra arguments to fetchData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        // Shows the progress dialog before the request starts.
        checkPreGetData("about")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "about", *data)
    }

    override fun initGetData() {
        val getdataObserver = Observer { liveDataResult: LiveDataResult ->
            onPostGetData(liveDataResult.requestType!!)
            if (liveDataResult.isSuccess) {
                setData(liveDataResult.result)
            } else {
                // Codes -1 and SERVER_ERROR show the same retry panel, code 400 shows a no-records
                // panel, and any other code leaves the screen as it is.
                when (liveDataResult.errorType) {
                    -1 -> {
                        showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    }
                    // USER_INFO_MISSING uses a dialog instead of the inline retry panel, so no
                    // retry button is shown.
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        // BASE_URL_MISSING re-fetches the base URL in the background while the
                        // dialog is shown. A later retry can then use the new address.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    BaseInterface.SERVER_ERROR -> showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    400 -> showMessage(getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found)
                }
            }
        }
        // initGetData is called only from onViewCreated, so this registration happens once per
        // view creation.
        observeOnce(getDataViewModel!!.successData, getdataObserver)
    }

    /**
     * Opens the message panel with only the loading indicator visible.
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
     * Fills the message panel and shows the retry button labelled with action, whose tap calls
     * getData again.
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
     * Same panel as showError, but with the retry button hidden, so the user cannot retry from
     * here.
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

    override fun checkPreGetData(requestType: String) {
        // Any dialog still showing is dismissed before a new one is created, so two progress
        // dialogs never stack.
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    /**
     * The requestType is not used here; this only closes the progress dialog if it is showing.
     */
    override fun onPostGetData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A callback that arrives after the fragment is detached does nothing, since initHeader
        // and initView both need the activity.
        if (activity == null) {
            return
        }
        // Reapplies the hidden header and locked drawer and re-attaches the listeners that the
        // child-page handlers removed.
        initHeader()
        initView()
    }

    override fun onDestroy() {
        try {
            (activity as MainActivity).setHeaderVisibility(View.GONE)
            (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // A target request code of 0 means this fragment was not opened for a result, so no
            // callback is sent.
            if (targetFragment != null && targetRequestCode != 0) {
                // Tells the fragment that opened this one that it is closing, using RESULT_OK and
                // an empty intent, so that fragment can restore its own state.
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
