/*
 * Runs a one-to-one chat screen. It reads the chat partner from the "json_data" argument, pages
 * stored messages from the local database into a shared list and adapter, and sends text, typing
 * events and user-detail requests over a socket.io socket. An outgoing text or image is written to
 * the database first and added to the list only after the insert returns. The text itself is
 * emitted to the socket at the same time, without waiting for that insert. Blocking, reporting and
 * deleting go through UpdateDataViewModel, whose LiveData result dismisses the progress dialog and
 * then either leaves the screen or shows an error dialog. The message list, the adapter, the
 * status views and the paging flags live in the companion object, so onCreate, onViewCreated,
 * setView and onDestroy must stay paired to keep the receiver registration and those shared fields
 * consistent.
 */
package com.it.postman.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.ChatViewModel
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.adapter.ChatMessageAdapter
import com.it.postman.chat.upload.UploadService
import com.it.postman.chat.utils.Constants
import com.it.postman.chat.utils.DateUtilsApp
import com.it.postman.chat.utils.NodeJSDAO
import com.it.postman.chat.utils.OnClickListenerAppChat
import com.it.postman.chat.utils.OnLongClickListenerApp
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.updatedata.UpdateDataView
import com.it.postman.data.updatedata.UpdateDataViewModel
import com.it.postman.dialog.ChatDialog
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.PostmanDTO
import com.it.postman.dto.UserDTO
import com.it.postman.roundview.RoundTextView
import com.it.postman.roundview.RoundViewDelegate
import com.it.postman.roundview.RoundedImageView
import com.it.postman.tasks.BaseUrlTask
import com.it.postman.ui.PostmanDetail
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.ImageCompression
import com.it.postman.util.OnBackPressedListener
import com.it.postman.util.Utilities
import com.it.postman.view.ImageFullViewPagerDialog

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.socket.client.Ack
import io.socket.client.Socket

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener for the header, input and scroll views. While messages are
 * selected it is also the activity's back-press listener, and it is the UpdateDataView that
 * receives server results for block and delete requests.
 */
class SingleChat : BaseFragment(), View.OnClickListener, OnBackPressedListener, UpdateDataView  {

    /**
     * Holds the send button's RoundViewDelegate. It is looked up again on each text change, so it
     * always belongs to the current view.
     */
    private var delegate: RoundViewDelegate? = null
    private var parentActivity: MainActivity? = null
    /**
     * Only ChatMessageReceiver touches this: when it is set, the partner's statusCode is copied
     * into it from each matching broadcast.
     */
    internal var userDTO: UserDTO? = null
    internal var mSocket: Socket? = null
    private var etMessage: EditText? = null
    /**
     * True from the first keystroke that emitted a typing event until onTypingTimeout or sendText
     * resets it. A whole burst of keystrokes therefore produces only one start event.
     */
    private var mTyping = false
    internal var toast: Toast? = null
    private var chatDTO: UserDTO? = null
    private var tvToast: TextView? = null
    /**
     * Per-instance copy of the partner id. onDestroyView clears the shared chatUserId before
     * onDestroy runs, so onDestroy broadcasts this copy instead.
     */
    internal var friendId = ""
    internal var image = ""
    internal var name = ""
    private var type: String? = ""
    /**
     * Sent with every typing and text event. onViewCreated overwrites this initial value with
     * Constants.CHAT_TYPE_USER.
     */
    private var chatType = "user"
    /**
     * Reused for every option dialog. Each menu clears it and refills it before building a
     * ChatDialog, and the position handed back to a listener indexes the entries added here.
     */
    internal var list: ArrayList<String>? = ArrayList()
    /**
     * Row offset for the next database page. It starts at 0 and grows by pageSize after each
     * non-empty page, giving 0, 40, 80 and so on.
     */
    private var offset: Int = 0
    /**
     * A page that returns exactly this many rows gets a load-earlier row. A shorter page does not.
     */
    private val pageSize = 40
    /**
     * Returned to the target fragment in onDestroy under the keys "data_detail_update" and
     * "isUpdate".
     */
    private var infoChange = false
    private var isUpdate = false
    private var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Both handlers come from the no-argument Handler constructor, so they post to the looper of
     * the thread that constructs the fragment. This one also runs SingleChatPageLoadedTask after
     * each page load.
     */
    private val mTypingHandler = Handler()
    /**
     * Holds only onScrollTimeout, which each scroll event removes and posts again.
     */
    private val mScrollingHandler = Handler()

    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Request parameters for UpdateDataViewModel. Every request clears it first, so only that
     * request's keys are sent.
     */
    override val upValues = HashMap<String, String>()
    /**
     * Source of paged messages and of text inserts. Images and deletes go to BaseDB directly.
     */
    internal var chatViewModel: ChatViewModel? = null
    internal var dbHelper: BaseDB? = null
    /**
     * Set after a local delete removes at least one row. onDestroy then broadcasts the deletion,
     * but only when no new record was stored.
     */
    private var isChatDelete = false
    /**
     * Set whenever a sent text or an upload row is stored. It takes precedence over isChatDelete
     * in onDestroy's broadcast.
     */
    internal var isRecordUpdate = false

    /**
     * Fetches the socket from AppController when none is held yet; a socket that is held reports
     * its own connected state. Only when no socket can be obtained is the chat service started and
     * false returned. A held but disconnected socket returns false without starting the service.
     */
    internal fun isSocketConnected(): Boolean {
        if (mSocket == null) {
            mSocket = (activity!!.application as AppController).getSocket(appSession!!.urls!!.chatUrl)
        }
        if (mSocket != null) {
            return mSocket!!.connected()
        }
        Utilities.getInstance(activity!!).startChatService(true)
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        // Both view models are scoped to this fragment. They must exist before initUpdateData,
        // which observes updateDataViewModel's result.
        updateDataViewModel = ViewModelProviders.of(this@SingleChat).get(UpdateDataViewModel::class.java)
        chatViewModel = ViewModelProviders.of(this@SingleChat).get(ChatViewModel::class.java)
        initUpdateData()
        parentActivity = activity as MainActivity
        if (bundle != null) {
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")
            }
            // The partner's id, image and name come only from this JSON. Without it, name and
            // image stay empty and chatUserId keeps whatever value the companion already holds.
            if (bundle!!.containsKey("json_data")) {
                val json = bundle!!.getString("json_data")
                if (!TextUtils.isEmpty(json)) {
                    chatDTO = Gson().fromJson(json, SingleChatTypeToken().type)
                    // chatUserId is a companion field, so other code can read the open partner's
                    // id; friendId keeps a per-instance copy.
                    chatUserId = chatDTO!!.id
                    friendId = chatDTO!!.id
                    image = chatDTO!!.image
                    name = chatDTO!!.name
                }
            }
        }
        chatMessageReceiver = ChatMessageReceiver()
        // Registered here and unregistered in onDestroy, so status broadcasts are received for the
        // whole fragment lifetime. onReceive still waits until tvStatus has been bound.
        activity!!.registerReceiver(chatMessageReceiver, IntentFilter(Constants.CHAT_MESSAGE_RECEIVER))
        Log.i(javaClass.name, "Name  $name")
    }

    private var chatMessageReceiver: ChatMessageReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.single_chat_screen, container, false)
    }

    /**
     * Hides the activity header because this screen draws its own. onActivityResult calls it again
     * after a child screen returns RESULT_OK.
     */
    internal fun initHeader() {
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    /**
     * Each branch looks the view up again with requireView, so this must run only while the view
     * exists. A view that matches no branch is ignored.
     */
    override fun onClick(view: View) {
        if (view == requireView().findViewById<ImageView>(R.id.ivOptionBack)) {
            // The date toast and the soft keyboard are dismissed before leaving, so neither stays
            // over the next screen. mgr is assigned in onViewCreated.
            hideToast()
            this.mgr!!.hideSoftInputFromWindow(etMessage!!.windowToken, 0)
            activity!!.onBackPressed()
        } else if (view == requireView().findViewById<TextView>(R.id.tvName)) {
            val dto = UserDTO()
            dto.id = chatUserId
            dto.image = image
            dto.name = name
        } else if (view == requireView().findViewById<RoundedImageView>(R.id.ivProfile)) {
            val imageList = arrayListOf(image)
            // The profile picture opens full screen, using the userImage base URL and the default
            // square as fallback.
            ImageFullViewPagerDialog(activity, imageList, 0, R.drawable.default_square, appSession!!.urls!!.userImage).show()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivOptionBack2)) {
            // Leaves selection mode. setHeader2 hides the second header and removes the back-press
            // listener once the list is empty.
            selectedList.clear()
            setHeader2()
            mAdapter!!.setSelectedList(selectedList)
            mAdapter!!.notifyDataSetChanged()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivOptionMore)) {
            // Positions 0, 1 and 2 of this list map to profile, report and block in
            // onCompleteListener, so the order must stay the same.
            list!!.clear()
            list!!.add(getString(R.string.view_profile))
            list!!.add(getString(R.string.report))
            list!!.add(getString(R.string.block))
            if (list!!.size >= 1) {
                ChatDialog(activity!!, list!!, "Header").apply {
                    setOnCompleteListener(onCompleteListener)
                    show()
                }
            }
        } else if (view == requireView().findViewById<ImageView>(R.id.ivAttachment)) {
            // Only one option exists, so onCompleteListenerAttachment acts only on position 0.
            list!!.clear()
            list!!.add(getString(R.string.image))
            if (list!!.size >= 1) {
                ChatDialog(activity!!, list!!, "Attachment").apply {
                    setOnCompleteListener(onCompleteListenerAttachment)
                    show()
                }
            }
        } else if (view == requireView().findViewById<ImageView>(R.id.ivDelete)) {
            deleteMessage()
        } else if (view == requireView().findViewById<RoundTextView>(R.id.tvButton)) {
            // Trimming with it <= ' ' removes spaces and control characters at both ends. Text
            // that is empty afterwards sends nothing; a message with a leading space and a
            // trailing newline is sent without either.
            val msgSendFinal = etMessage!!.text.toString().trim { it <= ' ' }
            if (msgSendFinal.isEmpty()) {
                return
            }
            sendText(msgSendFinal)
        } else if (view == requireView().findViewById<ImageView>(R.id.ivScrollTop)) {
            mMessagesView!!.scrollToPosition(0)
        } else if (view == requireView().findViewById<ImageView>(R.id.ivScrollBottom)) {
            // itemCount - 1 is the newest row, because live rows are appended at the end.
            mMessagesView!!.scrollToPosition(mAdapter!!.itemCount - 1)
        }
    }

    /**
     * Sends the block request with an optional reason; the plain block menu item uses the empty
     * default. A successful result makes the observer in initUpdateData call onBackPressed, which
     * leaves the chat.
     */
    private fun blockUser(reason: String="") {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues["block_user_id"] = chatUserId
        upValues["reason"] = reason
        // Shows the progress dialog before the request. onPostUpdateData dismisses it when any
        // result arrives.
        checkPreUpdateData("block_user")
        updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "block_user")
    }


    /**
     * Handles the header menu built in onClick. Position 0 opens the partner's detail screen, 1
     * opens the list of report reasons, and 2 blocks without a reason.
     */
    private val onCompleteListener = object : ChatDialog.OnCompleteListener {
        override fun onComplete(position: Int, item: String) {
            if (position == 0) {
                    // Only id, image and first name are filled in, and goToDetails passes on just
                    // the id.
                    val dto = PostmanDTO()
                    dto.id = chatUserId
                    dto.image = image
                    dto.firstName = name
                   goToDetails(dto)
            } else if (position == 1) {
                // The order of these reasons must match the positions checked in
                // onCompleteListenerNew.
                list!!.clear()
                list!!.add(getString(R.string.inappropriate_message))
                list!!.add(getString(R.string.hard_selling_attitude))
                list!!.add(getString(R.string.i_got_spammed))
                val title = getString(R.string.report)
                if (list != null) {
                    if (list!!.size >= 1) {
                        val dialog = ChatDialog(activity!!, list!!, title)
                        dialog.setOnCompleteListener(onCompleteListenerNew)
                        dialog.show()
                    }
                }
            } else if (position == 2) {
                blockUser()
            }
        }
    }

    /**
     * A report is sent as a block request whose reason is the localized text of the chosen item.
     * For example, position 2 sends the spam text as the reason.
     */
    private val onCompleteListenerNew = object : ChatDialog.OnCompleteListener {
        override fun onComplete(position: Int, item: String) {
            if (position == 0) {
                val title = getString(R.string.inappropriate_message)
                blockUser(title)
            } else if (position == 1) {
                val title = getString(R.string.hard_selling_attitude)
                blockUser(title)
            } else if (position == 2) {
                val title = getString(R.string.i_got_spammed)
                blockUser(title)
            }
        }
    }


    private val onCompleteListenerAttachment = object : ChatDialog.OnCompleteListener {
        override fun onComplete(position: Int, item: String) {
            // Position 0 is the single image entry. It opens the chooser titled with the
            // choose_photo string.
            if (position == 0) {
                dialogImageChooser(activity!!, resources.getString(R.string.choose_photo))
            }
        }
    }


    /**
     * Builds a fresh list and adapter in the shared companion fields and keeps the list invisible
     * until SingleChatShowMessagesTask runs 100 ms later. isChatLoading is set first, so
     * scrollToBottom does nothing while the first page fills the list.
     */
    internal fun setView() {
        page = 1
        isChatLoading = true
        mMessages = ArrayList()
        mAdapter = ChatMessageAdapter(activity!!, mMessages!!, onClickCallback, onLongClickCallback, chatViewModel!!)
        mAdapter!!.setChatType(chatType)
        mMessagesView!!.adapter = mAdapter
        mMessagesView!!.visibility = View.INVISIBLE
        Handler().postDelayed(SingleChatShowMessagesTask, 100)
    }

    override fun onResume() {
        super.onResume()
        isChatMessageMinimise = false
        val notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the notification with id 999 each time the chat comes to the foreground.
        notificationManager.cancel(999)

    }

    override fun onPause() {
        // onPause and onStop both set this shared flag. It stays true while the screen is in the
        // background, until onResume or teardown clears it.
        isChatMessageMinimise = true
        super.onPause()
    }

    override fun onStop() {
        isChatMessageMinimise = true
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // appSession and utilities are assigned before initView, which dereferences appSession.
        // mgr is set after initView, and SingleChatSetupTask is posted 350 ms later.
        appSession = AppSession.getInstance(context!!)
        utilities = Utilities.getInstance(context!!)
        initHeader()
        initView(view)
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        chatType = Constants.CHAT_TYPE_USER
        Handler().postDelayed(SingleChatSetupTask(this), 350)
    }

    /**
     * Gets the socket, binds the views that the companion shares, and installs the scroll and text
     * listeners. All of this sits in one try block, so an exception part way through leaves the
     * later listeners unset.
     */
    internal fun initView(view: View?) {
        try {
            dialogProgress = DialogProgress(activity!!)
            mSocket = (activity!!.application as AppController).getSocket(appSession!!.urls!!.chatUrl)
            // Called for its side effect: it starts the chat service when no socket could be
            // obtained.
            isSocketConnected()
            view!!.findViewById<View>(R.id.ivOptionBack).setOnClickListener(this)
            etMessage = view.findViewById(R.id.etMessage)
            tvStatus = view.findViewById(R.id.tvStatuss)
            ivStatus = view.findViewById(R.id.ivStatus)
            tvNameSet = view.findViewById(R.id.tvNameSet)
            ivProfilePic = view.findViewById(R.id.ivProfilePic)
            // mMessagesView, tvStatus, ivStatus, tvNameSet and ivProfilePic are companion fields.
            // Binding them here makes the shared functions write to this screen's views.
            mMessagesView = view.findViewById(R.id.messages)
            mLinearLayoutManager = LinearLayoutManager(activity)
            mMessagesView!!.layoutManager = mLinearLayoutManager
            // Both scroll buttons start hidden. The scroll listener shows one of them, and
            // onScrollTimeout hides both again.
            requireView().findViewById<ImageView>(R.id.ivScrollTop).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivScrollBottom).visibility = View.GONE
            requireView().findViewById<RoundedImageView>(R.id.ivProfile).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.tvButton).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivScrollTop).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivScrollBottom).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivOptionMore).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivAttachment).setOnClickListener(this)

            mMessagesView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // While scrolling, the date toast follows the first visible row, and it is
                    // hidden at the top. It works only after createToast has built a toast.
                    firstVisibleItem = mLinearLayoutManager!!.findFirstVisibleItemPosition()
                    if (firstVisibleItem == 0 && toast != null) {
                        hideToast()
                    } else if (toast != null && dy != 0) {
                        showToast(firstVisibleItem)
                    }
                    // A positive dy moves toward newer rows, so the jump-to-bottom button is
                    // shown. A dy of zero or less shows jump-to-top instead.
                    if (dy > 0) {
                        if (requireView().findViewById<ImageView>(R.id.ivScrollBottom).visibility == View.GONE) {
                            requireView().findViewById<ImageView>(R.id.ivScrollBottom).visibility = View.VISIBLE
                        }
                        if (requireView().findViewById<ImageView>(R.id.ivScrollTop).visibility == View.VISIBLE) {
                            requireView().findViewById<ImageView>(R.id.ivScrollTop).visibility = View.GONE
                        }
                    } else {
                        if (requireView().findViewById<ImageView>(R.id.ivScrollBottom).visibility == View.VISIBLE) {
                            requireView().findViewById<ImageView>(R.id.ivScrollBottom).visibility = View.GONE
                        }
                        if (requireView().findViewById<ImageView>(R.id.ivScrollTop).visibility == View.GONE) {
                            requireView().findViewById<ImageView>(R.id.ivScrollTop).visibility = View.VISIBLE
                        }
                    }
                    // Posting again on every scroll event means the buttons disappear only after
                    // TYPING_SCROLL_LENGTH passes with no further scrolling.
                    mScrollingHandler.removeCallbacks(onScrollTimeout)
                    mScrollingHandler.postDelayed(onScrollTimeout, Constants.TYPING_SCROLL_LENGTH)
                }
            })

            etMessage!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Typing events are sent only over a connected socket. Keystrokes made offline
                    // leave mTyping unchanged.
                    if (mSocket == null) {
                        return
                    }
                    if (!mSocket!!.connected()) {
                        return
                    }
                    // Only the first keystroke of a burst emits the start event. Later keystrokes
                    // push the timeout back by TYPING_TIMER_LENGTH, after which onTypingTimeout
                    // emits the stop event.
                    if (!mTyping) {
                        mTyping = true
                        sendTypingStatus(Constants.CHAT_PRIVATE_TYPING)
                    }
                    mTypingHandler.removeCallbacks(onTypingTimeout)
                    mTypingHandler.postDelayed(onTypingTimeout, Constants.TYPING_TIMER_LENGTH)
                }

                override fun afterTextChanged(s: Editable) {
                    // The send button is gray while the field is empty and takes the base color as
                    // soon as it holds any character.
                    if (s.isEmpty()) {
                        delegate = requireView().findViewById<RoundTextView>(R.id.tvButton).delegate
                        delegate!!.setBackgroundColor(ContextCompat.getColor(context!!, R.color.gray_line))
                    } else {
                        delegate = requireView().findViewById<RoundTextView>(R.id.tvButton).delegate
                        delegate!!.setBackgroundColor(ContextCompat.getColor(context!!, R.color.base_color))
                    }
                }
            })
            // The selection header starts hidden; setHeader2 shows it once a message is selected.
            llHeader2 = view.findViewById(R.id.llHeader2)
            llHeader2!!.visibility = View.GONE
            view.findViewById<View>(R.id.ivOptionBack2).setOnClickListener(this)
            view.findViewById<View>(R.id.ivDelete).setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills in the partner name and picture on the UI thread, so it can be called from any thread.
     * The image URL is the userImage base followed by the stored image name, sized to the dp100
     * dimension and center-cropped, with the default square as placeholder and error image.
     */
    internal fun setValues() {
        try {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    tvNameSet!!.text = name
                    if (!TextUtils.isEmpty(image)) {
                        Glide.with(activity!!).load(appSession!!.urls!!.userImage + image)
                                .error(R.drawable.default_square)
                                .placeholder(R.drawable.default_square)
                                .override(
                                        activity!!.resources.getDimensionPixelOffset(R.dimen.dp100),
                                        activity!!.resources.getDimensionPixelOffset(R.dimen.dp100)
                                )
                                .centerCrop()
                                .into(ivProfilePic!!)
                    }
                    // A tap on the picture goes through onClick.
                    ivProfilePic!!.setOnClickListener(this@SingleChat)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads one page of pageSize rows at the current offset from ChatViewModel on the IO scheduler
     * and merges it on the main thread. The page is reversed, placed first, and followed by the
     * rows already shown, so each later page lands above the earlier ones. Nothing is loaded
     * without a partner id and a logged-in user id.
     */
    internal fun setDataFromLocal(time: String) {
        try {
            if (TextUtils.isEmpty(chatUserId) || appSession!!.user == null || TextUtils.isEmpty(appSession!!.user!!.id)) {
                return
            }
            val flowable = chatViewModel!!.getChatByUser(chatUserId, pageSize, offset)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            // onError and onComplete each add a note row at the top. The subscription is disposed
            // after the first onNext, so one call loads one page.
            chatPageDisposable = flowable.subscribeBy(
                    onError = {
                        addNote()
                        it.printStackTrace()
                        if (isAdded) {
                        }
                    },
                    onComplete = {
                        addNote()
                        if (isAdded) {
                        }
                    },
                    onNext = {
                        if (it.isEmpty()) {
                            addNote()
                        } else {
                            // The offset moves by pageSize, so pages neither overlap nor skip
                            // rows.
                            offset += pageSize
                        }
                        if (mMessages!!.size > 0) {
                            // The old load-earlier row is removed before merging, so only the new
                            // page's placeholder can appear at the top.
                            if (mMessages!![0].type == MessageDB.TYPE_LOAD_EARLIER) {
                                mMessages!!.removeAt(0)
                                mAdapter!!.notifyItemRemoved(0)
                            }
                        }
                        if (it.isNotEmpty()) {
                            // asReversed gives a reversed view of the page. The rows already shown
                            // are copied aside and the shared list is emptied, so the page is
                            // rebuilt from index 0.
                            val dbMsg = it.asReversed()
                            val list = ArrayList<MessageDB>()
                            list.addAll(mMessages!!)
                            mMessages!!.clear()
                            // Because the list was just cleared, the placeholder lands at index 0.
                            // A page of 40 rows gets one and a page of 25 does not, so only a full
                            // page offers loading more.
                            if (dbMsg.size == pageSize) {
                                val loadMoreMsg =
                                        resources.getString(R.string.load_earlier_messages)
                                addLoadEarlier(loadMoreMsg)
                            }
                            // Each row passes through the same add functions as live messages, so
                            // checkTimeLog inserts the date headers. Rows from the current user go
                            // right and others go left. A type that is neither text, an image type
                            // nor a document format is not shown.
                            for (msg in dbMsg) {
                                if (msg.userType == Constants.USER_TYPE_ME) {
                                    if (msg.messageType == Constants.MESSAGE_TYPE_TEXT) {
                                        addMessageRight(msg)
                                    } else if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(msg.messageType)) {
                                        addImageRight(msg)
                                    } else if (checkDocFormat(msg.messageType, activity!!)) {
                                        addDOCRight(msg)
                                    }
                                } else {
                                    if (msg.messageType == Constants.MESSAGE_TYPE_TEXT) {
                                        addMessageLeft(msg)
                                    } else if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(msg.messageType)) {
                                        addImageLeft(msg)
                                    } else if (checkDocFormat(msg.messageType, activity!!)) {
                                        addDOCLeft(msg)
                                    }
                                }
                            }
                            // lastNewMsg is the index of the page's last row and lastOldMsg the
                            // index where the previously shown block starts. A page that produced
                            // 43 rows, headers included, gives 42 and 43.
                            val lastNewMsg = mMessages!!.size - 1
                            val lastOldMsg = mMessages!!.size
                            mMessages!!.addAll(list)

                            // Drop the date header of the older block when it repeats the last loaded date
                            if (list.size > 0 && mMessages!!.size > 0) {
                                // For example, if the page ends with a Yesterday row and the
                                // previously shown block begins with a Yesterday header, that
                                // header is removed. The loop stops at the first removal.
                                for (j in lastOldMsg until mMessages!!.size) {
                                    if (DateUtilsApp.getTimeLog(mMessages!![lastNewMsg].dateTime) == DateUtilsApp.getTimeLog(mMessages!![j].dateTime)) {
                                        if (mMessages!![j].type == MessageDB.TYPE_TIME_LOG) {
                                            mMessages!!.removeAt(j)
                                            mAdapter!!.notifyItemRemoved(j)
                                            break
                                        }
                                    }
                                }
                            }
                        } else {
                            addNote()
                        }
                        mTypingHandler.postDelayed(SingleChatPageLoadedTask, 200)
                        chatPageDisposable!!.dispose()
                    }
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides both scroll buttons once scrolling has stopped. If the view is already gone,
     * requireView throws and the catch logs it.
     */
    private val onScrollTimeout = Runnable {
        try {
            if (requireView().findViewById<ImageView>(R.id.ivScrollBottom) == null || requireView().findViewById<ImageView>(R.id.ivScrollTop) == null) {
                return@Runnable
            }
            requireView().findViewById<ImageView>(R.id.ivScrollBottom).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivScrollTop).visibility = View.GONE
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs TYPING_TIMER_LENGTH after the last keystroke and resets mTyping, so the next keystroke
     * sends a new start event.
     */
    private val onTypingTimeout = Runnable {
        if (!mTyping) {
            return@Runnable
        }
        mTyping = false
        sendTypingStatus(Constants.CHAT_STOP_PRIVATE_TYPING)
    }

    /**
     * Builds the reusable date toast from the chat_message_item_log layout, centered horizontally
     * and offset from the top by the header height. showToast and hideToast reuse this toast.
     */
    internal fun createToast() {
        try {
            val inflater = activity!!.layoutInflater
            val layout = inflater.inflate(
                    R.layout.chat_message_item_log,
                    activity!!.findViewById<View>(R.id.custom_toast_layout) as? ViewGroup
            )
            tvToast = layout.findViewById(R.id.tv_msg)
            toast = Toast(activity)
            toast!!.duration = Toast.LENGTH_SHORT
            val headerHeight = resources.getDimensionPixelSize(R.dimen.header_height)
            toast!!.setGravity(
                    Gravity.CENTER_HORIZONTAL or Gravity.TOP,
                    0,
                    headerHeight
            )
            toast!!.view = layout
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private var chatPageDisposable: Disposable? = null

    /**
     * Emits the given typing event with both parties' ids and names, the shared jobId and
     * chatType. It sends nothing without a socket or without both user ids; the connection state
     * is checked by the text watcher, not here.
     */
    internal fun sendTypingStatus(event: String) {
        if (mSocket == null) {
            return
        }
        if (TextUtils.isEmpty(chatUserId) || appSession!!.user == null || TextUtils.isEmpty(appSession!!.user!!.id)) {
            return
        }
        val obj = JSONObject()
        try {
            obj.put(Constants.PN_FROM_ID, appSession!!.user!!.id)
            // The sender name is the first and last name joined with a single space.
            obj.put(Constants.PN_FROM_NAME, appSession!!.user!!.firstName + " " + appSession!!.user!!.lastName)
            obj.put(Constants.PN_TO_ID, chatUserId)
            obj.put(Constants.PN_JOB_ID, jobId)
            obj.put(Constants.PN_CHAT_TYPE, chatType)
            obj.put(Constants.PN_TO_NAME, name)
            obj.put(Constants.PN_USER_TYPE, "customer")
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        // The payload goes out as a JSON string, not as a JSONObject.
        mSocket!!.emit(event, obj.toString())
    }

    /**
     * Shows the date label of the row at pos. The Today and Yesterday labels from DateUtilsApp are
     * swapped for localized strings, and other labels pass through unchanged. An out-of-range pos
     * or a missing toast is caught and logged.
     */
    private fun showToast(pos: Int) {
        try {
            var time = DateUtilsApp.getTimeLog(mMessages!![pos].dateTime)
            if (time.equals("Today", ignoreCase = true)) {
                time = context!!.resources.getString(R.string.stoday)
            } else if (time.equals("Yesterday", ignoreCase = true)) {
                time = context!!.resources.getString(R.string.syesterday)
            }
            tvToast!!.text = time
            toast!!.show()
            toast!!.view!!.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the toast view and then cancels the toast; when no toast exists it does nothing.
     */
    private fun hideToast() {
        try {
            if (toast != null) {
                toast!!.view!!.visibility = View.INVISIBLE
                toast!!.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Masks contact details, stores a row with a new uuid through ChatViewModel, and emits the
     * same text and uuid to the socket. The emit is queued right after the insert is subscribed,
     * so the two are not ordered.
     */
    private fun sendText(typedText: String) {
        try {
            // When the socket is not connected, nothing is stored and the field is not cleared, so
            // the typed text stays. The socket is fetched again for the next try.
            if (!isSocketConnected()) {
                Toast.makeText(activity, getString(R.string.wait_connection_to_server), Toast.LENGTH_LONG).show()
                mSocket = (activity!!.application as AppController).getSocket(appSession!!.urls!!.chatUrl)
                return
            }

            // Mask phone numbers, payment service names and e-mail addresses
            var text = typedText
            val patterns: ArrayList<Pattern> = ArrayList()

            // Any run of ten digits is masked. A twelve-digit run keeps its last two digits, so
            // 012345678901 becomes (hide)01.
            val phonePattern = Pattern.compile("[0-9]{10}", Pattern.CASE_INSENSITIVE)
            patterns.add(phonePattern)

            // The service names are matched case-insensitively, so any capitalisation is masked.
            val paymentServicePattern = Pattern.compile("(paypal|paytm|stripe|Amazon Payments|Amazon Payments|Amazon Pay)", Pattern.CASE_INSENSITIVE)
            patterns.add(paymentServicePattern)

            // Only the address itself, without spaces, up to ".com" after an "@" is replaced.
            val emailPattern = Pattern.compile("[^\\s@]+@[^\\s@]+?\\.com", Pattern.CASE_INSENSITIVE)
            patterns.add(emailPattern)

            for (p in patterns) {
                val matcher: Matcher = p.matcher(text)
                // The matcher keeps scanning the original string while text is rewritten. replace
                // swaps every exact copy of the match, so a repeated number is masked in a single
                // pass.
                while (matcher.find()) {
                    val match = matcher.group(0)
                    text = text.replace(match, "(hide)", false)
                }
            }

            // Clearing mTyping makes a pending typing timeout return without emitting the stop
            // event.
            mTyping = false
            val message = MessageDB()
            message.status = Constants.STATUS_SENT
            message.messageType = Constants.MESSAGE_TYPE_TEXT
            message.userType = Constants.USER_TYPE_ME
            message.message = text
            // fromId holds the partner's id even on the user's own row. The row is marked
            // STATUS_SENT before the socket has answered.
            message.fromId = chatUserId
            message.jobId = jobId
            message.fromName = name
            message.userId = appSession!!.user!!.id
            // The uuid links the local row, the socket payload and any later delete request.
            message.uuId = UUID.randomUUID().toString()
            message.userName = appSession!!.user!!.firstName + " " + appSession!!.user!!.lastName
            message.dateTime = "" + DateUtilsApp.getCurrentDateTimeMS()
            // The insert runs on the IO scheduler. Any result except 0 sets the row id, sets
            // isRecordUpdate, appends the row and clears the field.
            val flowable = Flowable.create<Long?>(FlowableOnSubscribe<Long?> {
                it.onNext(chatViewModel!!.addMessage(message))
                it.onComplete()
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            flowable.subscribeBy(
                    onNext = {
                        if (it == null || it != 0L) {
                            message.id = it
                            isRecordUpdate = true
                            addMessageRight(message, true)
                            etMessage!!.setText("")
                        }
                    }
            )

            val obj = JSONObject()
            try {
                obj.put(Constants.PN_FROM_ID, appSession!!.user!!.id)
                obj.put(Constants.PN_FROM_NAME, appSession!!.user!!.firstName + " " + appSession!!.user!!.lastName)
                obj.put(Constants.PN_UUID, message.uuId)
                obj.put(Constants.PN_JOB_ID, message.jobId)
                obj.put(Constants.PN_TO_ID, chatUserId)
                obj.put(Constants.PN_TO_NAME, name)
                obj.put(Constants.PN_MESSAGE, text)
                obj.put(Constants.PN_USER_TYPE, Constants.USER_TYPE_ME)
                obj.put(Constants.PN_MESSAGE_TYPE, Constants.MESSAGE_TYPE_TEXT)
                obj.put(Constants.PN_CHAT_TYPE, chatType)
                obj.put(Constants.PN_USER_TYPE, "customer")
                // Both time fields are sent as empty strings.
                obj.put(Constants.PN_DATE_TIME, "")
                obj.put(Constants.PN_CURRENT_TIME, "")
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            mSocket!!.emit(Constants.CHAT_PRIVATE_MESSAGE, obj.toString(), SingleChatSendTextAck())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * While any message is selected, a tap toggles selection. Otherwise a tap either loads an
     * earlier page from the load-earlier row or opens the tapped image, PDF or document.
     */
    private val onClickCallback = object : OnClickListenerAppChat.OnClickCallback {
        override fun onClicked(view: View, position: Int, data: String) {
            if (selectedList.size >= 1) {
                if (selectedList.contains(mMessages!![position])) {
                    selectedList.remove(mMessages!![position])
                } else {
                    selectedList.add(mMessages!![position])
                }
                mAdapter!!.setSelectedList(selectedList)
                mAdapter!!.notifyItemChanged(position)
                setHeader2()
            } else {
                // A load needs no page load in progress and more than three rows. The first row
                // with a non-empty dateTime is used: if row 0 has none and row 1 has one, row 1's
                // value is passed.
                if (mAdapter!!.getItem(position).type == MessageDB.TYPE_LOAD_EARLIER) {
                    if (!isChatLoading && mAdapter!!.itemCount > 3) {
                        val mIndex: Int = mAdapter!!.itemCount - 1
                        for (i in 0 until mIndex) {
                            if (!TextUtils.isEmpty(mAdapter!!.getItem(i).dateTime)) {
                                // page and isChatLoading change before the load starts, so further
                                // taps are ignored until isChatLoading is cleared again.
                                page++
                                isChatLoading = true
                                setDataFromLocal(mAdapter!!.getItem(i).dateTime)
                                break
                            }
                        }
                    }
                }
                // Only taps on the image view or the item layout open content. data carries the
                // message type, which decides how the content is opened.
                if (view.id == R.id.msg_img || view.id == R.id.llItem) {
                    try {
                        if (data == Constants.MESSAGE_TYPE_IMAGE) {
                            val imagePathArrayList = ArrayList<String>()
                            imagePathArrayList.add(mMessages!![position].fileName)
                            // Images open full screen from the chatImage base URL plus the stored
                            // file name.
                            ImageFullViewPagerDialog(activity, imagePathArrayList, 0, R.drawable.default_square, appSession!!.urls!!.chatImage).show()
                        } else if (data == Constants.MESSAGE_TYPE_PDF) {
                            // PDFs open from the server URL, the chatImage base plus the file
                            // name, in any app that handles application/pdf.
                            val objIntent = Intent(Intent.ACTION_VIEW)
                            objIntent.setDataAndType(Uri.parse(appSession!!.urls!!.chatImage + mMessages!![position].fileName), "application/pdf")
                            objIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                            if (objIntent.resolveActivity(activity!!.packageManager) != null) {
                                startActivity(objIntent)
                            } else {
                                Toast.makeText(context, "No app for this type of file.", Toast.LENGTH_LONG).show()
                            }
                        } else if (data == Constants.MESSAGE_TYPE_DOC) {
                            // The existence check and the opened file both use the stored path as
                            // is.
                            if (File(mMessages!![position].filePath).isFile) {
                                // The local file is shared through FileProvider under the
                                // authority package name plus ".provider", which must match a
                                // provider declared in the manifest.
                                val fileName = mMessages!![position].filePath
                                val file = File(fileName)
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.addCategory(Intent.CATEGORY_OPENABLE)
                                val url = Uri.fromFile(file).toString()
                                val extension: String = MimeTypeMap.getFileExtensionFromUrl(url)
                                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                if (extension.isNotEmpty() && mimeType != null) {
                                    intent.setDataAndType(
                                            FileProvider.getUriForFile(
                                                    activity!!,
                                                    activity!!.packageName.toString() + ".provider",
                                                    file
                                            ), mimeType
                                    )
                                } else {
                                    intent.setDataAndType(
                                            FileProvider.getUriForFile(
                                                    activity!!,
                                                    activity!!.packageName.toString() + ".provider",
                                                    file
                                            ), "text/*"
                                    )
                                }
                                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                if (intent.resolveActivity(activity!!.packageManager) != null) {
                                    startActivity(intent)
                                } else {
                                    Toast.makeText(context, "No app for this type of file.", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Without a local copy, the document opens from the server URL
                                // with an empty MIME type.
                                val objIntent = Intent(Intent.ACTION_VIEW)
                                objIntent.setDataAndType(Uri.parse(appSession!!.urls!!.chatImage + mMessages!![position].fileName), "")
                                objIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                if (objIntent.resolveActivity(activity!!.packageManager) != null) {
                                    startActivity(objIntent)
                                } else {
                                    Toast.makeText(context, "No app for this type of file.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "No app for this type of file.", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * A long press toggles any row except a note. The first long press enters selection mode,
     * after which plain taps toggle as well.
     */
    private val onLongClickCallback = object : OnLongClickListenerApp.OnLongClickCallback {
        override fun onLongClicked(view: View, position: Int) {
            if (mMessages!![position].type != MessageDB.TYPE_NOTE) {
                if (selectedList.contains(mMessages!![position])) {
                    selectedList.remove(mMessages!![position])
                } else {
                    selectedList.add(mMessages!![position])
                }
                mAdapter!!.setSelectedList(selectedList)
                mAdapter!!.notifyItemChanged(position)
                setHeader2()
            }
        }
    }

    /**
     * The second header shows the selection count and is visible only while selectedList is
     * non-empty.
     */
    private var llHeader2: LinearLayout? = null
    /**
     * Selected rows. contains and remove use MessageDB equality to match them against mMessages.
     */
    private val selectedList = ArrayList<MessageDB>()
    /**
     * Keeps the count and the second header in step with selectedList. It registers this fragment
     * as MainActivity's back-press listener when the count reaches 1 and removes it at 0. Counts
     * above 1 leave the listener unchanged.
     */
    private fun setHeader2() {
        try {
            requireView().findViewById<TextView>(R.id.tvCount).text = "" + selectedList.size
            if (selectedList.size >= 1) {
                llHeader2!!.visibility = View.VISIBLE
            } else {
                llHeader2!!.visibility = View.GONE
            }

            if (activity !is MainActivity) {
                return
            }
            if (selectedList.size == 1) {
                (activity as MainActivity).setOnBackPressedListener(this)
            } else if (selectedList.size == 0) {
                (activity as MainActivity).setOnBackPressedListener(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the socket server for the chat partner's details.
     */
    internal fun getUserInfo() {
        // Sends nothing without a socket or without both ids; the connection state is not checked
        // first.
        if (mSocket == null) {
            return
        }
        if (TextUtils.isEmpty(chatUserId) || appSession!!.user == null || TextUtils.isEmpty(appSession!!.user!!.id)) {
            return
        }
        val obj = JSONObject()
        try {
            obj.put("from_id", appSession!!.user!!.id)
            obj.put(Constants.PN_TO_ID, chatUserId)
            obj.put(Constants.PN_USER_TYPE, "customer")
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        // SingleChatUserInfoAck receives this fragment along with the reply.
        mSocket!!.emit(Constants.CHAT_GET_USER_DETAIL, obj.toString(), SingleChatUserInfoAck(this))
    }

    /**
     * Broadcasts CHAT_MESSAGE_RECEIVER with the partner id, including isChatDelete only when no
     * new record was stored. It then resets the shared chat state, reports isUpdate and infoChange
     * to the target fragment, stops uploads and downloads, and unregisters both receivers.
     */
    override fun onDestroy() {
        if (activity == null) {
            return
        }
        try {
            if (isRecordUpdate) {
                // This broadcast has no json_data extra, so ChatMessageReceiver, which is still
                // registered at this point, ignores it.
                activity!!.sendBroadcast(Intent(Constants.CHAT_MESSAGE_RECEIVER).putExtra("id", friendId))
            } else if (isChatDelete) {
                activity!!.sendBroadcast(Intent(Constants.CHAT_MESSAGE_RECEIVER).putExtra("isChatDelete", isChatDelete).putExtra("id", friendId))
            }
            chatPageDisposable?.dispose()
            // Clearing the shared partner id and minimise flag means no partner is marked as open
            // after this screen closes.
            chatUserId = ""
            isChatMessageMinimise = false
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(
                        targetRequestCode,
                        Activity.RESULT_OK,
                        Intent().putExtra("isUpdate", isUpdate).putExtra("data_detail_update", infoChange)
                )
            }
            UploadService.stopAllUploads()
            stopAllDownloads()
            // The adapter's upload receiver needs a context to unregister, so this step is skipped
            // once the fragment has no context.
            if (mAdapter != null && mAdapter!!.uploadReceiver != null && context != null) {
                mAdapter!!.uploadReceiver.unregister(context)
            }
            if (chatMessageReceiver != null) {
                activity!!.unregisterReceiver(chatMessageReceiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()

    }

    /**
     * Cancels every adapter download task with interruption allowed, then empties the map.
     */
    private fun stopAllDownloads() {
        try {
            if (mAdapter!!.downloadTasks.isEmpty()) {
                return
            }
            val keys = mAdapter!!.downloadTasks.keys.iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = mAdapter!!.downloadTasks[key]
                value!!.cancel(true)
            }
            mAdapter!!.downloadTasks.clear()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the date toast and clears the shared partner id when the view is torn down. This runs
     * before onDestroy.
     */
    override fun onDestroyView() {
        try {
            hideToast()
            chatUserId = ""
            isChatMessageMinimise = false
            super.onDestroyView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes the selected rows from the database and, on success, from the list, then asks the
     * server to delete them by uuid. Selected rows that are no longer in mMessages are skipped.
     */
    private fun deleteMessage() {
        try {
            // delList keeps the selection positions, so skipped rows leave nulls that
            // filterNotNull drops. Selecting ids 5, 7 and 9 when row 7 is gone deletes only 5 and
            // 9.
            val delList = arrayOfNulls<Long>(selectedList.size)
            val uuidList = ArrayList<String?>()
            val removeList = ArrayList<MessageDB>()
            for (i in 0 until selectedList.size) {
                if (mMessages!!.contains(selectedList[i])) {
                    delList[i] = selectedList[i].id
                    uuidList.add(selectedList[i].uuId)
                    removeList.add(selectedList[i])
                }
            }

            // The database call runs on the IO thread and the result is handled on the main
            // thread; rows leave mMessages only when the delete removes at least one.
            Observable.create<Int> {
                // The database instance is fetched lazily on the IO thread and kept in dbHelper
                // for later calls.
                if (dbHelper == null) {
                    dbHelper = BaseDB.getInstance(activity!!)
                }
                it.onNext(dbHelper!!.messageDAO().deleteChatMessage(delList.filterNotNull().toTypedArray()))
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // A result of 0 leaves the selection and the list untouched and sends no
                        // server request.
                        if (it >= 1) {
                            isChatDelete = true
                            mMessages!!.removeAll(removeList)
                            selectedList.clear()
                            setHeader2()
                            mAdapter!!.setSelectedList(selectedList)
                            // Remove date headers left without messages below them
                            var i = 0
                            // When two date headers are adjacent, the upper one is dropped and the
                            // same index is checked again, so header, header, message becomes
                            // header, message.
                            while (i < mMessages!!.size) {
                                if (i >= 1) {
                                    if (mMessages!![i].type == MessageDB.TYPE_TIME_LOG && mMessages!![i - 1].type == MessageDB.TYPE_TIME_LOG) {
                                        mMessages!!.removeAt(i - 1)
                                        continue
                                    }
                                }
                                i++
                            }
                            // A header left as the last row has no message under it, so it is
                            // dropped too. Only one trailing header is removed.
                            if (mMessages!!.size >= 1) {
                                if (mMessages!![mMessages!!.size - 1].type == MessageDB.TYPE_TIME_LOG) {
                                    mMessages!!.removeAt(mMessages!!.size - 1)
                                }
                            }
                            mAdapter!!.notifyDataSetChanged()
                            upValues.clear()
                            upValues["token"] = appSession!!.user!!.token
                            // The uuids of the deleted messages are joined with commas.
                            val ids = TextUtils.join(",", uuidList.filterNotNull())
                            upValues["uuid"] = ids
                            // Because the request type is /delete-chat, the result observer keeps
                            // the screen open on success.
                            checkPreUpdateData("/delete-chat")
                            updateDataViewModel!!.fetchData(upValues, appSession!!, utilities!!, "/delete-chat")
                        }
                    }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inserts a note row at index 0, above all history. A missing list is created first, but the
     * adapter must already exist.
     */
    private fun addNote() {
        try {
            if (mMessages == null) {
                mMessages = java.util.ArrayList()
            }
            val message = MessageDB()
            message.type = MessageDB.TYPE_NOTE
            mMessages!!.add(0, message)
            mAdapter!!.notifyItemInserted(0)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only clears the selection. With an empty list, setHeader2 then removes this listener from
     * MainActivity.
     */
    override fun onBackPressed() {
        try {
            selectedList.clear()
            setHeader2()
            mAdapter!!.setSelectedList(selectedList)
            mAdapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Observes UpdateDataViewModel results for as long as the fragment's lifecycle allows. Each
     * result first dismisses the progress dialog. A success leaves the screen unless the request
     * was /delete-chat, and a failure shows a dialog only for the error types listed below.
     */
    override fun initUpdateData() {
        try {
            val observer = object : Observer<LiveDataResult> {
                override fun onChanged(liveDataResult: LiveDataResult?) {
                    if (liveDataResult == null) return
                    onPostUpdateData(liveDataResult.requestType)
                    if (liveDataResult.isSuccess) {
                        if (liveDataResult.requestType != "/delete-chat") {
                            activity!!.onBackPressed()
                        }
                    } else {
                        // Error codes -1 and 400 show the server's message; BASE_URL_MISSING also
                        // re-fetches the base URLs before showing the error.
                        when (liveDataResult.errorType) {
                            -1 -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                            }
                            400 -> {
                                dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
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
                }
            }
            // Observing with this fragment as the lifecycle owner stops delivery once the fragment
            // is destroyed.
            updateDataViewModel!!.successData.observe(this@SingleChat, observer)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces any progress dialog that is showing with a new one for each request. requestType
     * does not affect the dialog.
     */
    override fun checkPreUpdateData(requestType: String) {
        try {
            if (dialogProgress != null) {
                if (dialogProgress!!.isShowing) {
                    dialogProgress!!.dismiss()
                }
            }
            dialogProgress = DialogProgress(activity!!)
            dialogProgress!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dismisses the dialog only if it is showing, so a repeated result does no harm.
     */
    override fun onPostUpdateData(requestType: String) {
        try {
            if (dialogProgress != null) {
                if (dialogProgress!!.isShowing) {
                    dialogProgress!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Opens PostmanDetail for the partner id on top of this fragment, with this fragment as the
     * target under request code 9090. bundle and fragment are shared fields and are overwritten
     * here.
     */
    private fun goToDetails(obj: PostmanDTO) {
        try {
         fragment=   PostmanDetail()
            bundle=Bundle()
            bundle!!.putString("id",obj.id)
            fragment!!.arguments=bundle

            fragment!!.setTargetFragment(this,9090)
            addFragmentWithoutRemove(
                    R.id.container,
                    fragment!!, "PostmanDetail"
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handles image picking in steps: a gallery or camera result starts a crop, and the crop
     * result is compressed and sent. Any result other than RESULT_OK is dropped before the header
     * is hidden again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (activity == null || resultCode != Activity.RESULT_OK) return
            initHeader()
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            if (requestCode == 1111) {
                if (data == null) return
                try {
                    if (data.data == null) return
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, resources.getString(R.string.gallery_pick_error_file), Toast.LENGTH_LONG).show()
                }
            } else {
                // 111: picked from the gallery, 112: taken with the camera, 113: returned from cropping
                val step = when (requestCode) {
                    BaseInterface.GALLERY -> {
                        if (data == null) return
                        0
                    }
                    BaseInterface.CAMERA -> 2
                    BaseInterface.CROP -> 1
                    else -> return
                }
                // Gallery: the picked URI is resolved to a file path, falling back to the URI's
                // own path. The result is stored in appSession.filePath as a later fallback.
                if (step == 0) {
                    try {
                        if (data!!.data == null) return
                        var picUri: Uri? = data.data
                        if (picUri != null) {
                            picturePath = utilities!!.getAbsolutePath(picUri)
                            if (TextUtils.isEmpty(picturePath)) {
                                picturePath = picUri.path!!
                            }
                            appSession!!.filePath = picturePath
                            // The path is looked up in MediaStore by its _data column. A match
                            // swaps the URI for a media content URI built from the row's _id
                            // before cropping.
                            val cursor = activity!!.contentResolver.query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    arrayOf("_id"),
                                    "_data=? ",
                                    arrayOf(picturePath),
                                    null
                            )
                            if (cursor != null && cursor.moveToFirst()) {
                                val id = cursor.getInt(cursor.getColumnIndex("_id"))
                                picUri = Uri.parse("content://media/external/images/media/$id")
                                cropPicturePath = picUri.path!!
                            }
                            if (cursor != null) {
                                cursor.close()
                            }
                            performCrop(activity!!, picUri!!)
                        } else {
                            Toast.makeText(activity, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        try {
                            e.printStackTrace()
                            Toast.makeText(activity, resources.getString(R.string.gallery_pick_error), Toast.LENGTH_LONG).show()
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                } else if (step == 1) {
                    // Step 1 uses the first of four candidate paths that names an existing file:
                    // the crop path, appSession.cropImagePath, picturePath, then
                    // appSession.filePath. If none does, an error toast is shown and nothing is
                    // sent.
                    try {
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                            cropPicturePath = appSession!!.cropImagePath
                        }
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                            cropPicturePath = picturePath
                        }
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                            cropPicturePath = appSession!!.filePath
                        }
                        if (TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath!!).isFile) {
                            Toast.makeText(activity, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                            return
                        }
                        // The compressed copy is named COMPRESS_ followed by the time in
                        // ddMMMyyyy_HHmmss with US month names and then .jpg, inside the
                        // /Postman/send folder returned by getNewFile.
                        val compressFile =
                                "COMPRESS_" + SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US).format(Date()) +
                                        ".jpg"
                        val mFile = utilities!!.getNewFile("/Postman/send", compressFile)
                        FileProvider.getUriForFile(
                                activity!!,
                                activity!!.packageName.toString() + ".provider",
                                mFile
                        )
                        sendUploadImage(ImageCompression().compressImage(cropPicturePath, mFile.path))
                    } catch (e: Exception) {
                        try {
                            e.printStackTrace()
                            Toast.makeText(activity, resources.getString(R.string.crop_action_error), Toast.LENGTH_LONG).show()
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                } else {
                    // Camera: picturePath falls back to appSession.filePath. The file is wrapped
                    // in a FileProvider URI, whose path becomes the crop path before cropping
                    // starts.
                    try {
                        if (TextUtils.isEmpty(picturePath)) {
                            picturePath = appSession!!.filePath
                        }
                        if (TextUtils.isEmpty(picturePath)) {
                            Toast.makeText(activity, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                        } else {
                            val picUri = FileProvider.getUriForFile(
                                    activity!!,
                                    activity!!.packageName.toString() + ".provider",
                                    File(picturePath)
                            )
                            cropPicturePath = picUri.path!!
                            performCrop(activity!!, picUri)
                        }
                    } catch (e: Exception) {
                        try {
                            e.printStackTrace()
                            Toast.makeText(activity, resources.getString(R.string.camera_capture_error), Toast.LENGTH_LONG).show()
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                }
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
    }

    /**
     * Stores an outgoing image row with STATUS_WAIT_FOR_UPLOADING and an empty file name, and
     * shows the row once the insert returns. It needs a connected socket and an existing file at
     * imagePath; otherwise it only shows a toast.
     */
    private fun sendUploadImage(imagePath: String?) {
        try {
            if (!isSocketConnected()) {
                Toast.makeText(activity, "Wait Connecting to server", Toast.LENGTH_LONG).show()
                return
            }
            if (TextUtils.isEmpty(imagePath) || !File(imagePath).isFile) {
                Toast.makeText(context, "SEND IMAGE NOT FOUND", Toast.LENGTH_LONG).show()
                return
            }
            val message = MessageDB()
            message.status = Constants.STATUS_WAIT_FOR_UPLOADING
            message.messageType = Constants.MESSAGE_TYPE_IMAGE
            message.userType = Constants.USER_TYPE_ME
            message.fileName = ""
            message.filePath = imagePath!!
            message.message = ""
            message.fromId = chatUserId
            message.fromName = name
            message.userId = appSession!!.user!!.id
            message.userName =
                    appSession!!.user!!.firstName + " " + appSession!!.user!!.lastName
            message.dateTime = "" + DateUtilsApp.getCurrentDateTimeMS()
            message.uuId = UUID.randomUUID().toString()

            // Uses the same result rule as sendText: any insert result except 0 shows the row.
            Observable.create<Long> {
                if (dbHelper == null) {
                    dbHelper = BaseDB.getInstance(activity!!)
                }
                it.onNext(dbHelper!!.messageDAO().addEntrySingle(message))
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it == null || it != 0L) {
                            message.id = it
                            isRecordUpdate = true
                            addImageRight(message, true)
                            etMessage!!.setText("")
                        }
                    }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Works like sendUploadImage, but the caller supplies the message type and file name. After
     * the insert, an image type adds an image row, a type accepted by checkDocFormatWithOutDot
     * adds a document row, and any other type is stored without being shown.
     */
    private fun sendUploadFile(imagePath: String?, messageType: String, fileName: String) {
        try {
            if (!isSocketConnected()) {
                Toast.makeText(activity, "Wait Connecting to server", Toast.LENGTH_LONG).show()
                return
            }
            if (TextUtils.isEmpty(imagePath) || !File(imagePath).isFile) {
                Toast.makeText(context, "SEND IMAGE NOT FOUND", Toast.LENGTH_LONG).show()
                return
            }
            val message = MessageDB()
            message.status = Constants.STATUS_WAIT_FOR_UPLOADING
            message.messageType = messageType
            message.userType = Constants.USER_TYPE_ME
            message.fileName = fileName
            message.filePath = imagePath!!
            message.message = ""
            message.fromId = chatUserId
            message.fromName = name
            message.userId = appSession!!.user!!.id
            message.userName =
                    appSession!!.user!!.firstName + " " + appSession!!.user!!.lastName
            message.dateTime = "" + DateUtilsApp.getCurrentDateTimeMS()
            message.uuId = UUID.randomUUID().toString()

            Observable.create<Long> {
                if (dbHelper == null) {
                    dbHelper = BaseDB.getInstance(activity!!)
                }
                it.onNext(dbHelper!!.messageDAO().addEntrySingle(message))
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it == null || it != 0L) {
                            message.id = it
                            isRecordUpdate = true
                            if (messageType == Constants.MESSAGE_TYPE_IMAGE) {
                                addImageRight(message, true)
                            } else if (checkDocFormatWithOutDot(messageType)) {
                                addDOCRight(message, true)
                            }
                            etMessage!!.setText("")
                        }
                    }


        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

     /**
      * Returns true when the name ends with a dot plus one of the document types in docTypeChat,
      * or with .pdf or .zip. For example, notes.docx passes when docx is configured. A missing
      * docTypeChat list throws inside the try and gives false, even for a .pdf name.
      */
     private fun checkDocFormat(uri: String): Boolean {
         try {
             var isDocFormat = false
             for (i in appSession!!.urls!!.docTypeChat!!.indices) {
                 if (uri.endsWith('.' + appSession!!.urls!!.docTypeChat!![i].content!!)) {
                     isDocFormat = true
                     break
                 }
             }
             isDocFormat = uri.endsWith(".pdf") || isDocFormat
             isDocFormat = uri.endsWith(".zip") || isDocFormat

             return isDocFormat
         } catch (e: Exception) {
             e.printStackTrace()
         }
         return false
     }

    /**
     * Applies the same test to a bare type string without the dot, as message types are stored, so
     * docx, pdf or zip endings pass. A missing docTypeChat list again gives false for every input.
     */
    private fun checkDocFormatWithOutDot(uri: String): Boolean {
        try {
            var isDocFormat = false
            for (i in appSession!!.urls!!.docTypeChat!!.indices) {
                if (uri.endsWith(appSession!!.urls!!.docTypeChat!![i].content!!)) {
                    isDocFormat = true
                    break
                }
            }
            isDocFormat = uri.endsWith("pdf") || isDocFormat
            isDocFormat = uri.endsWith("zip") || isDocFormat

            return isDocFormat
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Updates the status line when a broadcast carries json_data for the current partner. The id
     * comparison ignores case.
     */
    inner class ChatMessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Updates are ignored until the view has set tvStatus.
            if (intent == null || intent.extras == null || tvStatus == null) {
                return
            }
            try {
                bundle = intent.extras
                if (bundle!!.containsKey("json_data")) {
                    val dtoNew = NodeJSDAO().parseUserInfo(bundle!!.getString("json_data")!!)
                    if (dtoNew != null) {
                        if (dtoNew.id.equals(chatUserId, true)) {
                            // The status is kept in the companion, so removeTypingStatus can
                            // restore the online or offline label after typing ends.
                            status = dtoNew.onlineStatus
                            // A status of "1" means online. Any other value shows the last-seen
                            // time, formatted as hh:mm a for today and dd-MM-yyyy for earlier
                            // dates.
                            if (status == "1") {
                                tvStatus!!.text=resources.getString(R.string.online)
                                ivStatus!!.visibility=View.VISIBLE
                            } else {
                                val time: String = if (com.it.postman.util.DateUtilsApp.isToday(dtoNew.date)) {
                                    DateFormat.format("hh:mm a", dtoNew.date).toString()
                                } else {
                                    DateFormat.format("dd-MM-yyyy", dtoNew.date).toString()
                                }
                                ivStatus!!.visibility=View.GONE
                                tvStatus!!.text="last seen at $time"
                            }
                            if (userDTO != null) {
                                userDTO!!.statusCode = dtoNew.statusCode
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shared state for the chat screen. The list, the adapter and the views are static, so the
     * functions here work without a fragment reference and act on the most recently set-up screen.
     * The add functions assume setView and initView have already run; otherwise their null
     * assertions throw and are caught and logged.
     */
    companion object {
        internal var mMessagesView: RecyclerView? = null
        var isChatMessageMinimise = false
        var chatUserId = ""
        var jobId = ""
        private var mAdapter: ChatMessageAdapter? = null
        internal var ivStatus: RoundTextView? = null
        internal var tvStatus: TextView? = null
        var status = ""
        /**
         * Rows in display order, with index 0 at the top. The list mixes messages with date
         * headers, note rows and the load-earlier row.
         */
        private var mMessages: MutableList<MessageDB>? = ArrayList()
        private var tvNameSet: TextView? = null
        private var ivProfilePic: ImageView? = null
        private var firstVisibleItem = 0
        /**
         * While this is true, scrollToBottom does nothing. setView and the load-earlier tap set
         * it.
         */
        internal var isChatLoading: Boolean = false
        /**
         * Counts loaded pages starting at 1; the row offset used for queries is the separate
         * offset field.
         */
        internal var page = 1
        /**
         * Does nothing while a page is loading, so a bulk page insert does not scroll once per
         * row.
         */
        fun scrollToBottom() {
            try {
                if (isChatLoading) {
                    return
                }
                mMessagesView!!.scrollToPosition(mAdapter!!.itemCount - 1)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Each add function first lets checkTimeLog insert a date header, then appends the row,
         * notifies the adapter of that position and scrolls. The left variants always go through
         * scrollToBottom, which is skipped during loading.
         */
        fun addMessageLeft(message: MessageDB) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_MESSAGE_LEFT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                scrollToBottom()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * isNew forces the scroll even while a page is loading. sendText and the upload functions
         * pass true for rows the user has just sent.
         */
        fun addMessageRight(message: MessageDB, isNew: Boolean = false) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_MESSAGE_RIGHT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                if (isNew) {
                    mMessagesView!!.scrollToPosition(mAdapter!!.itemCount - 1)
                } else {
                    scrollToBottom()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun addImageRight(message: MessageDB, isNew: Boolean = false) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_IMAGE_RIGHT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                if (isNew) {
                    mMessagesView!!.scrollToPosition(mAdapter!!.itemCount - 1)
                } else {
                    scrollToBottom()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun addImageLeft(message: MessageDB) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_IMAGE_LEFT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                scrollToBottom()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun addDOCRight(message: MessageDB, isNew: Boolean = false) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_DOC_RIGHT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                if (isNew) {
                    mMessagesView!!.scrollToPosition(mAdapter!!.itemCount - 1)
                } else {
                    scrollToBottom()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun addDOCLeft(message: MessageDB) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_DOC_LEFT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                scrollToBottom()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Uses the same TYPE_DOC_RIGHT view type as addDOCRight, and addPDFLeft likewise shares
         * TYPE_DOC_LEFT.
         */
        fun addPDFRight(message: MessageDB, isNew: Boolean = false) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_DOC_RIGHT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                if (isNew) {
                    mMessagesView!!.scrollToPosition(mAdapter!!.itemCount - 1)
                } else {
                    scrollToBottom()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun addPDFLeft(message: MessageDB) {
            try {
                checkTimeLog(message)
                message.type = MessageDB.TYPE_DOC_LEFT
                mMessages!!.add(message)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                scrollToBottom()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Adds a header when the list is empty or when the last row's date label differs from the
         * message's. For example, a Today message after a Yesterday row gets a Today header first.
         * The last row may itself be a header or a placeholder, and its dateTime is what gets
         * compared.
         */
        private fun checkTimeLog(message: MessageDB) {
            try {
                if (mMessages!!.size == 0) {
                    addTimeLog(message.dateTime)
                } else if (mMessages!!.size > 0) {
                    if (DateUtilsApp.getTimeLog(mMessages!![mMessages!!.size - 1].dateTime) != DateUtilsApp.getTimeLog(message.dateTime)) {
                        addTimeLog(message.dateTime)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The header keeps the raw dateTime so that later comparisons and the load-earlier lookup
         * can read it; its message holds the label.
         */
        private fun addTimeLog(time: String) {
            try {
                val timeLogRow = MessageDB()
                timeLogRow.message = DateUtilsApp.getTimeLog(time)
                timeLogRow.dateTime = time
                timeLogRow.type = MessageDB.TYPE_TIME_LOG
                mMessages!!.add(timeLogRow)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
                scrollToBottom()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Shows the given typing text in place of the status line until removeTypingStatus
         * restores it.
         */
        fun addTypingStatus(status: String) {
            if (tvStatus == null) {
                return
            }
            tvStatus!!.text = status
        }

        /**
         * Restores the online or offline label from the last status received, using the
         * BaseInterface labels.
         */
        fun removeTypingStatus() {
            try {
                if (tvStatus ==null) {
                    return
                }
                if (status == "1") {
                    tvStatus!!.text=BaseInterface.CONLINE
                    ivStatus!!.visibility=View.VISIBLE
                } else {
                    tvStatus!!.text=BaseInterface.COFFLINE
                    ivStatus!!.visibility=View.GONE
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Appends rather than inserting at the top, so the row sits at index 0 only when the list
         * is empty, as it is in setDataFromLocal.
         */
        fun addLoadEarlier(message: String) {
            try {
                val loadEarlierRow = MessageDB()
                loadEarlierRow.message = message
                loadEarlierRow.type = MessageDB.TYPE_LOAD_EARLIER
                mMessages!!.add(loadEarlierRow)
                mAdapter!!.notifyItemInserted(mMessages!!.size - 1)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
