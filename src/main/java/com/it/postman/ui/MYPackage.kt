/*
 * Loads the package statuses once the view exists and turns them into tabs; the result observer is
 * registered before getData sends the request. A success sorts the statuses by indexNo, hides the
 * message panel and gives the ViewPager a new adapter of MyPackageList pages. A failure fills the
 * same panel with an error, and some failures add a retry button. While this fragment is shown it
 * hides the activity header, locks the drawer closed and handles Back; onDestroy unlocks the
 * drawer again.
 */
package com.it.postman.ui

import android.content.Intent
import android.os.Bundle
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
 * Packages by status, one tab per status from "package-status", each tab a MyPackageList.
 * The "type" argument "request" shows the courier's requests, anything else the user's own packages.
 */
class MYPackage : BaseFragment(), View.OnClickListener, OnBackPressedListener, GetDataView {

    /**
     * Set in onCreate; the !! uses in getData and initGetData depend on onCreate having run first.
     */
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Request parameters are cleared and refilled on each getData, so keys from an earlier request
     * don't carry over.
     */
    override val values: HashMap<String, String> = HashMap()
    /**
     * Backs the adapter: getItem and getPageTitle index into it by tab position, so it must hold
     * at least totalTabs entries.
     */
    private var statusList: ArrayList<UtilityDTO> = ArrayList()
    private var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        appSession = AppSession.getInstance(requireActivity())
        utilities = Utilities.getInstance(requireActivity())
        // A missing argument leaves type empty, which is treated like any value other than
        // "request".
        type = arguments?.getString("type") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initHeader()
        initView()
        getData()
    }

    private fun initHeader() {
        val activity = activity ?: return
        (activity as MainActivity).setHeaderVisibility(View.GONE)
        // The drawer stays locked closed while this screen is shown; onDestroy unlocks it.
        activity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Back is routed to this fragment's onBackPressed, which removes the listener again when
        // it leaves.
        activity.setOnBackPressedListener(this)
    }

    private fun initView() {
        dialogProgress = DialogProgress(requireActivity())
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<RoundTextView>(R.id.tvRetry).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTitleHeader).text =
            getString(if (type == "request") R.string.my_requests else R.string.track_package)
    }

    override fun onClick(view: View?) {
        // Views are compared by identity with fresh findViewById results; retry repeats the same
        // request.
        when (view) {
            requireView().findViewById<ImageView>(R.id.ivBack) -> onBackPressed()
            requireView().findViewById<RoundTextView>(R.id.tvRetry) -> getData()
        }
    }

    override fun onDestroy() {
        (activity as? MainActivity)?.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        super.onDestroy()
    }

    /** requests the package status list (the tabs) from the server. */
    override fun getData(vararg data: String) {
        values.clear()
        // A session without a user throws here, because both !! assertions fail on null.
        values["token"] = appSession!!.user!!.token
        // Only the request view adds user_type=courier; otherwise the server receives just the
        // token.
        if (type == "request") values["user_type"] = "courier"
        // Shows the progress dialog before the fetch; onPostGetData dismisses it when the answer
        // arrives.
        checkPreGetData("package-status")
        // Any extra strings passed to getData are forwarded unchanged to fetchData.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "package-status", *data)
    }

    override fun initGetData() {
        observeOnce(getDataViewModel!!.successData, Observer<LiveDataResult> { liveDataResult ->
            onPostGetData(liveDataResult.requestType)
            if (liveDataResult.isSuccess) {
                statusList.clear()
                // The cast is unchecked; an element of another type fails only when it is read as
                // UtilityDTO, as in sortBy.
                statusList.addAll(liveDataResult.result.list as ArrayList<UtilityDTO>)
                // Tabs follow indexNo, not the server's order: entries with indexNo 3, 1, 2 appear
                // in the order 1, 2, 3.
                statusList.sortBy { it.indexNo }
                requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
                val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
                viewPager.visibility = View.VISIBLE
                viewPager.adapter = ViewPagerAdapter(childFragmentManager, statusList.size)
                // The tab labels come from the adapter's getPageTitle.
                requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
            } else {
                // -1 and SERVER_ERROR share the retry screen, and a 400 shows a no-record message
                // without retry; any other code changes no view.
                when (liveDataResult.errorType) {
                    -1, BaseInterface.SERVER_ERROR -> showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    BaseInterface.NETWORK_ERROR -> showError(getString(R.string.no_internet_connection), getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    400 -> showMessage(getString(R.string.whoops), getString(R.string.no_record_found), R.drawable.no_record_found)
                    BaseInterface.BASE_URL_MISSING -> {
                        // A missing base URL starts BaseUrlTask to fetch it and shows a server
                        // error dialog; no retry button appears.
                        BaseUrlTask(requireActivity(), false).getData()
                        dialogOK(requireActivity(), getString(R.string.whoops), getString(R.string.server_error))
                    }
                    BaseInterface.USER_INFO_MISSING -> dialogOK(requireActivity(), getString(R.string.whoops), getString(R.string.user_info_missing))
                }
            }
        })
    }

    /**
     * Shows only the loading row inside the message panel and hides the image, texts and retry
     * button.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility = View.GONE
    }

    override fun showError(title: String, message: String, image: Int, action: String) {
        // showMessage hides the retry button, so it must run before the button is labelled and
        // shown.
        showMessage(title, message, image)
        requireView().findViewById<RoundTextView>(R.id.tvRetry).text = action
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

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

    override fun checkPreGetData(requestType: String) {
        // Dismisses a dialog that is still showing before creating a new one, so only one progress
        // dialog shows at a time.
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    override fun onPostGetData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /** Back always goes to Home, as in MyTrip. */
    override fun onBackPressed() {
        // Clearing the back stack means Back from Home cannot return to the screens before this
        // one.
        clearBackStack()
        replaceFragmentWithoutBack(R.id.container, Home(), "Home")
        (activity as MainActivity).setOnBackPressedListener(null)
    }

    /** a details screen opened from a tab has closed: take the header and Back again. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
    }

    /** one MyPackageList per status tab. */
    inner class ViewPagerAdapter(fm: FragmentManager, private val totalTabs: Int) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            val args = Bundle()
            // Each tab gets its entry's status as "type" and passes on whether this is the request
            // view as "from".
            args.putString("type", statusList[position].status)
            args.putString("from", if (type == "request") "request" else "")
            val list = MyPackageList()
            list.arguments = args
            return list
        }

        /**
         * totalTabs is the list size taken when the adapter was created.
         */
        override fun getCount(): Int = totalTabs

        override fun getPageTitle(position: Int): CharSequence? {
            // Title and count are joined as "title (count)" before upperCaseFirst, e.g. "delivered
            // (4)".
            return Utilities.upperCaseFirst(statusList[position].title + " (" + statusList[position].count + ")")
        }

        /**
         * With POSITION_NONE, the pager treats every page as gone on notifyDataSetChanged and
         * recreates pages from the current statusList.
         */
        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }
}
