/*
 * Screen where a user rates a provider for a package on four criteria and writes feedback, then
 * sends the result as an "add-rating" request. Each of the four rating bars updates its own text
 * label and recomputes an average, which drives a read-only overall bar and a two-decimal text. On
 * submit, the bar values and the trimmed review are copied into string fields and validated. They
 * are then packed into the shared upValues map and passed to UpdateDataViewModel. The observer
 * registered in onCreate handles the reply: it closes the progress dialog shown before the
 * request, then either leaves the screen or shows an error dialog.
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
import android.widget.RatingBar.OnRatingBarChangeListener
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.roundview.RoundEditText
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import java.text.DecimalFormat
import kotlin.math.ceil

/**
 * Acts as its own click handler and as the UpdateDataView that the shared request flow calls back
 * into before and after each request.
 */
class RateAndReview : BaseFragment(), View.OnClickListener, UpdateDataView {

    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters reused across submits; onClick clears it before filling it, so keys from
     * an earlier attempt never leak into a new request.
     */
    override val upValues: HashMap<String, String> = HashMap()
    /**
     * Filled from fragment arguments in onCreate; a missing key leaves the empty string, which is
     * then sent as is.
     */
    private var providerId = ""
    private var packageId = ""
    private var userType = ""

    /**
     * Snapshots taken from the widgets at click time; the ratings hold Float.toString output such
     * as "3.5".
     */
    private var review: String = ""
    private var qualityRating: String = ""
    private var responsivenessRating: String = ""
    private var efficiencyRating: String = ""
    private var professionalismRating: String = ""
    private var overAllRating: String = ""

    /**
     * Reads the ids, creates the view model and registers the result observer before any view
     * exists, so onClick can rely on all three.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val arguments = requireArguments()
            if (arguments.containsKey("user_type")) {
                // A key that is present but mapped to null throws here because of the non-null
                // assertion.
                userType = arguments.getString("user_type")!!
            }
            if (arguments.containsKey("postman_id")) {
                providerId = arguments.getString("postman_id")!!
            }
            if (arguments.containsKey("package_id")) {
                packageId = arguments.getString("package_id")!!
            }
        }
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        // Must run after the view model is assigned, since initUpdateData dereferences it with !!.
        initUpdateData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.rate_and_review, container, false)
    }

    /**
     * Sets the session, utilities and keyboard manager that onClick later uses with !!; a click
     * can only arrive after this has run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initHeader()
        initView()
    }

    /**
     * Shows the host header; skipped when detached, and the cast throws if the host is not
     * MainActivity.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        val mainActivity = activity as MainActivity
        mainActivity.setHeaderVisibility(View.VISIBLE)
    }

    /**
     * Wires the four rating bars, the submit card and the review counter; any exception is printed
     * and stops the remaining wiring.
     */
    private fun initView() {
        try {
            requireView().findViewById<CardView>(R.id.cvButton).setOnClickListener(this)
            // Starting labels match what setText shows for a zero rating.
            requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text = "No Ratings"
            requireView().findViewById<TextView>(R.id.tvResponsiveness).text = "No Ratings"
            requireView().findViewById<TextView>(R.id.tvEfficiency).text = "No Ratings"
            requireView().findViewById<TextView>(R.id.tvProfessionalism).text = "No Ratings"

            // Each bar passes its own type code ("1" to "4") so setText updates only that bar's
            // label.
            requireView().findViewById<RatingBar>(R.id.rbQualityOfPrice)
                .onRatingBarChangeListener =
                OnRatingBarChangeListener { _, rating, _ ->
                    setText(rating, "1")
                    // Runs after every single-bar change, so the overall bar always reflects the
                    // current four values.
                    setOverAll()
                }

            requireView().findViewById<RatingBar>(R.id.rbResponsiveness)
                .onRatingBarChangeListener =
                OnRatingBarChangeListener { _, rating, _ ->
                    setText(rating, "2")
                    setOverAll()
                }

            requireView().findViewById<RatingBar>(R.id.rbEfficiency)
                .onRatingBarChangeListener =
                OnRatingBarChangeListener { _, rating, _ ->
                    setText(rating, "3")
                    setOverAll()
                }

            requireView().findViewById<RatingBar>(R.id.rbProfessionalism)
                .onRatingBarChangeListener =
                OnRatingBarChangeListener { _, rating, _ ->
                    setText(rating, "4")
                    setOverAll()
                }

            requireView().findViewById<RoundEditText>(R.id.etReview)
                .addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // Shows the current length against 300, e.g. 42 characters gives "42/300";
                        // an empty field gives "0/300".
                        if (s.isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvReviewCount).text =
                                s.length.toString() + "/300"
                        } else {
                            requireView().findViewById<TextView>(R.id.tvReviewCount).text = "0/300"
                        }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence, start: Int, count: Int,
                        after: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable) {
                    }
                })
            setData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Averages the four bars and resizes the overall bar so its star count equals the average
     * rounded up.
     */
    private fun setOverAll() {
        val rating =
            (requireView().findViewById<RatingBar>(R.id.rbQualityOfPrice).rating + requireView().findViewById<RatingBar>(
                R.id.rbResponsiveness
            ).rating + requireView().findViewById<RatingBar>(R.id.rbEfficiency).rating + requireView().findViewById<RatingBar>(
                R.id.rbProfessionalism
            ).rating) / 4
        // Integer progress units per star, read from the current max and star count so the ratio
        // carries over between calls; with max 10 and 5 stars this is 2.
        val progressPerStar = requireView().findViewById<RatingBar>(R.id.rbOverAll).max /
            requireView().findViewById<RatingBar>(R.id.rbOverAll).numStars
        // Example: ratings 4, 3, 5 and 2 average 3.5, so the bar gets 4 stars and, at 2 units per
        // star, a max of 8.
        requireView().findViewById<RatingBar>(R.id.rbOverAll).numStars =
            ceil(rating.toDouble()).toInt()
        requireView().findViewById<RatingBar>(R.id.rbOverAll).max =
            requireView().findViewById<RatingBar>(R.id.rbOverAll).numStars * progressPerStar

        // The rating is set after resizing so the new max applies; the text shows the same average
        // as "3.50".
        requireView().findViewById<RatingBar>(R.id.rbOverAll).rating = rating
        requireView().findViewById<TextView>(R.id.tvAverageRating).text =
            DecimalFormat("0.00").format(rating)
    }

    /**
     * Maps a rating to a word for the label chosen by type: 0 gives "No Ratings", up to 1 "Bad",
     * up to 2 "Average", up to 3 "Good", up to 4 "Very Good", above 4 "Excellent". Each band
     * includes its upper bound, so 2.0 is "Average" and 2.5 is "Good". An unknown type or a
     * negative rating changes nothing.
     */
    fun setText(rating: Float, type: String) {
        if (rating == 0f) {
            when (type) {
                "1" -> requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text = "No Ratings"
                "2" -> requireView().findViewById<TextView>(R.id.tvResponsiveness).text =
                    "No Ratings"
                "3" -> requireView().findViewById<TextView>(R.id.tvEfficiency).text = "No Ratings"
                "4" -> requireView().findViewById<TextView>(R.id.tvProfessionalism).text =
                    "No Ratings"
            }
        } else if (rating > 0 && rating <= 1) {
            when (type) {
                "1" -> requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text = "Bad"
                "2" -> requireView().findViewById<TextView>(R.id.tvResponsiveness).text = "Bad"
                "3" -> requireView().findViewById<TextView>(R.id.tvEfficiency).text = "Bad"
                "4" -> requireView().findViewById<TextView>(R.id.tvProfessionalism).text = "Bad"
            }
        } else if (rating > 1 && rating <= 2) {
            when (type) {
                "1" -> requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text = "Average"
                "2" -> requireView().findViewById<TextView>(R.id.tvResponsiveness).text = "Average"
                "3" -> requireView().findViewById<TextView>(R.id.tvEfficiency).text = "Average"
                "4" -> requireView().findViewById<TextView>(R.id.tvProfessionalism).text = "Average"
            }
        } else if (rating > 2 && rating <= 3) {
            when (type) {
                "1" -> requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text = "Good"
                "2" -> requireView().findViewById<TextView>(R.id.tvResponsiveness).text = "Good"
                "3" -> requireView().findViewById<TextView>(R.id.tvEfficiency).text = "Good"
                "4" -> requireView().findViewById<TextView>(R.id.tvProfessionalism).text = "Good"
            }
        } else if (rating > 3 && rating <= 4) {
            when (type) {
                "1" -> requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text = "Very Good"
                "2" -> requireView().findViewById<TextView>(R.id.tvResponsiveness).text =
                    "Very Good"
                "3" -> requireView().findViewById<TextView>(R.id.tvEfficiency).text = "Very Good"
                "4" -> requireView().findViewById<TextView>(R.id.tvProfessionalism).text =
                    "Very Good"
            }
        } else if (rating > 4) {
            when (type) {
                "1" -> requireView().findViewById<TextView>(R.id.tvQualityOfPrice).text =
                    "Excellent"
                "2" -> requireView().findViewById<TextView>(R.id.tvResponsiveness).text =
                    "Excellent"
                "3" -> requireView().findViewById<TextView>(R.id.tvEfficiency).text = "Excellent"
                "4" -> requireView().findViewById<TextView>(R.id.tvProfessionalism).text =
                    "Excellent"
            }
        }
    }

    /**
     * Handles only the submit card: capture values, validate, hide the keyboard, build parameters,
     * show progress, then request.
     */
    override fun onClick(v: View) {
        if (v === requireView().findViewById<CardView>(R.id.cvButton)) {
            // Must be set before isValid, which checks this field rather than the edit text.
            review = requireView().findViewById<RoundEditText>(R.id.etReview).text.toString().trim()
            qualityRating =
                requireView().findViewById<RatingBar>(R.id.rbQualityOfPrice).rating.toString()
            responsivenessRating =
                requireView().findViewById<RatingBar>(R.id.rbResponsiveness).rating.toString()
            efficiencyRating = requireView().findViewById<RatingBar>(R.id.rbEfficiency).rating.toString()
            professionalismRating = requireView().findViewById<RatingBar>(R.id.rbProfessionalism).rating.toString()
            // Taken from the overall bar, i.e. the average computed by setOverAll, not from
            // separate user input.
            overAllRating = requireView().findViewById<RatingBar>(R.id.rbOverAll).rating.toString()
            if (!isValid()) {
                return
            }
            // Hides the keyboard only after validation passes, so it stays open while the
            // validation dialog is shown.
            mgr!!.hideSoftInputFromWindow(requireView().findViewById<RoundEditText>(R.id.etReview).windowToken, 0)


            upValues.clear()
            upValues["package_id"] = packageId
            upValues["to_id"] = providerId
            upValues["overall"] = overAllRating
            upValues["quality"] = qualityRating
            upValues["responsiveness"] = responsivenessRating
            upValues["efficiency"] = efficiencyRating
            upValues["professionalism"] = professionalismRating
            upValues["feedback"] = review

            // Throws if no session or user is present; the request needs the logged-in user's
            // token.
            upValues["token"] = appSession!!.user!!.token
            upValues["user_type"] = userType

            // Shows the progress dialog before the request starts; the observer closes it through
            // onPostUpdateData.
            checkPreUpdateData("add-rating")
            updateDataViewModel!!.fetchData(
                upValues,
                appSession!!,
                utilities!!,
                "add-rating"
            )
        }
    }

    /**
     * Checks every required field instead of stopping at the first gap, so one dialog lists all
     * missing items; the overall rating is not checked because it is derived from the other four.
     */
    private fun isValid(): Boolean {
        var valid = true
        val arrayMessage: ArrayList<String> = ArrayList()
        if (requireView().findViewById<RatingBar>(R.id.rbQualityOfPrice).rating == 0f) {
            valid = false
            arrayMessage.add(resources.getString(R.string.quality_for_price_rating))
        }
        if (requireView().findViewById<RatingBar>(R.id.rbResponsiveness).rating == 0f) {
            valid = false
            arrayMessage.add(resources.getString(R.string.responsiveness_rating))
        }
        if (requireView().findViewById<RatingBar>(R.id.rbEfficiency).rating == 0f) {
            valid = false
            arrayMessage.add(resources.getString(R.string.efficiency_rating))
        }
        if (requireView().findViewById<RatingBar>(R.id.rbProfessionalism).rating == 0f) {
            valid = false
            arrayMessage.add(resources.getString(R.string.professionalism_rating))
        }
        if (TextUtils.isEmpty(review)) {
            valid = false
            arrayMessage.add(resources.getString(R.string.add_your_feedback))
        }
        if (!valid) {
            dialogValidation(
                activity!!,
                resources.getString(R.string.validation_title),
                resources.getString(R.string.validation_sub_title),
                arrayMessage
            )
        }
        return valid
    }

    /**
     * Registers with this fragment as lifecycle owner, so results are delivered only while it is
     * active and the observer is removed on destroy.
     */
    override fun initUpdateData() {
        val updateObserver =
            Observer label@{ updateData: LiveDataResult? ->
                if (updateData == null) {
                    // A null result returns before onPostUpdateData, so the progress dialog stays
                    // open in that case.
                    return@label
                }
                if (updateData.isSuccess) {
                    // Success leaves the screen through the host's back handling.
                    activity!!.onBackPressed()
                } else {
                    // -1 and 400 show the message from the response body; the known BaseInterface
                    // codes show fixed strings; any other code shows no dialog.
                    when (updateData.errorType) {
                        -1 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            updateData.result.message
                        )
                        400 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            updateData.result.message
                        )
                        BaseInterface.SERVER_ERROR -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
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
                        BaseInterface.BASE_URL_MISSING -> {
                            // Starts a fetch of the base URL and still reports a server error for
                            // this attempt, so the user must submit again.
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(
                                activity!!,
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                    }
                }
                // Runs for both success and failure, closing the progress dialog opened in
                // checkPreUpdateData.
                onPostUpdateData(updateData.requestType)
            }
        updateDataViewModel!!.successData.observe(this, updateObserver)
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so repeated submits never
     * stack progress dialogs.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    private fun setData() {
    }

    /**
     * Shows the header again when a result comes back, unless the fragment is detached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity == null) {
            return
        }
        initHeader()
    }

    /**
     * Reports RESULT_OK with an empty Intent to the target fragment on every destroy, whether or
     * not a rating was sent; a request code of 0 skips this.
     */
    override fun onDestroy() {
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
        super.onDestroy()
    }
}
