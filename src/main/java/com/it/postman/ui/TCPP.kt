/*
 * Loads one text page from the server, chosen by the "type" argument, and shows it as HTML under
 * the header title passed in the "title" argument. onCreate reads the arguments and obtains the
 * view model. onViewCreated sets up the observer, header and retry button, then starts the first
 * request. getData sends the request under the "page" request type; the observer closes the
 * progress dialog and either renders the content or switches the overlay (llMessageMain) into an
 * error or message state, where tvRetry can start getData again.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.tc_pp.*

class TCPP : BaseFragment(), View.OnClickListener, GetDataView {

    override var getDataViewModel: GetDataViewModel? = null

    // Request parameters for fetchData; getData clears and refills this map on each call, so no
    // key from an earlier request is sent again.
    override val values = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        if (bundle != null) {
            // When arguments exist, both "type" and "title" must be present, because a missing key
            // throws at the !! operator; with no arguments both fields stay empty strings.
            type = bundle!!.getString("type")!!
            title = bundle!!.getString("title")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tc_pp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment must be attached here, since activity!! throws otherwise.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        // The observer is registered before getData so the first fetch's result has a listener.
        initGetData()
        initHeader()
        initView()
        getData()
    }


    private fun initView() {
        dialogProgress = DialogProgress(activity!!)
        tvRetry.setOnClickListener(this)
    }

    private fun initHeader() {
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        val activity: MainActivity = this.activity as MainActivity
        activity.setHeaderVisibility(View.VISIBLE)
        activity.setHeaderTitle(title)
    }


    override fun onClick(v: View) {
        when (v) {
            // Only the retry label is handled; clicks from any other view do nothing.
            tvRetry -> {
                getData()
            }
        }
    }


    private var type = ""
    private var title = ""

    private fun setData(result: ResultDTO?) {

        // The result must be non-null and carry a UtilityDTO, otherwise the !! or the cast throws.
        val utilityDTO = result!!.data as UtilityDTO
        // From API 24 (N) the flag-taking overload is used; older devices fall back to the
        // deprecated single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTCPP.text =
                Html.fromHtml("" + utilityDTO.content, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            tvTCPP.text = Html.fromHtml("" + utilityDTO.content)
        }
        // Hides the loading/error overlay so the rendered text becomes visible.
        llMessageMain.visibility = View.GONE
    }

    //get data
    override fun getData(vararg data: String) {
        values.clear()
        values["type"] = type
        // app_type is fixed, while type comes from the fragment arguments.
        values["app_type"] = "courier"
        checkPreGetData("page")
        // The "page" request type given to checkPreGetData and fetchData is the same one
        // onPostGetData later receives.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "page", *data)
    }

    //observe results of get data
    override fun initGetData() {
        observeOnce(getDataViewModel!!.successData, Observer<LiveDataResult> { result ->
                onPostGetData(result.requestType)
                // The progress dialog is dismissed before the result is checked, so it closes on
                // both success and failure.
                if (result.isSuccess) {

                    setData(result.result)

                } else {

                    // Error codes -1 and SERVER_ERROR give the same screen. 400 shows a no-record
                    // message without a retry button. Any code not listed here changes nothing on
                    // screen beyond the closed dialog.
                    when (result.errorType) {

                        -1 -> {
                            showError(
                                getString(R.string.whoops),
                                getString(R.string.server_error),
                                R.drawable.something_went_wrong,
                                getString(R.string.try_again)
                            )
                        }

                        BaseInterface.SERVER_ERROR -> {
                            showError(
                                getString(R.string.whoops),
                                resources.getString(R.string.server_error),
                                R.drawable.something_went_wrong,
                                getString(R.string.try_again)
                            )
                        }

                        BaseInterface.NETWORK_ERROR -> {
                            showError(
                                getString(R.string.no_internet_connection),
                                resources.getString(R.string.network_error),
                                R.drawable.no_internet_connection,
                                getString(R.string.try_again)
                            )
                        }

                        BaseInterface.USER_INFO_MISSING -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        }
                        BaseInterface.BASE_URL_MISSING -> {
                            // Starts a BaseUrlTask and also shows an OK dialog reporting a server
                            // error.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }

                        400 -> {
                            showMessage(
                                getString(R.string.whoops),
                                resources.getString(R.string.no_record_found),
                                R.drawable.no_record_found
                            )
                        }
                    }

                }
            })
    }


    //show loading
    override fun showProgress() {
        // Loading state: the overlay shows only the spinner and hides the image, texts and retry
        // label.
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }


    //show error
    override fun showError(
        title: String,
        message: String,
        @DrawableRes image: Int,
        action: String
    ) {
        // Unlike showMessage, this leaves tvRetry visible with the given action text, so the user
        // can run getData again.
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

    //show message
    override fun showMessage(
        title: String,
        message: String,
        @DrawableRes image: Int
    ) {
        // Same layout as showError except that tvRetry is hidden, so this state offers no retry.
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

    //before pre getting data
    override fun checkPreGetData(requestType: String) {
        // Any dialog still showing from an earlier request is dismissed before a new one replaces
        // the reference; otherwise the old dialog could stay on screen with nothing left to close
        // it.
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    //on post get data
    override fun onPostGetData(requestType: String) {
        // Only dismisses; the dialog object is kept and replaced on the next checkPreGetData call.
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Skips refreshing the header when the fragment is no longer attached, since initHeader
        // needs the activity.
        if (activity == null)
            return
        initHeader()
    }


    override fun onDestroy() {
        // Notifies the target fragment only when one is set and its request code is nonzero,
        // always with RESULT_OK and an empty Intent. This runs before super.onDestroy.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }


}
