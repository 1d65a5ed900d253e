/*
 * Shows the signed-in user's package statistics (completed, active, canceled and pending counts,
 * amounts and balances), fetched with request type "statistics" and filtered by a duration picked
 * from an All/Week/Month/Year popup. onCreate gets the view model, session and utilities and
 * registers one result observer. onViewCreated hides the header, wires the views and starts the
 * first fetch. Each fetch sends token, user type and duration, shows a progress dialog unless it
 * came from swipe refresh, and the observer then fills the figures or shows an error panel.
 * Tapping a summary row opens MyPackageList with the current duration and a type and title that
 * depend on the profile.
 */
package com.it.postman.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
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
import com.it.postman.dto.StaticsDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

import kotlinx.android.synthetic.main.statics.*

import me.piruin.quickaction.ActionItem
import me.piruin.quickaction.QuickAction

/**
 * The GetDataView members overridden below (values, getDataViewModel, initGetData, getData,
 * showProgress, showError, showMessage, checkPreGetData, onPostGetData) are the hooks of the fetch
 * flow.
 */
class Statics : BaseFragment(), View.OnClickListener, GetDataView {
    private var quickAction: QuickAction? = null
    /**
     * Replaced in initView by appSession.selectedProfile; only the value "courier" changes
     * behaviour, and any other value is handled as a customer.
     */
    var selectionMode: String = "customer"
    /**
     * Holds the last successful result and is replaced on every successful response that carries
     * data.
     */
    var statics = StaticsDTO()
    private fun initHeader() {
        // Returns early when the fragment has no activity, because the cast to MainActivity below
        // needs one.
        if (activity==null){
            return
        }
        val mainActivity = activity as MainActivity
        mainActivity.setHeaderVisibility(View.GONE)
        // The drawer stays locked closed on this screen; onActivityResult unlocks it when a child
        // screen returns.
        mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * Set to the title of the chosen popup item and sent both to the server and to MyPackageList;
     * "All" also selects the "Total Earning" label in setData.
     */
    var duration = "All"
    fun initView() {
        try {
            tvContent.setOnClickListener(this)
            ivDrawerToggle.setOnClickListener(this)
            tvRetry.setOnClickListener(this)
            llTotalCompletedJobs.setOnClickListener(this)
            llActiveJobs.setOnClickListener(this)
            llCancelledJobs.setOnClickListener(this)
            // The items are added with ids 0 to 3, which fixes their order in the popup; only
            // item.title is used when one is picked.
            quickAction = QuickAction(context!!, 0)
            quickAction?.setColorRes(R.color.white)
            quickAction?.setTextColorRes(R.color.base_color)
            quickAction!!.addActionItem(ActionItem(0, "All"))
            quickAction!!.addActionItem(ActionItem(1, "Week"))
            quickAction!!.addActionItem(ActionItem(2, "Month"))
            quickAction!!.addActionItem(ActionItem(3, "Year"))
            // Picking an item updates the label first and then refetches with the new duration.
            quickAction!!.setOnActionItemClickListener { item ->
                duration = item.title
                tvContent.text = duration
                getData()
            }

            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.base_color))
            // Setting isSwipeRefresh makes checkPreGetData skip the dialog and makes onPostGetData
            // stop the refresh spinner.
            swipeRefreshLayout.setOnRefreshListener {
                isSwipeRefresh = true
                getData()
            }
            selectionMode = appSession!!.selectedProfile
        } catch (e: Exception) {
        }
    }

    override fun onClick(view: View) {
        try {
            // The views are compared by reference; only the six views registered in initView reach
            // this listener, so else handles just the three summary rows.
            when (view) {
                tvRetry -> {
                    getData()
                }
                tvContent -> {
                    quickAction!!.show(view)
                }
                ivDrawerToggle -> {
                    activity!!.onBackPressed()
                }
                else -> {
                    bundle = Bundle()
                    bundle!!.putString("duration", duration)
                    var from = ""
                    var constant: String
                    // For example, a courier tapping the completed row gets the title "Completed
                    // Deliveries" and from "request"; anyone else gets "Completed Orders" and an
                    // empty from.
                    if (selectionMode == "courier") {
                        constant = "Deliveries"
                        from = "request"
                    } else {
                        constant = "Orders"
                    }
                    bundle!!.putString("from", from)
                    when (view) {
                        llTotalCompletedJobs -> {
                            bundle!!.putString("type", "completed")
                            bundle!!.putString("title", "Completed $constant")
                        }
                        llActiveJobs -> {
                            bundle!!.putString("type", "on_delivery")
                            bundle!!.putString("title", "Active $constant")
                        }
                        llCancelledJobs -> {
                            bundle!!.putString("type", "canceled")
                            bundle!!.putString("title", "Canceled $constant")
                        }
                    }
                    fragment = MyPackageList()
                    fragment!!.arguments = bundle
                    // This fragment is registered as the child's target with code 9090;
                    // onActivityResult below handles results without checking the code.
                    fragment!!.setTargetFragment(this, 9090)
                    addFragmentWithoutRemove(R.id.container, fragment!!, "MyPackageList")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The same map is reused for every request and cleared at the start of each getData call, so
     * no key from an earlier call is left behind.
     */
    override var values: HashMap<String, String> = hashMapOf()

    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["user_type"] = appSession!!.user!!.userType
        values["duration"] = duration
        // Runs before fetchData so that the dialog is already showing when the request starts.
        checkPreGetData("statistics")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "statistics", *data)
    }

    override var getDataViewModel: GetDataViewModel? = null
    override fun initGetData() {
        // Bound to this fragment's lifecycle and registered once in onCreate. onPostGetData runs
        // first, so the progress UI closes on both success and failure.
        getDataViewModel!!.successData.observe(this, Observer<LiveDataResult> {
            onPostGetData(it.requestType)
            if (it.isSuccess) {
                run {
                    // A successful response with null data leaves the main layout as it was and
                    // keeps the previous figures.
                    if (it.result.data == null) return@run
                    llMain.visibility = View.VISIBLE
                    statics = it.result.data as StaticsDTO
                    setData()
                }
            } else {
                // -1 and SERVER_ERROR show the same retry screen, while 400 shows a no-record
                // message without a retry button. Error codes not listed here only close the
                // progress UI.
                when (it.errorType) {
                    -1 -> {
                        showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    // no internet connection
                    BaseInterface.NETWORK_ERROR -> {
                        showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    }
                    // user info missing
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                    // server address missing, fetch it again
                    BaseInterface.BASE_URL_MISSING -> {
                        // Starts fetching the server address again and tells the user. The
                        // statistics request itself is not repeated; it runs again on the next
                        // retry or refresh.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    400 -> {
                        showMessage(getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found)
                    }
                }
            }
        })
    }

    /**
     * Reuses the message panel as a loading view and hides the error parts and the retry button.
     */
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    private var isSwipeRefresh = false
    /**
     * Differs from showMessage only in showing the retry button with the given action text.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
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

    override fun showMessage(title: String, message: String, image: Int) {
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

    /**
     * A swipe refresh relies on its own spinner. Otherwise any dialog still showing is closed
     * before a new one opens, so only one stays on screen.
     */
    override fun checkPreGetData(requestType: String) {
        if (isSwipeRefresh)
            return
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setData() {
        try {
            llMessageMain.visibility = View.GONE
            // This first value is replaced in both branches below; the profile decides which
            // transaction block is used and which total label is shown.
            var mTransaction: StaticsDTO.Transaction = statics.customerTransaction
            if (selectionMode == "courier") {
                mTransaction = statics.postmanTransaction
                tvTotalConstant.text = getString(R.string.total_earned)
            } else {
                mTransaction = statics.customerTransaction
                tvTotalConstant.text = getString(R.string.total_spend)
            }
            tvTotalCompletedJobs.text = mTransaction.completePackage.toString()
            tvCancelledJobs.text = mTransaction.cancelPackage.toString()
            tvPendingJobs.text = mTransaction.pendingPackage.toString()
            // For example, a duration of "Month" gives the label "Earning in Month".
            if (duration == "All") {
                tvEarningMonthConstant.text = "Total Earning"
            } else {
                tvEarningMonthConstant.text = "Earning in $duration"
            }
            tvPersonalBalance.text = "$" + Utilities.getNumberFormattedValue(mTransaction.personalBalance)
            tvMonthAmount.text = "$" + Utilities.getNumberFormattedValue(mTransaction.earningAmount)
            // For example, completePackage 5 gives "5 ($" followed by the formatted completeAmount
            // and ")".
            tvTotalAmount.text = "${mTransaction.completePackage} ($" + Utilities.getNumberFormattedValue(mTransaction.completeAmount) + ")"
            tvActiveAmount.text = "${mTransaction.activePackage} ($" + Utilities.getNumberFormattedValue(mTransaction.activeAmount) + ")"
            tvCancelledAmount.text = "${mTransaction.cancelPackage} ($" + Utilities.getNumberFormattedValue(mTransaction.cancelledAmount) + ")"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Whenever a target with a nonzero code is set, it is told with RESULT_OK and an empty
            // Intent that this screen is closing.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called when a child screen returns. The header stays hidden and the drawer is unlocked, and
     * the result is then passed on to this fragment's own target.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            (activity as MainActivity).setHeaderVisibility(View.GONE)
            (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        // Scoped to this fragment. It must exist before initGetData, which dereferences it with
        // !!.
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        // The session and utilities must be set here because getData dereferences both with !!.
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        initGetData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.statics, container, false)
    }

    /**
     * Order matters: initView reads selectionMode and wires the views before the first getData
     * runs with the default duration "All".
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        initView()
        getData()
    }
}
