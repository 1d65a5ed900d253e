/*
 * Shows a screen where the user gives one star rating and a written review for the provider and
 * package named in the fragment arguments, then sends them as an "add-rating" request. onCreate
 * reads the arguments, gets the view model and registers the result observer before any view
 * exists. onViewCreated fills the session, utilities and input-manager fields of the base class,
 * which onClick needs later, and then sets up the header and listeners. A tap validates the input,
 * fills upValues, shows a progress dialog and calls fetchData; the observer then dismisses the
 * dialog and either goes back or shows an error.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.roundview.RoundEditText
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import java.text.DecimalFormat

class RateAndReviewSingle : BaseFragment(), View.OnClickListener, UpdateDataView {

    /**
     * Request body reused for every submit; onClick clears it first so no stale keys carry over.
     */
    override val upValues = hashMapOf<String, String>()
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Each id stays an empty string when its argument key is absent, and is then sent as-is.
     */
    private var providerId: String = ""
    private var packageId: String = ""
    private var userType: String = ""
    private var review: String = ""
    private var overAllRating: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each key is read only when present, so missing keys leave the empty defaults above.
        arguments?.let {

            if (it.containsKey("user_type"))
                userType = arguments!!.getString("user_type")!!
            if (it.containsKey("postman_id"))
                providerId = arguments!!.getString("postman_id")!!
            if (it.containsKey("package_id"))
                packageId = arguments!!.getString("package_id")!!
        }

        // Scoped to this fragment, so the same view model instance is returned for its lifetime.
        updateDataViewModel =
            ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)

        // The observer is bound to the fragment's lifecycle, not the view's, and so it is
        // registered once per fragment instance.
        initUpdateData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.rate_and_review_single, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires an attached activity; appSession, utilities and mgr must be set here before any
        // click reaches onClick.
        activity!!.also {
            appSession = AppSession.getInstance(it)
            utilities = Utilities.getInstance(it)
            mgr = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }

        initHeader()

        initView()
    }

    /**
     * Skips the work when detached; otherwise the host must be a MainActivity or the cast throws.
     */
    private fun initHeader() {

        if (activity == null) return

        val activity = activity as MainActivity
        activity.setHeaderVisibility(View.VISIBLE)
        val title = getString(R.string.rating_review)
        activity.setHeaderTitle(title)
    }

    /**
     * Any exception during setup is printed and swallowed, so listeners after the failing step
     * stay unset.
     */
    private fun initView() {
        try {


            requireView().findViewById<View>(R.id.cvButton).setOnClickListener(this)

            requireView().findViewById<TextView>(R.id.tvOverall).text = "No Ratings"

            // Every bar change goes through setText, so the label and the numeric average follow
            // the stars.
            requireView().findViewById<RatingBar>(R.id.rbOverAll)
                .onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { _, rating, _ ->

                    setText(rating, "1")

                }

            requireView().findViewById<RoundEditText>(R.id.etReview)
                .addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                        // Shows the current length against 300, for example 42 characters gives
                        // "42/300"; the limit is not enforced here.
                        if (s.isNotEmpty()) {

                            requireView().findViewById<TextView>(R.id.tvReviewCount).text =
                                "${s.length}/300"
                        } else {

                            requireView().findViewById<TextView>(R.id.tvReviewCount).text = "0/300"
                        }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable) {}
                })

            setData()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Maps the rating into bands with upper bounds included: 0 gives "No Ratings", 1.0 gives
     * "Bad", 2.5 gives "Good", 4.5 gives "Excellent". It also writes the value back to the bar and
     * shows it with two decimals, so 3.5 becomes "3.50".
     */
    fun setText(rating: Float, type: String) {

        if (rating == 0f) {
            requireView().findViewById<TextView>(R.id.tvOverall).text = "No Ratings"
        } else if (rating > 0f && rating <= 1.0) {
            requireView().findViewById<TextView>(R.id.tvOverall).text = "Bad"
        } else if (rating > 1f && rating <= 2f) {
            requireView().findViewById<TextView>(R.id.tvOverall).text = "Average"
        } else if (rating > 2f && rating <= 3f) {
            requireView().findViewById<TextView>(R.id.tvOverall).text = "Good"
        } else if (rating > 3f && rating <= 4f) {
            requireView().findViewById<TextView>(R.id.tvOverall).text = "Very Good"
        } else if (rating > 4f) {
            requireView().findViewById<TextView>(R.id.tvOverall).text = "Excellent"
        }


        requireView().findViewById<RatingBar>(R.id.rbOverAll).rating = rating

        requireView().findViewById<TextView>(R.id.tvAverageRating).text =
            DecimalFormat("0.00").format(rating)
    }


    /**
     * Matches the clicked view against the button looked up at click time.
     */
    override fun onClick(v: View) {
        when (v) {
            requireView().findViewById<View>(R.id.cvButton) -> {

                // Review and rating are captured before validation because isValid reads the
                // review field.
                review = requireView().findViewById<RoundEditText>(R.id.etReview).text.toString()
                    .trim()

                overAllRating = requireView().findViewById<RatingBar>(R.id.rbOverAll).rating.toString()

                // On failure nothing is sent and the keyboard stays open.
                if (!isValid()) return

                mgr!!.hideSoftInputFromWindow(
                    requireView().findViewById<RoundEditText>(R.id.etReview).windowToken,
                    0
                )

                upValues.clear()
                upValues["package_id"] = packageId
                upValues["to_id"] = providerId
                upValues["overall"] = overAllRating
                upValues["feedback"] = review
                // Needs a logged-in session; a missing user throws here.
                upValues["token"] = appSession!!.user!!.token
                upValues["user_type"] = userType
                val requestType = "add-rating"
                // The progress dialog is shown before the request so that onPostUpdateData can
                // dismiss it when the observer fires.
                checkPreUpdateData(requestType)
                updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, requestType)
            }
        }
    }

    /**
     * Collects every failed check before showing a single dialog; for example, zero stars and a
     * blank review list both messages.
     */
    private fun isValid(): Boolean {

        val errorList = ArrayList<String>()
        var flag = true


        val rating = requireView().findViewById<RatingBar>(R.id.rbOverAll).rating
        // Zero means no star was chosen.
        if (rating == 0f) {
            flag = false
            errorList.add(resources.getString(R.string.rating_review))
        }

        // The review was trimmed in onClick, so whitespace-only text counts as empty.
        if (TextUtils.isEmpty(review)) {
            flag = false
            errorList.add(resources.getString(R.string.review))
        }

        if (!flag) {

            dialogValidation(
                activity!!, resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title), errorList
            )
        }

        return flag
    }

    override fun initUpdateData() {

        // Null results are ignored, and the progress dialog is not dismissed in that case.
        updateDataViewModel!!.getSuccessData().observe(this,
            Observer { result ->

                result ?: return@Observer
                // On success the screen is left through the activity's back handling.
                if (result.isSuccess) {
                    activity!!.onBackPressed()
                } else {
                    // Codes not listed here show no dialog, but the progress dialog is still
                    // dismissed below.
                    when (result.errorType) {
                        BaseInterface.BASE_URL_MISSING -> {
                            // Starts BaseUrlTask and still reports a server error to the user.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(
                                activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                        BaseInterface.SERVER_ERROR -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                        // For 400 and -1 the message comes from the server's response.
                        400 -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            result.result.message
                        )
                        -1 -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            result.result.message
                        )
                    }
                }
                onPostUpdateData(result.requestType)
            })
    }

    /**
     * Dismisses any dialog already showing before creating a new one, so at most one is visible.
     */
    override fun checkPreUpdateData(requestType: String) {

        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()

        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
    }

    private fun setData() {}


    /**
     * Re-applies the header when a result comes back while this fragment is attached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (activity == null)
            return

        initHeader()
    }

    override fun onDestroy() {

        // The target is told RESULT_OK with an empty Intent whether or not a rating was sent;
        // request code 0 skips this.
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }

}
