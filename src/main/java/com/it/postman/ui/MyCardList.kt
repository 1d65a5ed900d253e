/*
 * Shows the signed-in user's saved cards a page at a time and lets a tap on a card charge it for
 * the order passed in the arguments. After the view is created, the get and update observers are
 * registered before the first page is requested. Each get result either fills the list through
 * setData or, for the Braintree token, opens the drop-in screen. A card tap on the
 * "paystack/user/card-list" type asks for confirmation and then sends a "paystack-auth-charge"
 * update. The get and update paths share one progress dialog, and isSwipeRefresh decides whether a
 * load shows that dialog or only the refresh spinner.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braintreepayments.api.dropin.DropInRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.adapter.CardAdapter
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogConfirm
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.CardDTO
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.UtilityDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities
import kotlinx.android.synthetic.main.my_card_list.*

class MyCardList : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {

    // Set true by pull-to-refresh and never set back to false in this class. After the first
    // swipe, every later load, including load-more, skips the progress dialog.
    private var isSwipeRefresh = false

    // True only after a full page arrives. The scroll listener clears it right after asking for
    // the next page, so one page is requested per trip to the bottom.
    var bLoadMore = false
    // Sent to the server as "offset". Refresh resets it to 0, and each full page adds 20: a first
    // page of 20 cards moves it from 0 to 20.
    private var offset = 0
    var mLinearLayoutManager: LinearLayoutManager? = null

    // Cleared and refilled on every getData call.
    override var values = HashMap<String, String>()
    override var getDataViewModel: GetDataViewModel? = null
    // The adapter is built on this same list, so changes here show after notifyDataSetChanged.
    private var cardList = ArrayList<Any>()
    var mAdapter: CardAdapter? = null
    // Read from the "type" argument. It is sent with every fetch and also chooses what a card tap
    // does.
    var type = ""
    // A page with at least this many items means more may follow. The offset still steps by a
    // literal 20, so the two agree only while this stays 20.
    var limit = 20
    var brainTreeClientToken = ""
    // Matched in onActivityResult to recognise the return from the Braintree drop-in screen.
    private var BRAINTREE_REQUEST_CODE = 124

    // Parsed from "json_data". Its id is sent as package_id, and the whole object is serialised
    // again for Payment.
    var orderDto = OrderDTO()

    // Any exception is printed and skips the rest of the setup, including appSession and
    // utilities, which later calls unwrap with !!.
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            // Both view models are scoped to this fragment, so they outlive a configuration change
            // of the view.
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)

            if (bundle != null) {
                if (bundle!!.containsKey("type")) {
                    type = bundle!!.getString("type")!!
                }
                if (bundle!!.containsKey("json_data")) {
                    val result = bundle!!.getString("json_data")

                    if (result != null) {
                        // TypeToken gives Gson the full OrderDTO type to build.
                        val orderType = object : TypeToken<OrderDTO>() {}.type
                        orderDto = Gson().fromJson<OrderDTO>(result, orderType)
                    }
                }
            }

            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_card_list, container, false)
    }

    // The observers must exist before getData so the first result is handled. initView must run
    // before getData because setData dereferences mAdapter.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initGetData()
        initUpdateData()
        initHeader()
        initView()
        getData()
    }

    // Casts the host to MainActivity, shows the header and keeps the drawer locked closed while
    // the list is open.
    private fun initHeader() {
        if (activity == null) {
            return
        }

        val aActivity = activity as MainActivity
        aActivity.setHeaderVisibility(View.VISIBLE)
        aActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val title = getString(R.string.card_list)
        aActivity.setHeaderTitle(title)
    }

    // Builds the progress dialog, button listener, list adapter and swipe refresh. Exceptions are
    // printed, leaving any later step undone.
    private fun initView() {
        try {
            dialogProgress = DialogProgress(activity!!)
            tvButton.setOnClickListener(this)

            setCardListAdapter()

            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context!!, R.color.base_color)
            )
            // Resetting offset to 0 makes setData clear the old cards before adding the fresh
            // first page.
            swipeRefreshLayout.setOnRefreshListener {
                isSwipeRefresh = true
                offset = 0
                getData()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // The bottom button opens Payment on top of this fragment and passes it the order as JSON.
    override fun onClick(v: View?) {
        try {
            when (v) {
                tvButton -> {
                    bundle = Bundle()
                    bundle!!.putString("json_data", Gson().toJson(orderDto))

                    fragment = Payment()
                    fragment!!.arguments = bundle
                    // Payment gets this fragment as its target with request code 9090, so it can
                    // report back here.
                    fragment!!.setTargetFragment(this@MyCardList, 9090)
                    addFragmentWithoutRemove(R.id.container,fragment!!,"Payment")
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setCardListAdapter() {
        try {
            mLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            rvList.layoutManager = mLinearLayoutManager

            mAdapter = CardAdapter(activity!!, cardList)
            mAdapter!!.setOnClickCallback(onClickCallback)
            rvList.adapter = mAdapter
            // Loads the next page once the last row is fully visible. Example: 20 items, row 19
            // fully shown, bLoadMore true and 20 >= 20, so getData runs with offset 20.
            rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val itemCount = mLinearLayoutManager!!.itemCount
                    if (mLinearLayoutManager!!.findLastCompletelyVisibleItemPosition() == itemCount - 1) {
                        if (bLoadMore && itemCount >= limit) {
                            getData()
                            bLoadMore = false
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // An empty page returns early: the list, the message panel and bLoadMore all keep their state,
    // so an empty refresh leaves the old cards showing. A null result throws here.
    private fun setData(result: ResultDTO?) {
        if (result!!.list.isEmpty()) {
            return
        }

        if (offset == 0) {
            cardList.clear()
        }
        cardList.addAll(result.list)
        mAdapter!!.notifyDataSetChanged()

        // A page of 20 sets bLoadMore and moves offset to the next page. A page of 7 stops further
        // loads.
        if (result.list.size >= limit) {
            bLoadMore = true
            offset += 20
        } else {
            bLoadMore = false
        }

        // Hides the loader or error panel and shows the list instead.
        llMessageMain.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }

    // Any extra strings are passed on to fetchData unchanged. The user token is unwrapped with !!,
    // so a missing user throws.
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["offset"] = offset.toString()

        // Shows the progress dialog, unless a swipe refresh is running, before the request starts.
        checkPreGetData(type)
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, type, *data)
    }

    // Every get result first clears the dialog or spinner through onPostGetData, whether it
    // succeeded or not.
    override fun initGetData() {
        val dataObserver = Observer<LiveDataResult> { result ->
            onPostGetData(result!!.requestType)
            if (result.isSuccess) {

                when (result.requestType) {

                    "braintree-user-token" -> {
                        // The token response carries a UtilityDTO. Its token is stored and used at
                        // once to start the Braintree drop-in screen with BRAINTREE_REQUEST_CODE.
                        val tokenDto = result.result.data as UtilityDTO
                        brainTreeClientToken = tokenDto.token

                        val dropInRequest = DropInRequest()
                            .clientToken(brainTreeClientToken)
                        startActivityForResult(
                            dropInRequest.getIntent(activity!!),
                            BRAINTREE_REQUEST_CODE
                        )
                    }

                    else -> {
                        // Every request type other than the Braintree token is treated as a page
                        // of cards.
                        setData(result.result)
                    }
                }

            } else {
                // -1 and SERVER_ERROR show the same retry panel. 400 shows "no record found"
                // without a retry label. The two missing-info codes use a dialog, and any other
                // code shows nothing.
                when (result.errorType) {
                    -1 -> {
                        showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    400 -> {
                        showMessage(getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found)
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    }
                    BaseInterface.NETWORK_ERROR -> {
                        showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    }
                    // BASE_URL_MISSING starts BaseUrlTask before telling the user about the server
                    // error.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        }
        observeOnce(getDataViewModel!!.successData, dataObserver)
    }

    // Turns the message panel into a loader-only view, hiding the image, texts and retry.
    override fun showProgress() {
        llMessageMain.visibility = View.VISIBLE
        llLoading.visibility = View.VISIBLE
        ivErrorImage.visibility = View.GONE
        tvTitle.visibility = View.GONE
        tvMessage.visibility = View.GONE
        tvRetry.visibility = View.GONE
    }

    // Fills and shows the full message panel, including the retry text from action.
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
    // Same panel as showError, but the retry view stays hidden.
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
    // During a swipe refresh the spinner is the only indicator. Otherwise any dialog still showing
    // is dismissed before a new one replaces the reference, so no earlier dialog is left open.
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null) {
                if (dialogProgress!!.isShowing)
                    dialogProgress!!.dismiss()
            }

            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        }
    }
    // Stops the refresh spinner and closes the dialog for both success and failure.
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }

        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing)
                dialogProgress!!.dismiss()
        }
    }


    override var updateDataViewModel: UpdateDataViewModel? = null
    override val upValues = HashMap<String, String>()

    // On success the server message is shown in a snackbar and the screen goes back. On failure, a
    // failed charge restores the normal card callback so cards can be tapped again, then an error
    // dialog is shown.
    override fun initUpdateData() {
        try {
            val updateDataObserver = Observer<LiveDataResult> { result ->
                if (result.isSuccess) {
                    (activity as MainActivity).showSnackBar(result.message)
                    // Going back ends this fragment, and onDestroy then notifies any target
                    // fragment.
                    activity!!.onBackPressed()

                } else {
                    when (result.requestType) {
                        "paystack-auth-charge" -> {

                            mAdapter!!.setOnClickCallback(onClickCallback)
                        }
                    }
                    when (result.errorType) {
                        -1 -> {
                            // For -1 and 400, the dialog shows the message sent by the server
                            // rather than a local string.
                            dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        }
                        400 -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), result.result.message)
                        }
                        BaseInterface.SERVER_ERROR -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                        BaseInterface.NETWORK_ERROR -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                        }
                        BaseInterface.USER_INFO_MISSING -> {
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                        }
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                        }
                    }
                }

                // Runs after both branches, so the dialog from checkPreUpdateData is closed either
                // way.
                onPostUpdateData(result.requestType)
            }
            observeOnce(updateDataViewModel!!.successData, updateDataObserver)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    // Unlike checkPreGetData, always shows the dialog, even during a swipe refresh.
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing)
                dialogProgress!!.dismiss()
        }

        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()

    }
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing)
                dialogProgress!!.dismiss()
        }
    }


    // Clears any back-press listener set on MainActivity, then reads the tapped item. The list
    // holds Any, so a non-CardDTO item makes the cast throw, which is caught and printed. For any
    // other type, a tap does nothing more.
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(v: View, pos: Int) {
            try {
                (activity as MainActivity).setOnBackPressedListener(null)

                when (v) {
                    else -> {
                        val obj = mAdapter!!.getList()[pos] as CardDTO
                        when (type) {
                            "paystack/user/card-list" -> {

                                val context = activity!!
                                val message = resources.getString(R.string.payment_confirmation)
                                // On yes, the user token, order id and card authorization code are
                                // sent as a "paystack-auth-charge" update.
                                val listener = object : DialogConfirm.OnDialogConfirmListener {
                                    override fun onYes() {
                                        upValues.clear()
                                        upValues.put("token", appSession!!.user!!.token)
                                        upValues.put("package_id", orderDto.id)
                                        upValues.put("authorization_code", obj.authorizationCode)
                                        checkPreUpdateData("paystack-auth-charge")
                                        updateDataViewModel!!.fetchData(
                                            upValues,
                                            appSession!!,
                                            utilities!!,
                                            "paystack-auth-charge"
                                        )

                                        // Ignore card clicks while the charge is in progress
                                        mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback{
                                            override fun onClicked(v: View, pos: Int) {

                                            }
                                        }, true)
                                    }

                                    override fun onNo() {

                                    }
                                }
                                DialogConfirm(context, message, listener).show()
                            }

                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    // Whenever this fragment is destroyed with a target and a nonzero request code, the target
    // gets RESULT_OK and an empty Intent, whatever happened here.
    override fun onDestroy() {
        try {
            if(targetFragment != null && targetRequestCode != 0){
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }

            super.onDestroy()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // initView runs again on every activity result. This makes a new progress dialog and a
            // new adapter bound to the same cardList.
            initView()

            // RESULT_OK and RESULT_CANCELED from the drop-in screen show nothing. Any other code
            // reads the error extra, so a null data throws and is caught by the handler below. A
            // missing error message falls back to the generic server error text.
            if (requestCode == BRAINTREE_REQUEST_CODE) {
                if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
                    val error = data!!.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR") as Exception
                    dialogOK(activity!!, resources.getString(R.string.whoops), error.message ?: resources.getString(R.string.server_error))
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
