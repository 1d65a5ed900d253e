/*
 * Shows the signed-in user's notifications as a paged list, fetched 30 at a time by offset, with
 * pull-to-refresh, a selection mode for deleting several at once and a per-row delete after
 * confirmation. onViewCreated registers observers on the two view models, builds the views, then
 * requests the first page. getData sends token, offset and limit, and the get observer passes
 * results to setData, which replaces the list at offset 0 or appends to it and advances the
 * offset. Deletes go through upValues and the update view model, and a successful delete resets
 * offset to 0 and reloads. The checkPre methods open the progress dialog and the onPost methods
 * close it, while errors appear either as dialogs or in the message area of the layout.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.NotificationAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.NotificationDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import kotlinx.android.synthetic.main.notification.*

class Notification : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {
    // Both view models are obtained in onCreate and must be set before initGetData, initUpdateData
    // or getData run, since those dereference them with !!.
    override var getDataViewModel: GetDataViewModel? = null
    override var updateDataViewModel: UpdateDataViewModel? = null

    // Request parameters for the list fetch; getData clears and refills this map on each call.
    override var values = HashMap<String, String>()
    // Separate parameters for delete requests, so a delete does not disturb the paging values held
    // in values.
    override var upValues = HashMap<String, String>()


    // Read from the "type" fragment argument in onCreate; stays empty when that argument is
    // absent.
    var type = ""

    // Set by setData when a full page arrives and cleared when the scroll listener fires, so
    // reaching the end of the list asks for at most one further page per page received.
    var bLoadMore = false
    private var isSwipeRefresh = false

    var mAdapter: NotificationAdapter? = null
    var mLinearLayoutManager: LinearLayoutManager? = null
    var isSelected = false
    var isAllSelected = false
    // Backing list shared with every NotificationAdapter built here; setData changes it in place
    // and notifies the current adapter.
    private val notificationList = ArrayList<Any>()

    // Page size sent to the server; setData treats a page of at least this size as a sign that
    // more may follow.
    var limit: Int = 30
    // Start index of the next page to request; reset to 0 on refresh and after a delete, and
    // advanced in setData.
    private var offset = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel =
                ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)

            // AppSession and Utilities are passed to every request built below; activity!! throws
            // if the fragment is not attached, and the catch only logs it.
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            bundle?.let {
                if (it.containsKey("type")) {
                    type = it.getString("type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are registered before getData so the first response has somewhere to go.
        initGetData()
        initUpdateData()
        initView()

        // Requests the first page of notifications as soon as the view exists.
        getData()
    }

    private fun initView() {
        try {

            ivBack.setOnClickListener(this)
            tvSelect.setOnClickListener(this)

            tvSelectedAll.setOnClickListener(this)
            ivBackSelect.setOnClickListener(this)
            ivDelete.setOnClickListener(this)
            tvRetry.setOnClickListener(this)

            // A first progress dialog is created here; the checkPre methods replace it with a
            // fresh one for each request.
            dialogProgress = DialogProgress(activity!!)


            // Builds the adapter in normal, non-selection mode.
            setNotificationListAdapter()

            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(
                    context!!,
                    R.color.base_color
                )
            )
            swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

                override fun onRefresh() {
                    // This flag makes checkPreGetData skip the progress dialog, since the swipe
                    // spinner is already showing. onPostGetData uses it to stop the spinner.
                    isSwipeRefresh = true
                    // Resetting offset makes setData replace the list rather than append to it.
                    offset = 0
                    getData()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Clicks on the header buttons and the retry view are told apart by comparing the clicked view
    // with each of them.
    override fun onClick(v: View?) {
        // Enters selection mode: the adapter is rebuilt with isSelected true and the all-selected
        // flag cleared, and the headers are swapped.
        if (v == tvSelect) {
            isAllSelected = false
            setNotificationListAdapter(true)
            rlHeaderSelect.visibility = View.GONE
            rlHeader.visibility = View.VISIBLE
        } else if (v == ivBack) {

            // Rebuilds the adapter with isSelected false while passing the current isAllSelected,
            // and swaps the headers back.
            rlHeaderSelect.visibility = View.VISIBLE
            setNotificationListAdapter(false, isAllSelected)
            rlHeader.visibility = View.GONE
        } else if (v == ivBackSelect) {
            // Leaves the screen through the activity's back handling.
            activity!!.onBackPressed()
        } else if (v == tvSelectedAll) {
            // Toggles between selecting and unselecting everything, sets the label to offer the
            // opposite action, and rebuilds the adapter in selection mode with the new flag.
            if (!isAllSelected) {
                tvSelectedAll.text = "Unselect All"
                isAllSelected = !isAllSelected
            } else {
                tvSelectedAll.text = "Select All"
                isAllSelected = !isAllSelected
            }
            setNotificationListAdapter(true, isAllSelected)

        } else if (v == ivDelete) {
            // An empty list has nothing to delete.
            if (mAdapter!!.list.isEmpty()) {
                return
            }

            // Collects the ids of selected rows joined by " , "; for example rows with ids 5 and 9
            // selected give "5 , 9", and a single selection gives just its id.
            var ids = ""
            for (it in mAdapter!!.list) {
                val notificationDTO = it as NotificationDTO
                if (notificationDTO.isSelected) {
                    ids = if (ids.isEmpty()) {
                        ids + notificationDTO.id
                    } else {
                        "$ids , ${notificationDTO.id}"
                    }
                }
            }
            // No request is sent when no row is selected.
            if (ids.isEmpty()) {
                return
            }
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["notification_id"] = ids

            // Opens the progress dialog before the request; the observer in initUpdateData closes
            // it when the result arrives.
            checkPreUpdateData("delete-notification")
            updateDataViewModel!!.fetchData(
                upValues,
                appSession!!,
                utilities!!,
                "delete-notification"
            )
        } else if (v == tvRetry) {
            getData()
        }

    }

    // Each call builds a new layout manager and adapter over notificationList, so switching modes
    // rebuilds the list view rather than updating the existing adapter.
    private fun setNotificationListAdapter(isSelected: Boolean = false, isAllSelected: Boolean = false) {

        try {
            mLinearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

            rvList.layoutManager = mLinearLayoutManager
            mAdapter =
                NotificationAdapter(activity!!, notificationList, isSelected, isAllSelected)

            mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(view: View, position: Int) {
                }
            })
            rvList.adapter = mAdapter
            // Row clicks go to onClickCallback, which handles the remove button on each row.
            mAdapter!!.setOnClickCallback(onClickCallback)

            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount: Int = mLinearLayoutManager!!.itemCount
                    val lastCompletelyVisibleItem: Int =
                        mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition()
                    // Loads the next page when the last row is fully visible, a full page was last
                    // received and the list holds at least one page; for example with 30 rows,
                    // position 29 fully visible and bLoadMore true calls getData with offset 30.
                    if (lastCompletelyVisibleItem == totalItemCount - 1 && bLoadMore && totalItemCount >= limit) {
                        getData()
                        // Cleared at once so further scroll events before the response do not send
                        // the same request again.
                        bLoadMore = false
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            try {
                // The row is read before the dialog opens, and the confirm handler uses this
                // captured object's id.
                val notificationDTO = mAdapter!!.list[position] as NotificationDTO
                // Only the remove button on a row acts here; other views in the row do nothing.
                if (view.id == R.id.ivRemove) {
                    val dialog = DialogConfirm(activity!!, resources.getString(R.string.delete_notification_confirm),
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                if (mAdapter == null) {
                                    return
                                }

                                upValues.clear()
                                upValues["token"] = appSession!!.user!!.token
                                // Deletes the single notification by its own id, with no
                                // separator.
                                upValues["notification_id"] = notificationDTO.id
                                checkPreUpdateData("delete-notification")
                                updateDataViewModel!!.fetchData(
                                    upValues,
                                    appSession!!,
                                    utilities!!,
                                    "delete-notification"
                                )
                            }

                            override fun onNo() {}
                        })
                    dialog.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun initUpdateData() {
        // Delete responses arrive here; onPostUpdateData runs first, so the progress dialog closes
        // whatever the outcome.
        observeOnce(updateDataViewModel!!.successData, Observer { values ->
            if (values == null) return@Observer
            onPostUpdateData(values.requestType)
            if (values.isSuccess) {
                // After a successful delete the list is fetched again from the first page.
                offset = 0
                // The reload opens its own progress dialog through checkPreGetData.
                getData()
                (activity as MainActivity).showSnackBar(values.message)
                mAdapter!!.notifyDataSetChanged()
            } else {
                // error codes reported by the data layer
                when (values.errorType) {
                    -1 -> {
                        // The -1 and 400 cases show the message carried in the server result,
                        // while the other cases use fixed strings.
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            values.result.message
                        )
                    }
                    400 -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            values.result.message
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        // Starts BaseUrlTask to fetch the server address again, then tells the
                        // user the request failed.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.SERVER_ERROR -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    else -> {

                    }
                }
            }
        })
    }


    // Dismisses any dialog still showing before showing a new one, so only one progress dialog is
    // visible at a time.
    override fun checkPreUpdateData(requestType: String) {
        dialogProgress?.let {
            if (it.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }


    // Closes the progress dialog; delete requests do not touch the swipe spinner.
    override fun onPostUpdateData(requestType: String) {
        dialogProgress?.let {
            if (it.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    private fun setData(dto: ResultDTO?) {
        // An empty page returns early. At offset 0 the shown list is cleared, and no further
        // page is requested. The notification count is not reset in that case.
        if (dto!!.list.isEmpty()) {
            tvSelect.isEnabled = false
            if (offset == 0) {
                notificationList.clear()
                mAdapter!!.notifyDataSetChanged()
            }
            bLoadMore = false
            return
        }

        // A non-empty page marks notifications as read locally: the user's notificationCount is
        // set to 0, saved back to the session, and the activity menu is refreshed.
        val user = appSession!!.user

        user!!.notificationCount = 0

        appSession!!.user = user

        (activity as MainActivity).setMenu()

        tvSelect.isEnabled = true
        // The page at offset 0 replaces the list; later pages are appended.
        if (offset == 0) {
            notificationList.clear()
        }
        notificationList.addAll(dto.list)
        mAdapter!!.notifyDataSetChanged()

        // A full page means more may follow; for example a 30-item page at offset 0 sets offset to
        // 30 and allows load-more, while a 12-item page stops paging and leaves offset unchanged.
        if (dto.list.size >= limit) {
            bLoadMore = true
            offset += 30
        } else {
            bLoadMore = false
        }

        // Hides the loading and error area and shows the list.
        llMessageMain.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }


    // Any extra strings in data are passed straight on to the view model.
    override fun getData(vararg data: String) {
        values.clear()
        // Disabled until setData sees a non-empty page, so selection mode cannot start while a
        // request is pending.
        tvSelect.isEnabled = false
        values["token"] = appSession!!.user!!.token
        values["offset"] = offset.toString()
        values["limit"] = limit.toString()



        // Shows the progress dialog unless a swipe refresh is in progress.
        checkPreGetData("notification-list")

        getDataViewModel!!.fetchData(
            values,
            appSession!!,
            utilities!!,
            "notification-list", *data
        )
    }


    override fun initGetData() {
        // List responses arrive here; onPostGetData closes the dialog and stops the spinner before
        // results or errors are shown.
        observeOnce(getDataViewModel!!.successData, Observer { values ->
            onPostGetData(values!!.requestType)
            if (values.isSuccess) {
                setData(values.result)
            } else {
                // error codes reported by the data layer
                when (values.errorType) {
                    -1 -> {
                        // The -1, network and server error cases show the message area with a
                        // retry button, which calls getData with the current offset.
                        showError(
                            getString(R.string.whoops),
                            getString(R.string.server_error),
                            R.drawable.something_went_wrong,
                            getString(R.string.try_again)
                        )
                    }
                    400 -> {
                        // A 400 result is shown as no records found, without a retry button.
                        showMessage(
                            getString(R.string.whoops),
                            resources.getString(R.string.no_record_found),
                            R.drawable.no_record_found
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        // Missing user info and base URL problems use dialogs instead of the
                        // message area in the layout.
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        showError(
                            getString(R.string.no_internet_connection),
                            resources.getString(R.string.network_error),
                            R.drawable.no_internet_connection,
                            getString(
                                R.string.try_again
                            )
                        )
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(
                            getString(R.string.whoops),
                            resources.getString(R.string.server_error),
                            R.drawable.something_went_wrong,
                            getString(
                                R.string.try_again
                            )
                        )
                    }
                    else -> {

                    }
                }
            }
        })
    }

    // Shows only the loading indicator inside the message area, hiding the error image, texts and
    // retry button.
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    override fun showError(
        title: String,
        message: String,
        image: Int,
        action: String
    ) {
        // Fills the message area with image, title, message and retry label, then shows all of
        // them and hides the loading indicator.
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

    // Same as showError but keeps the retry button hidden, for results that offer no retry.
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


    // Same as checkPreUpdateData, except that it is skipped while a swipe refresh is running.
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            dialogProgress?.let {
                if (it.isShowing) {
                    dialogProgress!!.dismiss()
                }
            }
            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        }
    }


    override fun onPostGetData(requestType: String) {
        // Stops the swipe spinner when the request came from a refresh, then closes any progress
        // dialog.
        if (isSwipeRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }
        dialogProgress?.let {
            if (it.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    override fun onDestroy() {
        try {
            // Reports RESULT_OK with an empty Intent to the target fragment, when one is set with
            // a nonzero request code, before this fragment is destroyed.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Only forwards to the base class.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
