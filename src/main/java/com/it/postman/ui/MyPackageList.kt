/*
 * Shows a paged list of orders or requests that it fetches through GetDataViewModel. Which
 * endpoint is used depends on the "from" argument. onCreate reads the status, duration, title and
 * coordinates from the arguments. onViewCreated then registers the result observer, sets up the
 * header, list and swipe refresh, and issues the first fetch. Each fetch sends offset and limit;
 * setData replaces or appends the page and sets bLoadMore, which the scroll listener checks before
 * asking for the next page. Tapping an item opens a details fragment under request code 9090, and
 * an update result reloads the list; the open-requests header button runs Places autocomplete
 * under 9095 and refetches around the chosen point.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.MyPackageAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.my_trip_list.*
import java.util.Arrays

/**
 * Acts as the GetDataView for its own view model, so the view model's result reaches the observer
 * registered in initGetData and the progress hooks below.
 */
class MyPackageList : BaseFragment(), View.OnClickListener, GetDataView {

    /**
     * Request parameters, cleared and rebuilt on every getData call, so no value from an earlier
     * request survives.
     */
    override var values:HashMap<String, String> = HashMap()

    override var getDataViewModel: GetDataViewModel? = null

    var mAdapter: MyPackageAdapter? = null
    var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * True only after a page came back with at least limit items. The scroll listener sets it back
     * to false before fetching, so repeated onScrolled callbacks at the bottom start only one
     * request.
     */
    var bLoadMore: Boolean = false
    /**
     * Start index sent to the server. It is reset to 0 by swipe refresh, an update result or a new
     * place, and advances by a fixed 20 rather than by limit, so the two stay in step only while
     * limit is 20.
     */
    private var offset: Int = 0
    /**
     * Handed to MyPackageAdapter at construction; setData mutates this list and then calls
     * notifyDataSetChanged.
     */
    private var packageList: ArrayList<Any> = ArrayList()
    /**
     * Set by the swipe listener. While true, checkPreGetData skips the progress dialog and
     * onPostGetData stops the refresh spinner instead.
     */
    private var isSwipeRefresh: Boolean = false

    /**
     * Looked up only when from is "open-requests-list"; otherwise it stays null, which the later
     * null checks allow for.
     */
    private var ivOptionHeaderRight: ImageView? = null
    var type: String = ""
    var from: String = ""
    private var heading: String = ""
    /**
     * Left at 0.0 when the arguments carry no coordinates and sent as text, for example "0.0".
     */
    private var latitude:Double = 0.0
    private var longitude:Double = 0.0
    var duration:String = ""
    /**
     * Page size sent to the server; a result with at least this many items counts as a full page
     * and enables loading more.
     */
    var limit:Int = 20

    /**
     * A key that is present but holds a null string makes the !! throw. The rest of the try block
     * is then skipped with only a printed stack trace, which can leave appSession and utilities
     * unset for getData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try{
            super.onCreate(savedInstanceState)
            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            if (bundle != null) {
                if (bundle!!.containsKey("type"))
                    type = bundle!!.getString("type")!!

                if (bundle!!.containsKey("from"))
                    from = bundle!!.getString("from")!!

                if (bundle!!.containsKey("duration"))
                    duration = bundle!!.getString("duration")!!

                if (bundle!!.containsKey("title"))
                    heading = bundle!!.getString("title")!!

                // getDouble falls back to 0.0 when the key is missing.
                latitude = bundle!!.getDouble("latitude", 0.0)
                longitude = bundle!!.getDouble("longitude", 0.0)
            }
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(activity as Context)
            utilities = Utilities.getInstance(activity as Context)
        }catch(e:Exception){
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_trip_list, container, false)
    }

    /**
     * The observer is registered before the first fetch, and the adapter exists before any result
     * reaches setData, which dereferences mAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initHeader()
        initView()
        getData()
    }

    /**
     * Hides the header and locks the drawer, then shows the header only when a title was passed,
     * for example "my packages" shown through upperCaseFirst. onActivityResult calls this again to
     * restore the header after a details screen.
     */
    private fun initHeader() {
        if (activity == null){
            return
        }
        (activity as MainActivity).let {
            it.setHeaderVisibility(View.GONE)
            it.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            if (heading.isNotEmpty()) {
                it.setHeaderVisibility(View.VISIBLE)
                it.setHeaderTitle(Utilities.upperCaseFirst(heading))
            }

            // Only the open-requests list gets the search button, which opens place autocomplete
            // to change the coordinates.
            if(from == "open-requests-list"){
                ivOptionHeaderRight = it.findViewById(R.id.ivOptionHeaderRight)
                this.ivOptionHeaderRight!!.setImageResource(R.drawable.ic_matching_trip_search)
                this.ivOptionHeaderRight!!.setColorFilter(Color.WHITE)
                this.ivOptionHeaderRight!!.visibility = View.VISIBLE
                this.ivOptionHeaderRight!!.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        autoComplete()
                    }
                })
            }
        }
    }

    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity as Context)
            tvRetry.setOnClickListener(this)

            setPackageListAdapter()

            // A swipe resets offset to 0, so setData clears the old rows before adding the fresh
            // first page.
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.base_color))
            swipeRefreshLayout.setOnRefreshListener {
                isSwipeRefresh = true
                offset = 0
                getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setPackageListAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
            rvList.layoutManager = mLinearLayoutManager

            mAdapter = MyPackageAdapter(activity as Activity, packageList)
            this.mAdapter!!.setOnClickCallback(onClickCallback)
            rvList.adapter = mAdapter

            // Loads the next page when the last fully visible row is the last item and bLoadMore
            // is set. For example, with 20 items and row 19 visible, it fetches at offset 20. The
            // totalItemCount >= limit check stops a list shorter than one page from paging.
            rvList.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalItemCount = mLinearLayoutManager!!.getItemCount()
                    if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == totalItemCount - 1 && bLoadMore){
                        if (totalItemCount >= limit){
                            bLoadMore = false
                            getData()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only tvRetry is handled; a retry repeats the request at the current offset.
     */
    override fun onClick(v: View?) {
        try {
            if (v == null){
                throw NullPointerException()
            }
            if(v == tvRetry){
                getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Click callback that launches the details fragment for the clicked item.
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        // Serialises the tapped OrderDTO to JSON under "json_data". The request lists open
        // OrderDetails and every other list opens TrackPackageDetails. The parent fragment, when
        // present, becomes the target, so its onActivityResult receives code 9090 when the details
        // close.
        override fun onClicked(view: View, position: Int) {
            try{
                var order: OrderDTO = this@MyPackageList.mAdapter!!.list[position] as OrderDTO

                bundle = Bundle()
                bundle!!.putString("json_data", Gson().toJson(order))

                var tag = "TrackPackageDetails"

                if(from == "request" || from == "open-requests-list"){
                    fragment = OrderDetails()
                    tag = "OrderDetails"
                }else {
                    fragment = TrackPackageDetails()
                }
                (activity as MainActivity).setOnBackPressedListener(null)
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(if(this@MyPackageList.parentFragment != null) this@MyPackageList.parentFragment else this@MyPackageList, 9090)
                this@MyPackageList.addFragmentWithoutRemove(R.id.container, fragment!!, tag)

                // The details screen is added on top without removing this one, so the header
                // button is hidden here; initHeader shows it again on return.
                if(from == "open-requests-list" && this@MyPackageList.ivOptionHeaderRight != null) {
                    this@MyPackageList.ivOptionHeaderRight!!.clearColorFilter()
                    this@MyPackageList.ivOptionHeaderRight!!.visibility = View.GONE
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * An empty page returns early, leaving the rows, bLoadMore and the message panel unchanged.
     * Example: at offset 0 a page of 20 replaces the list, sets bLoadMore and moves offset to 20;
     * a next page of 7 is appended for 27 rows and paging stops.
     */
    private fun setData(result: ResultDTO) {
        if (result.list.isEmpty()) return

        if (offset == 0) {
            packageList.clear()
        }
        packageList.addAll(result.list)
        this.mAdapter!!.notifyDataSetChanged()

        if (result.list.size >= limit) {
            bLoadMore = true
            offset += 20
        } else {
            bLoadMore = false
        }

        llMessageMain.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }

    /**
     * Maps from to an endpoint key: "request" uses "requests-list", "open-requests-list" keeps its
     * name, and anything else uses "package-list". It needs appSession and its user to be set, and
     * passes any extra strings on to fetchData.
     */
    override fun getData(vararg data: String) {
        this.values.clear()
        this.values.put("token", appSession!!.user!!.token)
        this.values.put("status", type)
        this.values.put("duration", duration)
        this.values.put("latitude", latitude.toString())
        this.values.put("longitude", longitude.toString())
        this.values.put("offset", offset.toString())
        this.values.put("limit", limit.toString())

        when (from) {
            "request" -> {
                checkPreGetData("requests-list")
                getDataViewModel!!.fetchData(this.values, appSession!!, utilities!!, "requests-list", *data)
            }
            "open-requests-list" -> {
                checkPreGetData("open-requests-list")
                getDataViewModel!!.fetchData(this.values, appSession!!, utilities!!, "open-requests-list", *data)
            }
            else -> {
                checkPreGetData("package-list")
                getDataViewModel!!.fetchData(this.values, appSession!!, utilities!!, "package-list", *data)
            }
        }
    }

    /**
     * Each result first dismisses the progress UI. Success goes to setData; a failure's errorType
     * picks the panel or dialog. Codes -1 and SERVER_ERROR show the same retryable error; 400
     * shows "no record found" without a retry button; other codes leave the screen as it is.
     */
    override fun initGetData() {
        val packageListObserver = object : Observer<LiveDataResult> {
            override fun onChanged(result: LiveDataResult?) {
                onPostGetData(requestType = result!!.requestType)

                if (result.isSuccess) {
                    setData(result.result)

                    // Compares type, the status argument, not from. When it matches, the server's
                    // count is stored on the session user and the activity menu is rebuilt.
                    if(type == "open-requests-list"){
                        (activity as MainActivity).let {
                            appSession!!.user?.openRequestCount = result.result.count
                            it.setMenu()
                        }
                    }
                } else {
                    when (result.errorType) {
                        -1 -> showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                        BaseInterface.NETWORK_ERROR -> showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                        BaseInterface.SERVER_ERROR -> showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                        BaseInterface.BASE_URL_MISSING -> {
                            // BASE_URL_MISSING asks for the base URL again before telling the user,
                            // so a later retry can use the refreshed address.
                            BaseUrlTask(activity as Context, false).getData() // get base url again
                            dialogOK(activity as Context, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        400 -> showMessage(getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found)
                        BaseInterface.USER_INFO_MISSING -> dialogOK(activity as Context, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                }
            }
        }
        observeOnce(getDataViewModel!!.successData, packageListObserver)
    }

    /**
     * Uses the shared message panel as a loading state, hiding every error element.
     */
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    /**
     * Shows the full panel, including the retry action that calls getData again.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        ivErrorImage.setImageResource(image)
        tvTitle.setText(title)
        tvMessage.setText(message)
        tvRetry.setText(action)
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.VISIBLE
    }

    /**
     * Same panel as showError but with the retry button hidden, for outcomes such as no records
     * where retrying would not help.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        ivErrorImage.setImageResource(image)
        tvTitle.setText(title)
        tvMessage.setText(message)
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.GONE
        ivErrorImage.visibility = View.VISIBLE
        tvMessage.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        tvRetry.visibility = View.GONE
    }

    /**
     * During a swipe refresh the layout's own spinner is the indicator. Otherwise any dialog still
     * showing is dismissed before a new one opens, so overlapping fetches do not leave an earlier
     * dialog on screen.
     */
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(activity as Context)
            dialogProgress!!.show()
        }
    }

    /**
     * Clears both indicators, whichever one checkPreGetData used.
     */
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * Restores the header and unlocks the drawer, then reports RESULT_OK to the target fragment
     * with an empty Intent. A MyPackageList target handling 9090 finds no extras in it and returns
     * without reloading.
     */
    override fun onDestroy() {
        try{
            super.onDestroy()
            if(from == "open-requests-list" && this.ivOptionHeaderRight != null) {
                this.ivOptionHeaderRight!!.clearColorFilter()
                this.ivOptionHeaderRight!!.visibility = View.GONE
            }
            (activity as MainActivity).let {
                it.setHeaderVisibility(View.GONE)
                it.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * The header is re-applied for every request code, because the screen that just closed may
     * have changed it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()

        // Reloads from offset 0 only when the details screen returned extras with isUpdate set to
        // true.
        if (requestCode == 9090) {
            if (data == null || data.getExtras() == null) {
                return
            }
            val bundle = data.getExtras()
            if (bundle!!.getBoolean("isUpdate")) {
                offset = 0
                getData()
            }
        }
        if (requestCode == 9095) { // Auto Complete
            // A place without coordinates is ignored; otherwise its latitude and longitude replace
            // the current ones and the list is fetched again from the first page.
            if (resultCode == Activity.RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                if(place.latLng != null){
                    latitude = place.latLng!!.latitude
                    longitude = place.latLng!!.longitude
                    offset = 0
                    getData()
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                val status = Autocomplete.getStatusFromIntent(data!!)
                Log.i(javaClass.name, status.statusMessage)
                dialogOK(activity as Context, resources.getString(R.string.whoops), status.statusMessage!!)
            }
        }
    }

    /**
     * Initialises Places once with the key from resources. It asks only for ID, name, address and
     * coordinates, and the chosen place returns to onActivityResult under code 9095.
     */
    private fun autoComplete() {
        if (!Places.isInitialized()){
            Places.initialize(activity as Context, resources.getString(R.string.app_google_api_key))
        }

        // Set the fields to specify which types of place data to return after the user has made a selection.
        val fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)

        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(activity as Context)
        startActivityForResult(intent, 9095)
    }
}
