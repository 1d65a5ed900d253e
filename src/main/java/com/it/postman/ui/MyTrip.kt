package com.it.postman.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnBackPressedListener
import com.it.postman.util.Utilities

/**
 * a subclass of BaseFragment implementing View.OnClickListener,OnBackPressedListener,GetDataView.
 **/
class MyTrip : BaseFragment(), View.OnClickListener, OnBackPressedListener, GetDataView {

    private var viewPagerAdapter: ViewPagerAdapter? = null
    private var currentPage = -1;
    override var getDataViewModel: GetDataViewModel? = null
    override var values: HashMap<String, String> = HashMap()
    private var statusList: ArrayList<UtilityDTO> = ArrayList()
    private var type = ""

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            // The activity must be attached here, otherwise activity!! throws and setup stops
            // silently inside the catch.
            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
            bundle = arguments
            if (bundle != null) {
                if (bundle!!.containsKey("type")) {
                    // "type" is read only when present; if the key exists with a null value, the
                    // !! throws and the catch below leaves type empty.
                    type = bundle!!.getString("type")!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * inflate the layout
     * @param inflater to use to inflate a given layout resource into a View.
     * @param container The parent view that the fragment's UI should be attached to
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_trip, container, false)
    }

    /**
     * it is used to do the  core works of the fragment.
     * @param view The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is registered before the first request so the response from getData is not
        // missed.
        initGetData()
        initHeader()
        initView()
        getData()
    }

    /**
     * sets up the activity header, drawer lock and back handling.
     */
    private fun initHeader() {
        // The header is left alone if the fragment is detached; otherwise the host must be a
        // MainActivity or the cast throws.
        val activity = activity ?: return
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        activity.setOnBackPressedListener(this)
    }

    /**
     * initialize the view.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.tvRetry).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.tvTitleHeader).text = getString(R.string.my_trips)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * click handler of view.
     * @param view view.
     */
    override fun onClick(view: View?) {
        try {
            when (view) {
                requireView().findViewById<ImageView>(R.id.ivBack) -> {
                    onBackPressed()
                }
                requireView().findViewById<RoundTextView>(R.id.tvRetry) -> {
                    getData()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Perform any final cleanup before an fragment is destroyed.
     */
    override fun onDestroy() {
        // The header stays hidden on the way out, but the drawer is unlocked again because
        // initHeader locked it closed.
        try {
            (activity as MainActivity).setHeaderVisibility(View.GONE)
            (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Leaving this screen reports RESULT_OK with an empty Intent to the target fragment,
            // but only when one was set with a non-zero request code.
            if (targetFragment != null && targetRequestCode != 0) targetFragment!!.onActivityResult(
                targetRequestCode,
                Activity.RESULT_OK,
                Intent()
            )
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * requests the trip status list from the server.
     */
    override fun getData(vararg data: String) {
        // The parameters are rebuilt on every call, so each request, including a retry, sends only
        // the current token.
        values.clear()
        // This throws if no user is signed in, since both the session and user are dereferenced
        // with !!.
        values["token"] = appSession!!.user!!.token
        checkPreGetData("trip-status")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "trip-status", *data)
    }

    /**
     * it is used to move the pager to the given page
     */
    fun setData(pos: Int) {
        try {
            // The check allows pos equal to the list size, one past the last tab; negative values
            // also pass.
            if (statusList.size >= pos) {
                val viewPager = requireView().findViewById<ViewPager>((R.id.viewPager))
                viewPager.currentItem = pos
                viewPagerAdapter!!.notifyDataSetChanged()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }
    }

    /**
     * observes the trip status results and fills the tabs or shows the error.
     */
    override fun initGetData() {
        // The progress dialog is dismissed before the result is checked, so it closes on both
        // success and error.
        val observer = Observer<LiveDataResult> { liveDataResult ->
            onPostGetData(liveDataResult.requestType)
            if (liveDataResult.isSuccess) {
                if (statusList.size > 0) {
                    statusList.clear()
                }
                requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
                val viewPager = requireView().findViewById<ViewPager>((R.id.viewPager))
                viewPager.visibility = View.VISIBLE
                // The cast assumes the result list holds UtilityDTO items; the sort and the tab
                // titles read indexNo, status, title and count from it.
                statusList.addAll(liveDataResult.result.list as ArrayList<UtilityDTO>)
                //order the tabs by their index number
                if (statusList.size > 1) {
                    // Tabs are ordered by indexNo so tab order does not depend on the order the
                    // server returns, for example indexNo 3, 1, 2 gives tabs 1, 2, 3.
                    statusList.sortBy { it.indexNo }
                }
                // A new adapter is built on every successful response with the tab count fixed at
                // that moment; totalTabs is not updated later, so the list must not change size
                // while this adapter is in use.
                viewPagerAdapter =
                    ViewPagerAdapter(activity!!.supportFragmentManager, statusList.size)
                viewPager!!.currentItem = 0
                viewPager.adapter = viewPagerAdapter
                requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
                viewPagerAdapter?.notifyDataSetChanged()
                // currentPage starts at -1 and nothing shown here changes it, so the page is moved
                // back to -1 after each load; the check passes for any list size, including an
                // empty list.
                if (statusList.size >= currentPage) {
                    viewPager.currentItem = currentPage
                }
                // The dialog is normally already closed by onPostGetData at the top of the
                // observer; this is a second dismiss.
                if (dialogProgress != null) {
                    dialogProgress!!.dismiss()
                }
            } else {
                // Each error code gets its own screen: -1 and 404 show a server error with retry,
                // 3 shows no connection, 400 shows "no record found" without a retry button, and 4
                // and 5 open an OK dialog. Any other code leaves the screen as it was.
                when (liveDataResult.errorType) {
                    -1 -> {
                        showError(
                            getString(R.string.whoops),
                            getString(R.string.server_error),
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
                    400 -> {
                        showMessage(
                            getString(R.string.whoops),
                            resources.getString(R.string.no_record_found),
                            R.drawable.no_record_found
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
                    BaseInterface.BASE_URL_MISSING -> {
                        // BASE_URL_MISSING also starts BaseUrlTask before the dialog is shown.
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                }
            }
        }
        // The observer is tied to the fragment's own lifecycle, not the view's, so every callback
        // calls requireView() and assumes a view exists.
        observeOnce(getDataViewModel!!.successData, observer)
    }

    /**
     * this function is used to show the loading state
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
     * this function is used to show when there is any error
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
     * this function is used to show when no more data is available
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
     * dismisses any open progress dialog and shows a new one before a request.
     * @param requestType the request being made
     * */
    override fun checkPreGetData(requestType: String) {
        // Any dialog still showing is closed before a new one is made, so repeated retries never
        // stack dialogs.
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    /**
     * dismisses the progress dialog once a response arrives.
     * @param requestType the request that was answered
     * */
    override fun onPostGetData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
    }

    /**
     * Called when a fragment must handle the backpressed event
     */
    override fun onBackPressed() {
        try {
            // Back always clears the back stack and shows Home, instead of going back one step.
            clearBackStack()
            replaceFragmentWithoutBack(R.id.container, Home(), "Home")
            (activity as MainActivity).setOnBackPressedListener(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * when any activity returns back to this class.
     * */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The header, drawer lock, back listener and click handlers are set again when control
        // returns here, since another screen may have changed them.
        initHeader()
        initView()
    }

    /**
     * Implementation of {@link androidx.fragment.app.FragmentStatePagerAdapter}
     * to display different type of statusList
     */
    inner class ViewPagerAdapter(fm: FragmentManager, var totalTabs: Int) :
        FragmentStatePagerAdapter(fm) {
        /**
         * this method set appropriate fragment and Bundle
         */

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            try {
                bundle = Bundle()
                // Each page gets its own MyTripList with the status of its tab as "type" and its
                // position as "offset", so the list fragment can tell which trips to load.
                bundle!!.putString("type", statusList[position].status)
                bundle!!.putInt("offset", position)
                Log.i(javaClass.name, "======requestList======" + position)
                fragment = MyTripList()
                fragment!!.arguments = bundle
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            // If building the page fails, the fragment from the previous call is returned, or a
            // null dereference is thrown if there was none.
            return fragment!!
        }

        /**
         * Return the number of views available.
         */
        override fun getCount(): Int {
            return totalTabs
        }

        /**
         * this method set appropriate title
         */

        override fun getPageTitle(position: Int): CharSequence? {
            // The title shows the tab name with its count in brackets, e.g. "pending (4)", with
            // the first letter made upper case.
            return Utilities.upperCaseFirst(statusList[position].title + " (" + statusList[position].count + ")")
        }


        /**
         * Returning POSITION_NONE makes the pager drop and rebuild every page on each
         * notifyDataSetChanged, so tabs always reflect the current statusList after a reload or
         * sort.
         */
        override fun getItemPosition(item: Any): Int {
            return FragmentStatePagerAdapter.POSITION_NONE
        }
    }
}
