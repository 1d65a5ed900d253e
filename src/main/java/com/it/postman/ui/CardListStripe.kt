/*
 * Shows the user's saved payment cards, loaded with a "card-list" request, and lets them delete a
 * card or pay with one for the order passed in the "json_data" argument. onViewCreated registers
 * the get and update observers before building the views and sending the first request. Get
 * results either fill the list behind CardAdapter or switch the message panel to an error state.
 * Update results for "delete-card" remove the row, and any other successful update shows a snack
 * bar and leaves the screen. While an update is in flight, the adapter's click callback is swapped
 * for an empty one and restored after a delete or a failed update. The isSwipeRefresh and
 * isGetCardList flags carry state between the request methods and the result observers.
 */
package com.it.postman.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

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
import com.it.postman.roundview.RoundTextView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

/**
 * Implements the GetDataView and UpdateDataView hooks (progress, error and result handling) that
 * the two view models' request flows call around each request.
 */
class CardListStripe : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {
    /**
     * Both view models are created in onCreate and dereferenced with !!, so initGetData and
     * initUpdateData must run after onCreate.
     */
    override var getDataViewModel: GetDataViewModel? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Parameter map reused for every get request; getData clears it first so keys from an earlier
     * call never carry over.
     */
    override var values: HashMap<String, String> = HashMap()
    /**
     * Parameter map shared by the delete and payment requests; each builder clears it before
     * filling it.
     */
    override val upValues: HashMap<String, String> = HashMap()

    /**
     * When true, checkPreGetData skips the progress dialog and onPostGetData stops the
     * pull-to-refresh spinner instead.
     */
    private var isSwipeRefresh = false
    /**
     * Set when a child screen reports an update; if the payment that follows fails, the list is
     * reloaded once and the flag is cleared.
     */
    private var isGetCardList = false
    var mAdapter: CardAdapter? = null

    /**
     * Passed to CardAdapter; setData and the delete path change this list in place and then call
     * notifyDataSetChanged.
     */
    private var list = ArrayList<Any>()
    /**
     * Row index saved when a delete is confirmed; the "delete-card" success branch removes the
     * item at this index.
     */
    var selectedPosition = 0
    /**
     * Starts as an empty OrderDTO and is replaced from the arguments; its id is sent as package_id
     * with each payment.
     */
    private var orderDto = OrderDTO()
    /**
     * The normal row handler, put back on the adapter once an update result arrives (except after
     * a successful payment).
     */
    private val onClickCallback: OnClickListenerApp.OnClickCallback = CardClickCallback()

    /**
     * The whole body runs in a try, so an exception such as malformed JSON is printed and the
     * fragment goes on with whatever was assigned before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel =
                ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)

            // Parses the "json_data" string with Gson into an OrderDTO through a TypeToken;
            // without that key orderDto stays at its default.
            bundle?.let { bundle ->
                if (bundle.containsKey("json_data")) {
                    bundle.getString("json_data")?.let { jsonDTO ->
                        object : TypeToken<OrderDTO>() {
                        }.type.let { orderType ->
                            orderDto = Gson().fromJson(jsonDTO, orderType)
                        }
                    }

                }
            }
            // Session and utilities are needed by every request builder and fetchData call below,
            // all of which use !!.
            appSession = AppSession.getInstance(requireActivity())
            utilities = Utilities.getInstance(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_card_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are registered first, then the header and views (which create the adapter),
        // and only then the first request, so setData always finds mAdapter set.
        initGetData()
        initUpdateData()
        initHeader()
        initView()
        getData()
    }

    /**
     * Casts the host to MainActivity, so this fragment only works inside that activity; it shows
     * the header, locks the drawer closed and sets the title.
     */
    private fun initHeader() {
        activity?.let { activity ->
            val mainActivity = activity as MainActivity
            mainActivity.apply {
                setHeaderVisibility(View.VISIBLE)
                setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                val title = getString(R.string.card_list)
                setHeaderTitle(title)
            }
        }
    }

    /**
     * Also rerun from onActivityResult, so each call builds a new progress dialog and a new
     * CardAdapter over the same list and re-registers the listeners.
     */
    private fun initView() {
        try {
            dialogProgress = DialogProgress(requireActivity())
            requireView().findViewById<View>(R.id.tvButton)
                .setOnClickListener(this)
            setAdapter()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .isEnabled = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.base_color))

            // A pull sets isSwipeRefresh so the reload shows the swipe spinner instead of the
            // progress dialog.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener {
                    isSwipeRefresh = true
                    getData()
                }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        when {

            // Matched by identity against the tvButton view; AddCardStripe is added over this
            // fragment with target request code 9090, so it can report back via onActivityResult.
            v === requireView().findViewById<View>(R.id.tvButton) -> {
                fragment = AddCardStripe()
                fragment!!.setTargetFragment(this, 9090)
                addFragmentWithoutRemove(R.id.container, fragment!!, "AddCardStripe")
            }
        }
    }

    private fun setAdapter() {
        try {

            requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL, false
            )

            mAdapter = CardAdapter(requireActivity(), list)
            mAdapter!!.setOnClickCallback(onClickCallback)
            // The "card-list" type string is handed to the adapter as is.
            mAdapter!!.type = "card-list"
            requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the "stripe-payment" parameters (token, package_id from orderDto, card_id), shows
     * progress and sends the request. It then installs an empty callback so row taps do nothing
     * until the result arrives.
     */
    fun makePayment(cardId: String) {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues["package_id"] = orderDto.id
        upValues["card_id"] = cardId
        checkPreUpdateData("stripe-payment")
        updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "stripe-payment")
        mAdapter!!.setOnClickCallback(
            object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(v: View?, position: Int) {

                }
            },
            true
        )
    }

    /**
     * An empty result returns early, so the rows and the panel visibility stay as they were;
     * otherwise the rows are replaced and the list is shown in place of the message panel.
     */
    private fun setData(resultDto: ResultDTO?) {
        if (resultDto!!.list.isEmpty()) return
        list.clear()
        list.addAll(resultDto.list)
        mAdapter!!.notifyDataSetChanged()

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility =
            View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
    }

    /**
     * Only the session token is sent; any vararg values are forwarded unchanged to fetchData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        checkPreGetData("card-list")
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "card-list", *data)
    }

    /**
     * Each get result first dismisses the loading UI through onPostGetData, then either fills the
     * list or maps errorType to a state. Network, server and -1 errors show the panel with a retry
     * label, 400 shows "no record found" without retry, and user-info or base-URL errors use a
     * dialog. Any other errorType shows nothing.
     */
    override fun initGetData() {
        observeOnce(getDataViewModel!!.successData, { liveDataResult: LiveDataResult ->
                onPostGetData(liveDataResult.requestType)
                if (liveDataResult.isSuccess) {
                    setData(liveDataResult.result)
                } else {

                    when (liveDataResult.errorType) {

                        BaseInterface.NETWORK_ERROR -> {
                            val title = getString(R.string.no_internet_connection)
                            val message = resources.getString(R.string.network_error)
                            val buttonMessage = getString(R.string.try_again)
                            showError(
                                title,
                                message,
                                R.drawable.no_internet_connection,
                                buttonMessage
                            )
                        }

                        BaseInterface.SERVER_ERROR -> {
                            val message = resources.getString(R.string.server_error)
                            val title = getString(R.string.whoops)
                            val msg = getString(R.string.try_again)
                            showError(title, message, R.drawable.something_went_wrong, msg)
                        }

                        // A 400 here is treated as an empty card list rather than a failure, hence
                        // showMessage with no retry button.
                        400 -> {
                            val message = resources.getString(R.string.no_record_found)
                            val title = getString(R.string.whoops)
                            showMessage(title, message, R.drawable.no_record_found)

                        }

                        BaseInterface.USER_INFO_MISSING -> {
                            val title = resources.getString(R.string.whoops)
                            val message = resources.getString(R.string.user_info_missing)
                            dialogOK(requireActivity(), title, message)
                        }

                        BaseInterface.BASE_URL_MISSING -> {
                            // BaseUrlTask is started with false before the error dialog. This
                            // happens for BASE_URL_MISSING only.
                            BaseUrlTask(requireActivity(), false).getData()
                            val title = resources.getString(R.string.whoops)
                            val message = resources.getString(R.string.server_error)
                            dialogOK(requireActivity(), title, message)
                        }

                        -1 -> {
                            val message = getString(R.string.server_error)
                            val title = getString(R.string.whoops)
                            val buttonMessage = getString(R.string.try_again)
                            showError(title, message, R.drawable.something_went_wrong, buttonMessage)
                        }
                    }
                }
            })
    }

    /**
     * Turns the message panel into a loading state: the container and llLoading are visible and
     * the image, texts and retry button are hidden.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility =
            View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility =
            View.GONE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility =
            View.GONE
    }

    /**
     * Same layout as showMessage except that the retry button is shown with the action text; the
     * spinner is hidden in both.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<RoundTextView>(R.id.tvRetry).text = action

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility =
            View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility =
            View.VISIBLE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility =
            View.VISIBLE
    }

    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message

        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility =
            View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility =
            View.VISIBLE
        requireView().findViewById<RoundTextView>(R.id.tvRetry).visibility =
            View.GONE
    }

    /**
     * Any dialog still showing is dismissed before a new one is created, so two progress dialogs
     * never stack; swipe refreshes skip this completely.
     */
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(requireActivity())
            dialogProgress!!.show()
        }
    }

    /**
     * Clears whichever indicator checkPreGetData chose: the swipe spinner when isSwipeRefresh is
     * set, plus any visible dialog.
     */
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .isRefreshing = false
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * A successful "delete-card" restores the row handler and removes the row at selectedPosition;
     * if that empties the list, getData reloads so the server's 400 drives the empty state. Any
     * other success shows the server message and goes back. Failures restore the handler and show
     * a dialog for the error type.
     */
    override fun initUpdateData() {
        try {

            observeOnce(updateDataViewModel!!.successData, { liveDataResult ->
                    onPostUpdateData(liveDataResult.requestType)
                    if (liveDataResult.isSuccess) {
                        if (liveDataResult.requestType == "delete-card") {
                            mAdapter!!.setOnClickCallback(onClickCallback)
                            list.removeAt(selectedPosition)
                            mAdapter!!.notifyDataSetChanged()
                            // Example: with one card, deleting position 0 leaves size 0, so
                            // getData runs and a 400 reply shows the "no record found" panel.
                            if (list.size == 0) {
                                getData()
                            }

                        } else {
                            (activity as MainActivity).showSnackBar(liveDataResult.message)
                            activity!!.onBackPressed()
                        }
                    } else {
                        // After a card is added and paid with directly, the list was never
                        // reloaded, so a failed payment fetches it now and clears the flag so this
                        // happens once.
                        if (liveDataResult.requestType == "stripe-payment" && isGetCardList) {
                            isGetCardList = false
                            getData()
                        }
                        mAdapter!!.setOnClickCallback(onClickCallback)
                        when (liveDataResult.errorType) {

                            BaseInterface.SERVER_ERROR -> {
                                val message = resources.getString(R.string.server_error)
                                val title = resources.getString(R.string.whoops)
                                dialogOK(requireActivity(), title, message)
                            }

                            BaseInterface.USER_INFO_MISSING -> {
                                val title = resources.getString(R.string.whoops)
                                val message = resources.getString(R.string.user_info_missing)
                                dialogOK(requireActivity(), title, message)

                            }

                            BaseInterface.NETWORK_ERROR -> {
                                val message = resources.getString(R.string.network_error)
                                val title = resources.getString(R.string.whoops)
                                dialogOK(requireActivity(), title, message)
                            }

                            BaseInterface.BASE_URL_MISSING -> {
                                BaseUrlTask(requireActivity(), false).getData()
                                val title = resources.getString(R.string.whoops)
                                val message = resources.getString(R.string.server_error)
                                dialogOK(requireActivity(), title, message)
                            }
                            // For 400 and -1 the dialog text comes from the server's result
                            // message, not from a string resource.
                            400 -> {
                                val title = resources.getString(R.string.whoops)
                                val message = liveDataResult.result.message
                                dialogOK(requireActivity(), title, message)
                            }
                            -1 -> {
                                val title = resources.getString(R.string.whoops)
                                val message = liveDataResult.result.message
                                dialogOK(requireActivity(), title, message)
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike checkPreGetData, an update always shows the blocking dialog, even after a swipe
     * refresh.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * When this fragment itself has a target fragment and a nonzero request code, it reports
     * RESULT_OK with an empty Intent as it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (targetFragment != null && targetRequestCode != 0) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * The request code is not checked; views are rebuilt first, and only extras with isUpdate set
     * to true start work. A non-empty card_id goes straight to makePayment, while an empty or
     * missing one reloads the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initView()
        if (data != null && data.extras != null) {
            if (data.extras!!.getBoolean("isUpdate", false)) {
                isGetCardList = true
                data.extras!!.getString("card_id", "").let {
                    if (!TextUtils.isEmpty(it)) {
                        makePayment(it)
                    } else {
                        getData()
                    }
                }
            }
        }
    }

    /**
     * Casts the tapped item to CardDTO; a tap on tvDelete asks to confirm a delete, and a tap on
     * any other view asks to confirm a payment with that card.
     */
    private inner class CardClickCallback : OnClickListenerApp.OnClickCallback {
        override fun onClicked(v: View, position: Int) {
            try {
                val item = mAdapter!!.getList()[position] as CardDTO
                if (v.id == R.id.tvDelete) {
                    val message = resources.getString(R.string.card_delete_confirm)
                     DialogConfirm(requireActivity(), message,
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                // The position is saved only on confirmation, so the success
                                // branch of initUpdateData removes the row the user confirmed.
                                selectedPosition = position
                                upValues.clear()
                                upValues["token"] = appSession!!.user!!.token
                                upValues["card_id"] = item.id
                                checkPreUpdateData("delete-card")
                                updateDataViewModel!!.fetchData(
                                    upValues,
                                    appSession!!,
                                    utilities!!, "delete-card"
                                )
                                // Row taps are ignored until the delete result arrives and
                                // initUpdateData puts onClickCallback back.
                                mAdapter!!.setOnClickCallback(
                                    object : OnClickListenerApp.OnClickCallback {
                                        override fun onClicked(v: View?, position: Int) {}
                                    },
                                    true
                                )
                            }

                            override fun onNo() {
                            }
                        }).show()

                } else {
                    val message = resources.getString(R.string.payment_confirmation)
                     DialogConfirm(requireActivity(), message,
                        object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                makePayment(item.id)
                            }

                            override fun onNo() {
                            }
                        }).show()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }


}
