/*
 * Shows a paged list of trips from the "trip-list" request, filtered by the status and duration
 * passed in the fragment arguments. onViewCreated registers the result handler, hides the header,
 * builds the list and swipe refresh, then asks for the first page. Each request goes through
 * getData and checkPreGetData, and the observer sends success to setData and error codes to the
 * message panel. Paging state lives in offset, bLoadMore and limit: setData moves offset on after
 * a full page, and the scroll listener uses bLoadMore to fetch the next one. Tapping a trip opens
 * TripDetails with this fragment as its target, and onActivityResult later rebuilds the list and
 * calls setData on the "MyTrip" fragment.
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
import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.MyTripAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.TripDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.my_trip_list.*

class MyTripList : BaseFragment(), View.OnClickListener, GetDataView {
    override var getDataViewModel: GetDataViewModel? = null
    // Set by the swipe-refresh listener; while true, checkPreGetData skips the progress dialog and
    // onPostGetData stops the refresh spinner instead.
    private var isSwipeRefresh: Boolean = false
    // Index of the first record requested; swipe refresh resets it to 0, and setData adds 20 after
    // each full page.
    private var offset: Int = 0
    var mLinearLayoutManager: LinearLayoutManager? = null
    var mAdapter: MyTripAdapter? = null
    override var values = HashMap<String, String>()
    // Set by setData when the last page was full; the scroll listener clears it right after asking
    // for the next page, so one scroll does not send repeated requests.
    var bLoadMore = false
    // Filled from the "offset" argument, not from paging; onActivityResult passes it to
    // MyTrip.setData.
    var position: Int = 0
    // Backing list handed to the adapter by reference; setData changes it in place and then
    // notifies the adapter.
    private var tripList = ArrayList<Any>()
    var type: String = ""
    var from: String = ""
    var heading: String = ""
    var duration: String = ""
    var limit = 20

    // Each argument is optional, and a missing key leaves its field as an empty string. Any
    // exception is printed and swallowed, so appSession and utilities, which getData dereferences
    // with !!, may stay unset.
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            if (bundle != null) {
                if (bundle!!.containsKey("type")) {
                    type = bundle!!.getString("type")!!
                }
                if (bundle!!.containsKey("from")) {
                    from = bundle!!.getString("from")!!
                }
                if (bundle!!.containsKey("duration")) {
                    duration = bundle!!.getString("duration")!!
                }
                if (bundle!!.containsKey("title")) {
                    heading = bundle!!.getString("title")!!
                }
                if (bundle!!.containsKey("offset")) {
                    position = bundle!!.getInt("offset")
                }
            }
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_trip_list, container, false)
    }

    // initView must run before getData because setData needs mAdapter and the list views that
    // initView sets up.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initHeader()
        initView()
        getData()
    }

    private fun initHeader() {
        // Returns early when the fragment is not attached, because the casts to MainActivity below
        // need a live activity.
        if (activity == null) {
            return
        }
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private fun initView() {

        try {
            dialogProgress = DialogProgress(requireActivity())

            tvRetry.setOnClickListener(this)

            setTripListAdapter()

            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.base_color
                )
            )

            // Setting offset to 0 makes setData clear tripList before adding the fresh first page.
            swipeRefreshLayout.setOnRefreshListener {
                isSwipeRefresh = true
                offset = 0
                getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setTripListAdapter() {

        try {
            mLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            rvList.layoutManager = mLinearLayoutManager
            mAdapter = MyTripAdapter(requireActivity(), tripList)
            mAdapter!!.setOnClickCallback(onClickCallback)
            rvList.adapter = mAdapter

            // Load the next page once the last item is fully visible
            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount = mLinearLayoutManager!!.itemCount
                    // Fires when the last item is fully visible and a further page is expected;
                    // with 20 items this means position 19 is visible.
                    if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == totalItemCount - 1 && bLoadMore) {
                        // A list shorter than one page cannot have a next page, so no request is
                        // sent.
                        if (totalItemCount < limit) return
                        getData()
                        bLoadMore = false
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onClick(v: View?) {

        try {
            when (v!!) {
                tvRetry -> getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Needs a logged-in user in appSession, because both !! throw otherwise. Offset and limit are
    // sent as strings, and any data arguments are passed on to fetchData.
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["status"] = type
        values["duration"] = duration
        values["offset"] = offset.toString()
        values["limit"] = limit.toString()
        checkPreGetData("trip-list")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "trip-list", *data)
    }

    // The handler always closes the progress UI first, then branches on success or errorType.
    // Error codes not listed here only close the progress UI.
    override fun initGetData() {
        val getDataObserver = Observer<LiveDataResult> { liveDataResult ->
            onPostGetData(liveDataResult.requestType)
            if (liveDataResult.isSuccess) {
                setData(liveDataResult.result)
            } else {
                when (liveDataResult.errorType) {
                    BaseInterface.NETWORK_ERROR -> showError(
                        getString(R.string.no_internet_connection),
                        resources.getString(R.string.network_error),
                        R.drawable.no_internet_connection,
                        getString(R.string.try_again)
                    )
                    // Starts a BaseUrlTask and also shows the server-error dialog.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(requireActivity(),false).getData()
                        dialogOK(requireActivity(),
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )}
                    // A 400 response is treated as "no records" and shown through showMessage,
                    // which has no retry button.
                    400 -> showMessage(
                        getString(R.string.whoops),
                        resources.getString(R.string.no_record_found),
                        R.drawable.no_record_found
                    )
                    BaseInterface.USER_INFO_MISSING -> dialogOK(
                        requireActivity(),
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing)
                    )
                    BaseInterface.SERVER_ERROR -> showError(
                        getString(R.string.whoops),
                        resources.getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                    -1 -> showError(
                        getString(R.string.whoops),
                        getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                }
            }
        }
        observeOnce(getDataViewModel!!.successData, getDataObserver)
    }

    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    // Unlike showMessage, this shows tvRetry, and onClick sends that tap back to getData.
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

    // Closes any dialog still showing before it creates a new one, so two quick requests do not
    // stack dialogs.
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null)
                if (dialogProgress!!.isShowing)
                    dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(requireActivity())
            dialogProgress!!.show()
        }
    }

    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh)
            swipeRefreshLayout.isRefreshing = false
        if (dialogProgress != null)
            if (dialogProgress!!.isShowing)
                dialogProgress!!.dismiss()
    }

    // Turns the tapped TripDTO into JSON under "json_data" for TripDetails and sets this fragment
    // as the target with request code 9090. It then gives the adapter an empty callback while the
    // details screen is open.
    private val onClickCallback =
        OnClickListenerApp.OnClickCallback { v, position ->
            try {
                (requireActivity() as MainActivity).setOnBackPressedListener(null)
                val currentData = mAdapter!!.list[position] as TripDTO
                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(currentData))
                fragment = TripDetails()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@MyTripList, 9090)
                mAdapter!!.setOnClickCallback(object :OnClickListenerApp.OnClickCallback{
                    override fun onClicked(view: View?, position: Int) {

                    }
                }, true)
                addFragmentWithoutRemove(R.id.container, fragment!!, "TripDetails")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    // Stops early on an empty page, which leaves bLoadMore and the message panel as they were;
    // result!! throws if result is null. Example: at offset 0 a 20-item page clears the list, adds
    // 20 items, sets bLoadMore and moves offset to 20. A following 7-item page makes 27 items and
    // clears bLoadMore.
    private fun setData(result: ResultDTO?) {

        if (result!!.list.isEmpty()) {
            return
        }

        if (offset == 0) {
            tripList.clear()
        }

        tripList.addAll(result.list)
        mAdapter!!.notifyDataSetChanged()
        if (result.list.size >= limit) {
            bLoadMore = true
            // This uses the number 20 rather than limit, so the two agree only while limit stays
            // 20.
            offset += 20
        } else {
            bLoadMore = false
        }
        llMessageMain.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }


    // Sends RESULT_OK with an empty Intent to this fragment's own target, if one was set, before
    // normal teardown.
    override fun onDestroy() {
        try {
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Fires for any request code. initView builds a new adapter over the same tripList with
    // onClickCallback, which turns item taps back on. The cast throws if no fragment is tagged
    // "MyTrip".
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initView()
        val myTrip = fragmentManager!!.findFragmentByTag("MyTrip") as MyTrip
        myTrip.setData(position)
    }

}
