/*
 * Shows the trips that match the pending request stored in the app session, loading them page by
 * page through the "nearby-trip" request. onViewCreated registers the result observer in
 * initGetData, wires the views in initView, then calls getData, which builds the query from
 * tempRequestDTO plus searchKey, offset and limit and passes it to GetDataViewModel. Each result
 * returns through the observer to setData, which replaces the rows when offset is 0 and appends
 * them otherwise. Search, clear-search, pull-to-refresh, retry and scrolling to the bottom all
 * adjust offset or searchKey and call getData again. Tapping a trip opens PostmanDetail, and the
 * broadcast row opens Confirmation, both with this fragment as target under code 9090.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.InflateException
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.ExploreTripAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.TempRequestDTO
import com.it.postman.dto.TripDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

/**
 * Serves as its own click listener for the retry, back, search-cancel and broadcast views. It is
 * also the GetDataView whose progress, error and post-fetch hooks getData and the observer call.
 */
class MatchingTrips : BaseFragment(), View.OnClickListener, GetDataView {

    /**
     * Assigned in onCreate. getData and initGetData dereference it with !!, so both depend on
     * onCreate having reached that line.
     */
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Request parameters for fetchData. getData clears and refills the map on every call, so no
     * parameter carries over from an earlier request.
     */
    override val values = HashMap<String, String>()

    /**
     * Rows handed to ExploreTripAdapter when it is built. setData clears or extends this list in
     * place and then calls notifyDataSetChanged.
     */
    private var tripList = ArrayList<Any>()
    private var mAdapter: ExploreTripAdapter? = null
    /**
     * Replaced in onCreate by the session's pending request. getData reads its locations and
     * dates, and the row click writes the chosen trip into it before storing it back in the
     * session.
     */
    private var tempRequestDTO: TempRequestDTO = TempRequestDTO()
    /**
     * Page size sent as "limit". setData and the scroll listener also use it as the threshold: a
     * page with at least this many rows means more may follow.
     */
    var limit = 20

    /**
     * Set by setData only after a full page arrives. The scroll listener clears it as soon as it
     * requests the next page, so repeated scroll events at the bottom send a single request.
     */
    var bLoadMore: Boolean = false

    var mLinearLayoutManager: LinearLayoutManager? = null

    /**
     * Index of the first row to request. 0 marks a first page, which setData replaces instead of
     * appending. For example, after a full first page of 20 rows, offset becomes 20 and the next
     * request starts there.
     */
    private var offset = 0
    /**
     * While true, checkPreGetData shows no progress dialog and onPostGetData stops the
     * pull-to-refresh spinner instead.
     */
    private var isSwipeRefresh : Boolean = false
    /**
     * Trimmed text from the last search action, sent as "search". Pull-to-refresh and the cancel
     * icon set it back to empty.
     */
    private var searchKey : String = ""
    /**
     * Looks up the view model, the session and utility singletons, and the session's pending
     * request. Each !! throws inside the try, so a missing pending request leaves tempRequestDTO
     * as a new empty TempRequestDTO and skips the lines after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            tempRequestDTO = appSession!!.tempRequest!!
            // mgr is used later by the search action to hide the keyboard.
            mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr!!.showSoftInput(view, 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns null when inflation fails. The fragment then has no view, and onViewCreated is not
     * called.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return try {
            inflater.inflate(R.layout.matching_trips, container, false)
        } catch (e: InflateException) {
            e.printStackTrace()
            null
        }

    }

    /**
     * initView must run before getData, because setData and the scroll listener use the mAdapter
     * and mLinearLayoutManager that initView creates. The observer is registered first, so it is
     * in place before the first fetch starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initHeader()
        initView()
        getData()
    }

    private fun initView() {
        try {
            // This is only the initial dialog. checkPreGetData replaces it on every request that
            // is not a swipe refresh.
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<RoundTextView>(R.id.tvRetry).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            requireView().findViewById<LinearLayout>(R.id.llSendToAllPostman).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivSearchCancel).setOnClickListener(this)
            // Swaps the icon on ivSearchCancel: a cross while there is text, the search icon when
            // the field is empty. The click on that same icon clears the search.
            requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(editable: Editable) {
                    if (!TextUtils.isEmpty(editable))
                        requireView().findViewById<ImageView>(R.id.ivSearchCancel)
                                .setImageResource(R.drawable.cross)
                    else
                        requireView().findViewById<ImageView>(R.id.ivSearchCancel)
                                .setImageResource(R.drawable.ic_matching_trip_search)
                }
            })
            requireView().findViewById<EditText>(R.id.etSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    // Only the keyboard's search action is handled. Returning true consumes it,
                    // and returning false leaves other editor actions to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        val value = requireView().findViewById<EditText>(R.id.etSearch).text.toString()
                        // strip leading and trailing whitespace
                        var start = 0
                        var end = value.length - 1
                        var skip = false
                        // Example: "  ab " has end=4. start moves past both blanks to 2, 'a' sets
                        // skip, end drops to 3, and 'b' breaks the loop, so subSequence(2, 4)
                        // gives "ab". An all-blank or empty value ends with start = end + 1, which
                        // gives an empty string.
                        while (start <= end) {
                            if ((if (!skip) value[start] else value[end]) <= ' ') {
                                if (!skip)
                                    start++
                                else
                                    end--
                            } else {
                                if (!skip) {
                                    skip = true
                                } else {
                                    break
                                }
                            }
                        }
                        searchKey = value.subSequence(start, end + 1).toString()
                        // A blank query sends no request but still consumes the action, so the
                        // current rows stay on screen.
                        if(!TextUtils.isEmpty(searchKey)){
                            mgr!!.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.etSearch).windowToken, 0)
                            // Resetting offset makes setData replace the rows instead of appending
                            // the search results.
                            offset = 0
                            getData()
                        }
                        return true
                    }
                    return false
                }
            })


            setTripListAdapter()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .setColorSchemeColors(*intArrayOf(ContextCompat.getColor(context!!, R.color.base_color)))
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                        // Fetches the first page again with an empty search value. isSwipeRefresh
                        // makes the spinner, not the dialog, show progress. The text in etSearch
                        // is left as typed.
                        override fun onRefresh() {
                            isSwipeRefresh = true
                            offset = 0
                            searchKey = ""
                            getData()
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Hides the activity header and locks the drawer closed. The cast throws ClassCastException if
     * the host activity is not MainActivity.
     */
    private fun initHeader() {

        (activity as MainActivity).setHeaderVisibility(View.GONE)
        (activity as MainActivity).setHeaderTitle(getString(R.string.about_us))
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * Compares the clicked view by identity with views looked up now. Clicks from any other view
     * match no branch and do nothing.
     */
    override fun onClick(view: View) {
        when {
            // Retry repeats the request with the current offset and searchKey.
            view === requireView().findViewById<RoundTextView>(R.id.tvRetry) -> getData()
            view === requireView().findViewById<ImageView>(R.id.ivBack) -> activity!!.onBackPressed()
            view === requireView().findViewById<ImageView>(R.id.ivSearchCancel) -> try {
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                searchKey = ""
                offset = 0
                getData()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Opens Confirmation with "from" set to "broadcast". It is added on top, and this
            // fragment stays in the container beneath it.
            view===requireView().findViewById<LinearLayout>(R.id.llSendToAllPostman)->{
                bundle = Bundle()
                bundle!!.putString("from","broadcast")
                fragment=Confirmation()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this,9090)
                addFragmentWithoutRemove(R.id.container, fragment!!,"Confirmation")
            }
        }
    }

    private fun setData(result: ResultDTO?) {
        // An empty first page clears the rows and shows the no-records view. An empty appended
        // page returns, so the rows, offset and bLoadMore from the previous page stay as they were.
        if (result!!.list.isEmpty()) {
            if (offset == 0) {
                tripList.clear()
                mAdapter!!.notifyDataSetChanged()
                bLoadMore = false
                requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llNoRecord).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
            }
            return
        }
        // Example with limit 20: a first response of 20 rows gives 20 rows, bLoadMore true and
        // offset 20. A following response of 7 rows appends to 27 rows, sets bLoadMore false and
        // leaves offset at 20.
        if (offset == 0)
            tripList.clear()
        tripList.addAll(result.list)
        mAdapter!!.notifyDataSetChanged()
        if (result.list.size >= limit) {
            bLoadMore = true
            offset += 20
        } else
            bLoadMore = false
        // Hides the message panel that showProgress and showError use, and shows the list.
        requireView().findViewById<LinearLayout>(R.id.llMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llNoRecord).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
    }

    /**
     * position indexes the adapter's list. A row that is not a TripDTO throws ClassCastException,
     * which the catch swallows, so nothing opens.
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            try {
                val dto = mAdapter!!.list[position] as TripDTO
                bundle = Bundle()
                fragment = PostmanDetail()

                // The chosen trip travels through the session request, not the bundle, which stays
                // empty.
                tempRequestDTO.trip=dto
                appSession!!.tempRequest=tempRequestDTO
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@MatchingTrips,9090)
                // ignore further clicks while the detail screen opens
                mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                    override fun onClicked(view: View, position: Int) {

                    }
                }, true)
                // Clicks stay disabled until onActivityResult runs initView again. That builds a
                // new adapter with onClickCallback attached.
                addFragmentWithoutRemove(R.id.container, fragment!!, "PostmanDetail")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Creates the layout manager, the adapter and the paging scroll listener. setData and the
     * scroll listener both dereference mAdapter and mLinearLayoutManager with !!, so this must run
     * before any result arrives.
     */
    private fun setTripListAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = mLinearLayoutManager
            mAdapter = ExploreTripAdapter(activity!!, tripList)
            mAdapter!!.setOnClickCallback(onClickCallback)
            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
            requireView().findViewById<RecyclerView>(R.id.rvList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount = mLinearLayoutManager!!.itemCount
                    // Example: with 20 rows, bLoadMore true and row 19 fully visible, getData asks
                    // for offset 20. The flag is then cleared until setData sets it again.
                    if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == totalItemCount - 1 && bLoadMore && totalItemCount >= limit) {
                        getData()
                        bLoadMore = false
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Date fields take the request's millisecond timestamps and pass them to DateUtilsApp with a
     * yyyy-MM-dd pattern in the default locale. Any vararg data is forwarded unchanged to
     * fetchData.
     */
    override fun getData(vararg data: String) {
        try {
            values.clear()
            values["token"] = ""
            values["departure_location_lat"] = tempRequestDTO.departureLocationLatitude.toString()
            values["departure_location_long"] = tempRequestDTO.departureLocationLongitude.toString()
            val departureDate = Calendar.getInstance()
            departureDate.timeInMillis = tempRequestDTO.departureDateTime
            values["departure_date"] = DateUtilsApp.getUTCFormattedDateTimeString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()), departureDate.time)
            val arrivalDate = Calendar.getInstance()
            arrivalDate.timeInMillis = tempRequestDTO.arrivalDateTime
            values["arrival_date"] = DateUtilsApp.getUTCFormattedDateTimeString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()), arrivalDate.time)
            values["arrival_location_lat"] = tempRequestDTO.arrivalLocationLatitude.toString()
            values["arrival_location_long"] = tempRequestDTO.arrivalLocationLongitude.toString()
            values["search"]=searchKey
            values["offset"] = offset.toString()
            values["limit"] = limit.toString()
            // Overwrites the placeholder token with the session user's token. A missing user
            // throws here.
            values["token"] = appSession!!.user!!.token
            // Shows progress before fetchData, so the dialog is up before the request starts.
            checkPreGetData("nearby-trip")
            getDataViewModel!!.fetchData(values, appSession!!,utilities!!,"nearby-trip",*data)
        } catch (e: NullPointerException) {
            checkPreGetData("nearby-trip")
            getDataViewModel!!.fetchData(values, appSession!!,utilities!!,"nearby-trip",*data)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the observer for successData. It calls onPostGetData first, so the dialog or spinner
     * ends whether the request succeeded or failed.
     */
    override fun initGetData() {
        val successObserver : Observer<LiveDataResult>
        try {
            successObserver= Observer {
                onPostGetData(it.requestType)
                if(it.isSuccess){
                    setData(it.result)
                }else{
                    when(it.errorType){

                        // A 400 shows the no-record view and puts the server message in tvMessage2
                        // when there is one. Otherwise the layout's existing text stays.
                        400->{
                            requireView().findViewById<LinearLayout>(R.id.llNoRecord).visibility = View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
                            if (!TextUtils.isEmpty(it.message)) {
                                requireView().findViewById<TextView>(R.id.tvMessage2).text = it.message
                            }
                        }

                        -1->{
                            val retryMessage = getString(R.string.try_again)
                            val title = getString(R.string.whoops)
                            val message = getString(R.string.server_error)
                            showError(title, message, R.drawable.something_went_wrong, retryMessage)
                        }

                        BaseInterface.SERVER_ERROR->{
                            val retryMessage = getString(R.string.try_again)
                            val title = getString(R.string.whoops)
                            val message = resources.getString(R.string.server_error)
                            showError(title, message, R.drawable.something_went_wrong, retryMessage)
                        }

                        // NETWORK_ERROR shows the no-connection screen, with a retry button that
                        // calls getData.
                        BaseInterface.NETWORK_ERROR->{
                            val retryMessage = getString(R.string.try_again)
                            val message = resources.getString(R.string.network_error)
                            val title = getString(R.string.no_internet_connection)
                            showError(title, message, R.drawable.no_internet_connection, retryMessage)
                        }

                        BaseInterface.BASE_URL_MISSING->{
                            // BASE_URL_MISSING starts a fresh base URL fetch before telling the
                            // user, so a later retry can use it.
                            BaseUrlTask(activity!!, false).getData()
                            val title = resources.getString(R.string.whoops)
                            val message = resources.getString(R.string.server_error)
                            dialogOK(activity!!, title, message)
                        }

                        // USER_INFO_MISSING only shows a dialog. Unlike the other errors, it shows
                        // no retry button.
                        BaseInterface.USER_INFO_MISSING->{
                            val title = resources.getString(R.string.whoops)
                            val message = resources.getString(R.string.user_info_missing)
                            dialogOK(activity!!, title, message)
                        }
                    }
                }
            }
            observeOnce(getDataViewModel!!.successData, successObserver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the message panel with only the loading view inside it. The image, title, message and
     * retry button are hidden.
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
     * Fills in and shows the image, title, message and retry button, whose click calls getData.
     * The loading view is hidden.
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
     * Same panel as showError, but with the retry button hidden, so the user has no action to
     * take.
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

    /**
     * Any dialog still showing is dismissed before a new one is created, so overlapping requests
     * leave only one dialog on screen. Swipe refreshes skip the dialog.
     */
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null && dialogProgress!!.isShowing)
                dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        }
    }

    /**
     * Ends whichever progress indicator checkPreGetData chose. The dialog check also covers a
     * dialog left over from an earlier request.
     */
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    /**
     * Runs when a fragment opened with code 9090 reports back. It rebuilds the header and views,
     * including a new adapter over the same tripList with onClickCallback restored, and does not
     * fetch again. It returns early when the fragment is detached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (activity == null)
            return

        initHeader()
        initView()
    }


    /**
     * When this fragment goes away, any target fragment set with a non-zero request code gets
     * onActivityResult with RESULT_OK and an empty Intent.
     */
    override fun onDestroy() {
        try {
            if (targetFragment!=null && targetRequestCode!=0)
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
