/*
 * Shows the signed-in user's chat list and block list in one RecyclerView and switches between
 * them from a header button. onViewCreated registers observers on GetDataViewModel and
 * UpdateDataViewModel, then getData requests "user-chat-list". The observer hands a successful
 * ResultDTO to setData, which fills chatList and blockList and calls setListAdapter to build a
 * ChatAdapter for whichever list the type field selects. Tapping a row either posts
 * "unblock_user", whose success reloads both lists, or opens SingleChat with this fragment as its
 * target. A chat trigger from ChatViewModel moves the sender of each new message to the top
 * through updateList, with database work on Rx background schedulers and results delivered on the
 * main thread.
 */
package com.it.postman.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.chat.DB.ChatViewModel
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.adapter.ChatAdapter
import com.it.postman.chat.utils.Constants
import com.it.postman.chat.utils.DateUtilsApp
import com.it.postman.data.getdata.GetDataView
import com.it.postman.data.getdata.GetDataViewModel
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.UserDTO
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.OnClickListenerApp
import com.it.postman.util.Utilities

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.chat_list.*

import java.util.Calendar
import java.util.UUID

class ChatList : BaseFragment(), View.OnClickListener, GetDataView, UpdateDataView {
    /**
     * Paging start sent with each request; this class only ever sets it to 0, so with the default
     * limit of 20 each call asks for the first 20 rows.
     */
    private var offset: Int = 0
    /**
     * Request parameters for getData, cleared and rebuilt on every call.
     */
    override var values = HashMap<String, String>()
    var chatViewModel: ChatViewModel? = null
    /**
     * Parameters for the unblock request, rebuilt by unBlockUser on every call.
     */
    override val upValues = HashMap<String, String>()
    override var getDataViewModel: GetDataViewModel? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Set by pull-to-refresh; while true, checkPreGetData skips the progress dialog and
     * onPostGetData stops the swipe spinner instead.
     */
    private var isSwipeRefresh: Boolean = false
    var mAdapter: ChatAdapter? = null
    /**
     * Rows from ResultDTO.getList(), cast to MessageDB when a row is clicked or reordered.
     */
    private var chatList = ArrayList<Any>()
    /**
     * Rows from ResultDTO.getSubList(), shown only while type is "block".
     */
    private var blockList = ArrayList<Any>()
    /**
     * "block" shows blockList and makes taps unblock; any other value shows chatList and makes
     * taps open a chat. Set from the fragment arguments and flipped by ivBlockUser.
     */
    var type = ""
    var limit = 20
    var bLoadMore: Boolean = false
    var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Handle of the current chat trigger subscription, kept so setData can replace it and
     * onDestroy can release it.
     */
    private var chatTriggerDisposable: Disposable? = null

    /**
     * ViewModelProviders.of(this) scopes the three ViewModels to this fragment. A "type" argument
     * lets a caller open the screen straight on the block list; any exception here is caught and
     * printed, leaving later fields such as appSession unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            bundle = arguments
            getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
            updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
            chatViewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)

            if (bundle != null) {
                if (bundle!!.containsKey("type"))
                    type = bundle!!.getString("type")!!
            }

            appSession = AppSession.getInstance(activity!!)
            utilities = Utilities.getInstance(activity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.chat_list, container, false)
    }


    /**
     * Registers both result observers before the first request is sent, and binds the views before
     * getData so the progress and error panels exist when results arrive.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGetData()
        initUpdateData()
        initHeader()
        initView()
        getData()
    }

    /**
     * Hides MainActivity's header, locks its drawer closed while this screen is up and clears the
     * activity's custom back-press listener.
     */
    private fun initHeader() {
        if (activity == null) return
        val baseActivity = activity as MainActivity
        baseActivity.setOnBackPressedListener(null)
        // main activity header
        baseActivity.setHeaderVisibility(View.GONE)
        baseActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

    }

    /**
     * Also called from onActivityResult, so listeners are rebound and the progress dialog
     * recreated each time. Pull-to-refresh flags isSwipeRefresh and restarts from offset 0 before
     * fetching.
     */
    private fun initView() {
        try {
            tvRetry.setOnClickListener(this)
            ivOptionBack.setOnClickListener(this)
            ivBlockUser.setOnClickListener(this)

            dialogProgress = DialogProgress(activity!!)

            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.base_color))
            swipeRefreshLayout.setOnRefreshListener {
                isSwipeRefresh = true
                offset = 0
                getData()
            }

            Handler().postDelayed(
                { }, 2000
            )
            Handler().postDelayed({ }, 5000)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Retry refetches the lists. The block button only flips type and rebuilds the adapter from
     * the lists already loaded, with no network call; for example type "" becomes "block" and
     * blockList is shown.
     */
    override fun onClick(v: View) {

        try {
            when {
                v == tvRetry -> getData()
                v == ivOptionBack -> activity!!.onBackPressed()
                v == ivBlockUser -> {
                    type = if (type == "block")
                        ""
                    else
                        "block"
                    setListAdapter()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds an unread text MessageDB from the signed-in user to from_id with a random UUID and
     * inserts it through ChatViewModel on a computation thread; the Long returned by addMessage is
     * emitted and ignored.
     */
    private fun addMessage(from_id: String) {
        try {
            val messageDB = MessageDB()
            messageDB.userId = appSession!!.user!!.id
            messageDB.fromId = from_id
            val uuid = UUID.randomUUID().toString()
            messageDB.uuId = uuid
            val calendar = Calendar.getInstance()
            messageDB.message = "Test to om message for checking view modal " + calendar.timeInMillis
            messageDB.dateTime = "" + DateUtilsApp.getCurrentDateTimeMS()
            messageDB.messageType = Constants.MESSAGE_TYPE_TEXT
            messageDB.status = Constants.STATUS_UNREAD

            Flowable.create(FlowableOnSubscribe<Long> { emitter ->
                emitter.onNext(chatViewModel!!.addMessage(messageDB))
                emitter.onComplete()
            }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(

                onNext = {

                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Row tap handler. The row is read back from the adapter by position and cast to MessageDB; in
     * block mode the row's userId is unblocked, otherwise that user's id, image and name are
     * packed into a UserDTO for SingleChat.
     */
    private val onClickCallback: OnClickListenerApp.OnClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View, position: Int) {
            try {
                val mList = mAdapter!!.getList()
                val chat = mList[position] as MessageDB
                if (type == "block") {
                    unBlockUser(chat.userId)
                } else {
                    val userDTO = UserDTO()
                    userDTO.id = chat.userId
                    userDTO.image = chat.userImage
                    userDTO.name = chat.userName

                    val permissions = arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    val requestCode = arrayOf(BaseInterface.READ_EXTERNAL_STORAGE, BaseInterface.WRITE_EXTERNAL_STORAGE)
                    // Opening a chat needs both storage permissions; when checkPermission returns
                    // false, this tap does nothing further.
                    if (checkPermission(permissions, requestCode)) {
                        // disable further clicks while the chat screen opens
                        mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                            override fun onClicked(view: View, position: Int) {}
                        }, true)

                        // The chosen user travels as UserDTO JSON under "json_data". With this
                        // fragment set as target, a later call to onActivityResult rebuilds the
                        // adapter and so restores the real click callback.
                        fragment = SingleChat()
                        bundle = Bundle()
                        bundle!!.putString("json_data", Gson().toJson(userDTO))
                        fragment!!.arguments = bundle
                        fragment!!.setTargetFragment(this@ChatList, 9090)
                        addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Builds a fresh layout manager and ChatAdapter on every call instead of updating the existing
     * one, which is also how the no-op click callback installed before opening a chat gets
     * replaced. An empty selected list shows the message panel instead of rows; a non-empty one
     * hides the panel.
     */
    private fun setListAdapter() {
        try {
            rvChatList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

            if (type == "block") {
                ivBlockUser.setImageResource(R.drawable.chat)
                mAdapter = ChatAdapter(activity!!, blockList, chatViewModel!!)
                if (blockList.isEmpty()) {
                    showMessage(
                        getString(R.string.whoops), "You don't block any user", R.drawable.no_record_found
                    )
                } else {
                    llMessageMain.visibility = View.GONE
                    rvChatList.visibility = View.VISIBLE
                }
            } else {
                ivBlockUser.setImageResource(R.drawable.user_block)
                mAdapter = ChatAdapter(activity!!, chatList, chatViewModel!!)
                if (chatList.isEmpty()) {
                    showMessage(
                        getString(R.string.whoops),
                        "You don't have any user to chat, see your block list once",
                        R.drawable.no_record_found
                    )
                } else {
                    llMessageMain.visibility = View.GONE
                    rvChatList.visibility = View.VISIBLE
                }
            }
            mAdapter!!.setOnClickCallback(onClickCallback)
            mAdapter!!.setType(type)
            rvChatList.adapter = mAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Both lists are replaced, not appended, so a refresh drops rows the server no longer returns.
     * The panel is hidden first, and setListAdapter shows an empty-list message again if the
     * selected list has no rows.
     */
    private fun setData(result: ResultDTO) {
        try {
            // List
            chatList.clear()
            blockList.clear()
            llMessageMain.visibility = View.GONE
            rvChatList.visibility = View.VISIBLE
            if (!result.getList().isEmpty()) {
                chatList.addAll(result.getList())
                rvChatList.visibility = View.VISIBLE
            }

            // Blocked List
            if (!result.getSubList().isEmpty()) {
                blockList.addAll(result.getSubList())
                rvChatList.visibility = View.VISIBLE
            }


            setListAdapter()

            // Subscribes to the chat trigger every time setData runs, replacing the previous
            // subscription. Each trigger then reads the last added message and moves that
            // sender's chat to the top.
            chatTriggerDisposable?.dispose()
            chatTriggerDisposable = chatViewModel!!.getChatTrigger(appSession!!.user!!.id).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(

                onNext = {
                    chatViewModel!!.getLastAddedMessage().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(

                        onSuccess = {
                            if (it != null) {
                                Log.i(javaClass.name, "last added message : " + it.message)
                                updateList(it.fromId)
                            }
                        }
                    )
                }
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The name varargs pass to fetchData unchanged. checkPreGetData shows the dialog before the
     * request is queued, and the outcome arrives through the observer set in initGetData.
     */
    override fun getData(vararg name: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["offset"] = offset.toString()
        values["limit"] = limit.toString()
        checkPreGetData("user-chat-list")
        getDataViewModel!!.fetchData(
            values, appSession!!, utilities!!, "user-chat-list", *name
        )
    }

    /**
     * onPostGetData runs first on every result, so the dialog or swipe spinner is cleared whether
     * the call worked or not. An error code the when does not match leaves the screen as it was.
     */
    override fun initGetData() {
        val function: ((LiveDataResult) -> Unit) = { liveDataResult ->
            onPostGetData(liveDataResult.requestType)
            if (liveDataResult.isSuccess) {
                setData(liveDataResult.result)
            } else {
                val errorType = liveDataResult.errorType
                // Error codes map to screens: NETWORK_ERROR is no connection, SERVER_ERROR and -1
                // are server errors with a retry, 400 means no records (no retry button), and
                // USER_INFO_MISSING means user info is missing. BASE_URL_MISSING also reruns
                // BaseUrlTask before it shows the dialog.
                when (errorType) {
                    BaseInterface.NETWORK_ERROR -> showError(
                        getString(R.string.no_internet_connection),
                        resources.getString(R.string.network_error),
                        R.drawable.no_internet_connection,
                        getString(R.string.try_again)
                    )
                    BaseInterface.SERVER_ERROR -> showError(
                        getString(R.string.whoops),
                        resources.getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!, false).getData()
                        dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> dialogOK(
                        activity!!,
                        resources.getString(R.string.whoops),
                        resources.getString(R.string.user_info_missing)
                    )
                    400 -> showMessage(
                        getString(R.string.whoops), resources.getString(R.string.no_record_found), R.drawable.no_record_found
                    )
                    -1 -> showError(
                        this@ChatList.getString(R.string.whoops),
                        getString(R.string.server_error),
                        R.drawable.something_went_wrong,
                        getString(R.string.try_again)
                    )
                }

            }
        }
        observeOnce(getDataViewModel!!.successData, Observer(function))
    }

    /**
     * Shows the loading panel over the list with every error element hidden; showError and
     * showMessage reuse the same panel.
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
     * tvRetry is shown with the action text, and its click goes to onClick, which reruns getData.
     */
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

    /**
     * Same panel as showError but with the retry button hidden; used for empty lists and for the
     * 400 no-record result.
     */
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

    /**
     * A dialog still showing is dismissed before a new one is created, so repeated fetches don't
     * stack dialogs.
     */
    override fun checkPreGetData(requestType: String) {
        if (!isSwipeRefresh) {
            if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        }
    }

    /**
     * Stops the swipe spinner only for swipe-driven fetches, then dismisses any dialog still
     * showing.
     */
    override fun onPostGetData(requestType: String) {
        if (isSwipeRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    /**
     * reason defaults to an empty string and is sent as an empty field; the response reaches the
     * observer set in initUpdateData.
     */
    private fun unBlockUser(block_user_id: String, reason: String = "") {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues["block_user_id"] = block_user_id
        upValues["reason"] = reason
        checkPreUpdateData("unblock_user")
        updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "unblock_user")
    }

    /**
     * On success both lists are fetched again, so the unblocked user's row follows the server's
     * new state. Codes 400 and -1 show the server's own message from the result, while the other
     * codes show fixed strings; onPostUpdateData runs last on either path.
     */
    override fun initUpdateData() {
        try {
            val function: ((LiveDataResult) -> Unit) = { listData ->
                if (listData.isSuccess) {
                    getData()
                } else {
                    when (listData.errorType) {
                        400 -> dialogOK(
                            activity!!, resources.getString(R.string.whoops), listData.result.getMessage()
                        )
                        -1 -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            listData.result.getMessage()
                        )
                        BaseInterface.BASE_URL_MISSING -> {
                            BaseUrlTask(activity!!, false).getData()
                            dialogOK(
                                activity!!, resources.getString(R.string.whoops),
                                resources.getString(R.string.server_error)
                            )
                        }
                        BaseInterface.SERVER_ERROR -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                        BaseInterface.NETWORK_ERROR -> dialogOK(
                            activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.network_error)
                        )
                        BaseInterface.USER_INFO_MISSING -> dialogOK(
                            activity!!,
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                }
                onPostUpdateData(listData.requestType)
            }
            // Observes with the fragment as lifecycle owner, once, though onViewCreated calls this
            // again each time the view is recreated.
            observeOnce(updateDataViewModel!!.successData, Observer(function))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unlike checkPreGetData this always shows a dialog, since update requests have no swipe
     * spinner.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) {
            dialogProgress!!.dismiss()
        }
        dialogProgress = DialogProgress(activity!!)
        dialogProgress!!.show()
    }

    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
    }

    override fun onDestroy() {
        try {
            // When another fragment set this one as its target with a non-zero request code, the
            // target gets RESULT_OK with an empty Intent. The trigger subscription is then
            // released so it no longer reorders the list after destruction.
            if (targetFragment != null) {
                if (targetRequestCode != 0) {
                    targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
                }
            }
            chatTriggerDisposable?.dispose()
            chatTriggerDisposable = null
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The result code and data are not read. Rebinding views and rebuilding the adapter replaces
     * the no-op click callback installed when a chat was opened, so rows become tappable again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initView()
        setListAdapter()
    }

    /**
     * Moves the row whose userId equals id to the top and notifies the adapter. Example: chatList
     * [A, B, C] with id matching C moves C from index 2 to 0 and emits 2, and the adapter is told
     * of a removal at 2 and an insertion at 0, giving [C, A, B]. A match already at index 0 emits
     * 0 and leaves the order unchanged; no match emits nothing. Both subscribe and observe run on
     * the main thread, so the list is changed on the UI thread.
     */
    fun updateList(id: String?) {
        try {
            var found = false
            // move the chat of the given user to the top of the list
            Observable.create(ObservableOnSubscribe<Int> {
                // With no adapter or no chat rows nothing is emitted, so no notify calls happen.
                if (mAdapter == null || chatList.size == 0) return@ObservableOnSubscribe

                for (i in chatList.indices) {
                    val messageDB = chatList[i] as MessageDB
                    if (messageDB.userId == id) {
                        if (i != 0) {
                            chatList.removeAt(i)
                            chatList.add(0, messageDB)
                        }
                        found = true
                    }
                    // The loop stops at the first match and emits that row's index from before the
                    // move.
                    if (found) {
                        it.onNext(i)
                        break
                    }
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribeBy(

                onNext = {
                    mAdapter!!.notifyItemRemoved(it)
                    mAdapter!!.notifyItemInserted(0)
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }
}
