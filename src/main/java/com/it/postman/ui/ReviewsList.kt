/*
 * Shows a paged list of reviews, fetched through GetDataViewModel with the fragment's "type"
 * argument as the request type. onViewCreated registers the result observer, sets up the header,
 * builds the list and swipe refresh, then asks for the first page. Each request sends token,
 * offset and limit. Each result goes through the observer to setData, which replaces or appends
 * rows and decides whether another page may exist. Reaching the end of the list loads the next
 * page, a swipe reloads from offset 0, and failures fill the message panel or open a dialog.
 */
package com.it.postman.ui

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.ReviewsAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.ResultDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.reviews_list.*

class ReviewsList : BaseFragment(), GetDataView {


    // Request parameters, cleared and refilled on every getData call.
    override var values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    var mAdapter: ReviewsAdapter? = null
    // Same list object the ReviewsAdapter is built with, so setData changes it in place and then
    // notifies the adapter.
    private var reviewList: ArrayList<Any> = ArrayList()
    // Request type taken from the "type" argument; stays empty when the argument is missing.
    var type: String = ""
    var mLinearLayoutManager: LinearLayoutManager? = null
    // Start index of the next page: 0 for the first page, plus 20 after each full page.
    private var offset: Int = 0
    var limit: Int = 20
    // True only after a full page arrived; the scroll listener clears it when it starts a load, so
    // later scroll callbacks don't send the same request again before setData runs.
    var bLoadMore: Boolean = false
    // Picks the loading indicator: the swipe spinner when true, the progress dialog otherwise.
    private var isSwipeRefresh: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            if (bundle != null) {
                if (bundle!!.containsKey("type")) {
                    // The !! throws if "type" holds null; the surrounding catch only prints it,
                    // and the rest of the setup in this block is then skipped.
                    type = bundle!!.getString("type")!!
                }

            }
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.reviews_list, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is registered before getData, so the first result has a handler; initView
        // runs first so the dialog and list exist when the request starts.
        initGetData()
        initHeader()
        initView()
        getData()
    }

    private fun initHeader() {
        if (activity == null) return
        (activity as MainActivity).let { mainActivity ->
            mainActivity.setOnBackPressedListener(null)
            mainActivity.setHeaderVisibility(View.GONE)
            mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            mainActivity.setHeaderTitle(getString(R.string.review))
        }
    }

    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            setReviewListAdapter()
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.base_color))
            swipeRefreshLayout.setOnRefreshListener {
                isSwipeRefresh = true
                // With offset back at 0, the next setData clears the list before adding rows, so
                // the first page replaces the old contents.
                offset = 0
                getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setReviewListAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            rvList.layoutManager = mLinearLayoutManager
            mAdapter = ReviewsAdapter(activity!!, reviewList)
            rvList.adapter = mAdapter
            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount = mLinearLayoutManager!!.itemCount
                    val lastVisible = mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition()
                    // Example: with 20 items and item 19 completely visible, 19 + 1 == 20, so the
                    // end has been reached.
                    val endHasBeenReached = lastVisible + 1 == totalItemCount
                    if (endHasBeenReached && bLoadMore) {
                        // Requires at least one full page of items before paging, so a short first
                        // list never asks for more.
                        if (totalItemCount >= limit) {
                            getData()
                            bLoadMore = false
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setData(result: ResultDTO?) {
        // An empty result returns here, so even a refresh at offset 0 keeps the old rows, and
        // bLoadMore and the message panel stay unchanged.
        if (result!!.list.isEmpty()) return
        if (offset == 0) reviewList.clear()
        reviewList.addAll(result.list)
        mAdapter!!.notifyDataSetChanged()
        // Example with limit 20: a page of 20 rows sets bLoadMore and moves offset from 0 to 20; a
        // page of 12 clears bLoadMore and paging stops.
        if (result.list.size >= limit) {
            bLoadMore = true
            offset += 20
        } else bLoadMore = false


        llMessageMain.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }


    override fun getData(vararg data: String) {
        values.clear()
        // Needs a signed-in user in AppSession; the !! throws when the user is null.
        values["token"] = appSession!!.user!!.token
        values["offset"] = offset.toString()
        values["limit"] = limit.toString()
        // Shows the progress dialog before the request, unless the request comes from a swipe.
        checkPreGetData(type)
        // Any extra strings passed to getData go on to fetchData unchanged.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, type, *data)
    }

    override fun initGetData() {
        observeOnce(getDataViewModel!!.successData, Observer { liveDataResult ->
            onPostGetData(liveDataResult!!.requestType)

            if (liveDataResult.isSuccess) {
                setData(liveDataResult.result)
            } else {
                // -1 and SERVER_ERROR give the same retry panel, and 400 gives a no-records
                // message without a retry action. Any other code only dismisses the progress in
                // onPostGetData.
                when (liveDataResult.errorType) {
                    -1 -> showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    BaseInterface.NETWORK_ERROR -> showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    400 -> showMessage(getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found)
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    BaseInterface.SERVER_ERROR -> showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    BaseInterface.BASE_URL_MISSING -> {
                        // Starts BaseUrlTask to get the base URL, then shows a server-error
                        // dialog.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        })
    }

    // Uses the message panel as a loading view: the spinner is shown and the error parts are
    // hidden.
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    // Same panel as showMessage, but it also shows the action text in tvRetry.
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

    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            // Any open dialog is dismissed before a new one is created, so only one progress
            // dialog is on screen.
            if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        }
    }

    override fun onPostGetData(requestType: String) {
        // Stops the swipe spinner that the refresh listener started.
        if (isSwipeRefresh) swipeRefreshLayout.isRefreshing = false
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    override fun onDestroy() {
        try {
            // If a target fragment was set with a nonzero request code, it gets RESULT_OK and an
            // empty Intent when this fragment is destroyed.
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs the view setup again: a new dialog and a new adapter over the same reviewList, and
        // another scroll listener added to rvList.
        initView()
    }


}
