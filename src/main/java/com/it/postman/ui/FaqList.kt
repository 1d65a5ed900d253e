/*
 * Shows a searchable, paged list of FAQ entries in a RecyclerView and opens a detail screen when
 * an entry is tapped. onViewCreated registers the result observer, wires the views and sends the
 * first "faq" request. getData builds each request from the search text, offset and limit, and
 * each result comes back through the observer to setData or to an error panel or dialog. The
 * offset and bLoadMore fields are shared by setData, the scroll listener and the search action.
 * setData advances offset and turns bLoadMore on after a full page, the scroll listener turns it
 * off when it asks for the next page, and a search resets offset to 0 so the list is replaced
 * instead of extended.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.FaqAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

/**
 * Implements GetDataView, so values, getDataViewModel, getData, checkPreGetData, onPostGetData,
 * showError and showMessage are overrides that the interface requires.
 */
class FaqList : BaseFragment(), View.OnClickListener, GetDataView {
    var mAdapter: FaqAdapter? = null
    /**
     * This same instance is passed to FaqAdapter in faqListAdapter. setData changes it in place
     * and then calls notifyDataSetChanged, so it is never reassigned.
     */
    private val faqList = ArrayList<Any>()
    var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Start index of the next page to request. When it is 0, the next result replaces the list.
     * setData adds 30 after each full page, so with limit 30 the pages start at 0, 30, 60 and so
     * on.
     */
    private var offset: Int = 0
    /**
     * Page size sent with every request. It is also the full-page threshold: a result with at
     * least limit items turns on loading more, and the scroll listener only pages once the adapter
     * holds at least limit items.
     */
    var limit = 30
    /**
     * Request parameters, cleared and refilled by getData on every call.
     */
    override var values: HashMap<String, String> = HashMap()
    override var getDataViewModel: GetDataViewModel? = null
    var search = ""
    /**
     * Only setData turns this on, and only after a full page. The scroll listener turns it off
     * after calling getData, so reaching the bottom sends at most one page request until the next
     * result arrives.
     */
    var bLoadMore: Boolean = false

    /**
     * The whole body, including super.onCreate, runs inside a try, so an exception while setting
     * up the view model, session or input manager is only printed. The view model comes from
     * ViewModelProviders scoped to this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            getDataViewModel =
                ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())

            // Used later to hide the soft keyboard after a search or after clearing the field.
            mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.faq_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is registered and the adapter created before the first getData, so setData
        // can call mAdapter!! even if the response arrives at once.
        initGetData()
        initView()
        getData()
        initHeader()
    }

    /**
     * Creates the progress dialog and the list, then wires the search field and its icons.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(requireActivity())
            faqListAdapter()
            requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivClear).setOnClickListener(this)
            requireView().findViewById<EditText>(R.id.etSearch).setOnClickListener(this)
            requireView().findViewById<EditText>(R.id.etSearch)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {

                    }

                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    // Only swaps icons: empty text shows ivSearch, any text shows ivClear. Typing
                    // never sends a request.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (s.isEmpty()) {
                            requireView().findViewById<ImageView>(R.id.ivSearch).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.ivClear).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<ImageView>(R.id.ivSearch).visibility =
                                View.GONE
                            requireView().findViewById<ImageView>(R.id.ivClear).visibility =
                                View.VISIBLE
                        }
                    }
                })
            // Only the keyboard search action fetches data. Returning true consumes it, and any
            // other action returns false so the field handles it as usual.
            requireView().findViewById<EditText>(R.id.etSearch)
                .setOnEditorActionListener { v, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_SEARCH -> {
                            // Resetting offset makes setData clear faqList, so the filtered first
                            // page replaces the old entries instead of being added to them.
                            offset = 0
                            getData()
                            mgr!!.hideSoftInputFromWindow(
                                requireView().findViewById<EditText>(R.id.etSearch).windowToken,
                                0
                            )
                            return@setOnEditorActionListener true
                        }
                    }
                    false
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns early when the fragment is detached. Otherwise it casts the activity to
     * MainActivity, so this fragment must be hosted by MainActivity. It unlocks the drawer and
     * shows the header with the FAQ title.
     */
    private fun initHeader() {
        if (activity == null)
            return
        (activity as MainActivity).apply {
            setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            setHeaderVisibility(View.VISIBLE)
            setHeaderTitle(getString(R.string.faq_s))
        }
    }

    /**
     * Only ivClear has an action here; clicks on ivSearch and etSearch match no branch.
     * setText("") also fires onTextChanged, which sets the same icon visibility. No new request is
     * sent, so the list keeps the last results until the next search action.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<ImageView>(R.id.ivClear) -> {
                requireView().findViewById<EditText>(R.id.etSearch).setText("")
                requireView().findViewById<ImageView>(R.id.ivSearch).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivClear).visibility = View.GONE
                mgr!!.hideSoftInputFromWindow(
                    requireView().findViewById<EditText>(R.id.etSearch).windowToken,
                    0
                )
            }
        }
    }

    /**
     * Builds a vertical layout manager and an adapter over faqList, then adds a scroll listener
     * that loads the next page.
     */
    private fun faqListAdapter() {
        try {
            mLinearLayoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager =
                mLinearLayoutManager
            mAdapter = FaqAdapter(requireActivity(), faqList)
            mAdapter!!.setOnClickCallback(onClickCallback)
            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
            requireView().findViewById<RecyclerView>(R.id.rvList).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Example: with 30 items and limit 30, the listener fires when position 29 is
                    // completely visible and bLoadMore is true. getData then asks for offset 30,
                    // which setData has already set. If the first page was shorter than limit,
                    // totalItemCount >= limit stops paging.
                    val totalItemCount = mLinearLayoutManager!!.itemCount
                    val lastVisibleItem =
                        mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition()
                    if ((lastVisibleItem == totalItemCount - 1) && bLoadMore && totalItemCount >= limit) {
                        getData()
                        // Turned off right after the call, so scroll events before the response do
                        // not repeat the request.
                        bLoadMore = false
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expects a non-null result. An empty list returns before any change, so faqList, offset,
     * bLoadMore and the panel visibility all stay as they were.
     */
    private fun setData(result: ResultDTO?) {
        val list = result!!.list
        if (list.isEmpty()) return
        if (offset == 0)
            faqList.clear()

        faqList.addAll(list)
        mAdapter!!.notifyDataSetChanged()
        // Example with limit 30: a 30-item result sets bLoadMore and moves offset from 0 to 30. A
        // 12-item result clears bLoadMore and leaves offset unchanged.
        if (list.size >= limit) {
            bLoadMore = true
            offset += 30
        } else {
            bLoadMore = false
        }

        // Hides the message panel used by showProgress, showError and showMessage and shows the
        // list.
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
    }


    /**
     * Reads the search text again on every call, so paging requests keep the current filter.
     * values is cleared first so no keys from the last call remain. checkPreGetData shows the
     * progress dialog before the view model is asked for "faq" data, and any vararg data is passed
     * through.
     */
    override fun getData(vararg data: String) {
        search = requireView().findViewById<EditText>(R.id.etSearch).text.toString()
        values.clear()
        checkPreGetData("faq")
        values["search"] = search
        values["offset"] = offset.toString()
        values["limit"] = limit.toString()
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "faq", *data)
    }

    /**
     * Every result first dismisses the progress dialog through onPostGetData. A success goes to
     * setData; otherwise errorType picks the panel or dialog. Error types not listed are ignored
     * once the dialog is dismissed.
     */
    override fun initGetData() {
        observeOnce(getDataViewModel!!.successData, { liveDataResult: LiveDataResult? ->
                onPostGetData(liveDataResult!!.requestType)
                if (liveDataResult.isSuccess) {
                    setData(liveDataResult.result)
                } else {
                    when (liveDataResult.errorType) {
                        -1 -> {
                            showError(
                                getString(R.string.whoops),
                                getString(R.string.server_error),
                                R.drawable.something_went_wrong,
                                getString(R.string.try_again)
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
                        // 400 is shown as "no record found" through showMessage, which hides the
                        // retry button.
                        400 -> {
                            showMessage(
                                getString(R.string.whoops),
                                resources.getString(R.string.no_record_found),
                                R.drawable.no_record_found
                            )
                        }
                        // NETWORK_ERROR means the device has no network connection.
                        BaseInterface.NETWORK_ERROR -> {
                            showError(
                                getString(R.string.no_internet_connection),
                                resources.getString(R.string.network_error),
                                R.drawable.no_internet_connection,
                                getString(R.string.try_again)
                            )
                        }
                        //user info missing
                        BaseInterface.USER_INFO_MISSING -> {
                            // This case uses a dialog rather than the panel inside the page.
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.user_info_missing)
                            )
                        }
                        //BASE_URL_MISSING reloads the base url and reports a server error
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(requireActivity(), false).getData()
                            dialogOK(
                                requireActivity(),
                                resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                    }
                }
            })

    }

    /**
     * Shows the message panel with only the loading view visible. rvList visibility is not changed
     * here.
     */
    override fun showProgress() {
        (requireView().findViewById<LinearLayout>(R.id.llMessageMain)).visibility =
            View.VISIBLE
        (requireView().findViewById<LinearLayout>(R.id.llLoading)).visibility = View.VISIBLE
        (requireView().findViewById<ImageView>(R.id.ivErrorImage)).visibility = View.GONE
        (requireView().findViewById<TextView>(R.id.tvTitle)).visibility = View.GONE
        (requireView().findViewById<TextView>(R.id.tvMessage)).visibility = View.GONE
        (requireView().findViewById<RoundTextView>(R.id.tvRetry)).visibility = View.GONE
    }

    /**
     * Fills the image, title, message and retry label, then shows all of them and hides the
     * loading view. rvList visibility is not changed.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<RoundTextView>(R.id.tvRetry).text = action

        (requireView().findViewById<LinearLayout>(R.id.llMessageMain)).visibility =
            View.VISIBLE
        (requireView().findViewById<LinearLayout>(R.id.llLoading)).visibility = View.GONE
        (requireView().findViewById<ImageView>(R.id.ivErrorImage)).visibility = View.VISIBLE
        (requireView().findViewById<TextView>(R.id.tvTitle)).visibility = View.VISIBLE
        (requireView().findViewById<TextView>(R.id.tvMessage)).visibility = View.VISIBLE
        (requireView().findViewById<RoundTextView>(R.id.tvRetry)).visibility = View.VISIBLE
    }

    /**
     * Same as showError, except that tvRetry is hidden and its text is left as it was.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message

        (requireView().findViewById<LinearLayout>(R.id.llMessageMain)).visibility =
            View.VISIBLE
        (requireView().findViewById<LinearLayout>(R.id.llLoading)).visibility = View.GONE
        (requireView().findViewById<ImageView>(R.id.ivErrorImage)).visibility = View.VISIBLE
        (requireView().findViewById<TextView>(R.id.tvTitle)).visibility = View.VISIBLE
        (requireView().findViewById<TextView>(R.id.tvMessage)).visibility = View.VISIBLE
        (requireView().findViewById<RoundTextView>(R.id.tvRetry)).visibility = View.GONE
    }


    /**
     * Dismisses any dialog still showing before creating a new one, so back-to-back requests leave
     * only the newest dialog on screen. requestType is not used.
     */
    override fun checkPreGetData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    /**
     * Called from the observer for every result, success or failure.
     */
    override fun onPostGetData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing)
            dialogProgress!!.dismiss()
    }

    /**
     * When a target fragment was set with a nonzero request code, it is sent RESULT_OK with an
     * empty Intent before super.onDestroy runs.
     */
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

    /**
     * Restores the header and runs initView again. That creates a new adapter over the same
     * faqList, so loaded entries are kept, and it installs onClickCallback again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }

    /**
     * Casts the tapped item to UtilityDTO and passes it to FaqDetails as Gson JSON under
     * "json_data". This fragment is the target, with request code 9090. The adapter's callback is
     * then replaced with an empty one, so further taps do nothing until onActivityResult reruns
     * initView.
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View?, position: Int) {
            try {
                var dto = mAdapter!!.list[position] as UtilityDTO
                bundle = Bundle()
                bundle!!.apply {
                    putString("json_data", Gson().toJson(dto))
                }
                fragment = FaqDetails()
                fragment!!.arguments = bundle
                fragment!!.setTargetFragment(this@FaqList, 9090)
                addFragmentWithoutRemove(
                    R.id.container,
                    fragment!!,
                    "FaqDetails"
                )

                mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                    override fun onClicked(view: View?, position: Int) {

                    }
                }, true)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
