/*
 * Binds a list of chat messages to RecyclerView rows. Each row gets a layout chosen by message
 * type, then its text, time, images or document icons, a selection highlight and a transfer status
 * badge. Outgoing files are sent as multipart uploads, and each upload id is mapped to its holder
 * in uploadProgressHolders. Incoming files are fetched by TaskForDownloadImage tasks, kept in
 * downloadTasks by message id. Status changes go to the message DAO on an IO thread and then show
 * on the main thread, both in mMessages and in any holder still bound. The download task finds its
 * row again by message id through containsRowPosition, and holders are only touched while their
 * adapterPosition is not -1.
 */
package com.it.postman.chat.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.ChatViewModel
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.upload.MultipartUploadRequest
import com.it.postman.chat.upload.RateTextCircularProgressBar
import com.it.postman.chat.upload.UploadNotificationConfig
import com.it.postman.chat.upload.UploadService
import com.it.postman.chat.upload.UploadServiceBroadcastReceiver
import com.it.postman.chat.utils.Constants
import com.it.postman.chat.utils.OnClickListenerAppChat
import com.it.postman.chat.utils.OnLongClickListenerApp
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.DateUtilsApp
import com.it.postman.util.Utilities

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.socket.client.Socket

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * mMessages is read by position and also changed in place (status, progress, uploadId) by the
 * paths below; the adapter never swaps it for another list.
 */
class ChatMessageAdapter(internal val context: Context,
                         internal val mMessages: List<MessageDB>,
                         private val onClickCallback: OnClickListenerAppChat.OnClickCallback,
                         private val onLongClickCallback: OnLongClickListenerApp.OnLongClickCallback,
                         internal val chatViewModel: ChatViewModel) : RecyclerView.Adapter<ChatMessageAdapter.ViewHolder>() {

    /**
     * Sent as the custom user agent on every multipart upload started by attemptUploadImage.
     */
    private val USER_AGENT = "UploadServiceDemo/1.0.0"
    private val utilities: Utilities
    /**
     * Fetched in init, and fetched again inside the Rx producers of attemptUploadImage and
     * attemptSendImage if it is null at that point.
     */
    internal var dbHelper: BaseDB? = null
    /**
     * Stays null until isSocketConnected first gets a socket from AppController, then is reused on
     * every later check.
     */
    private var mSocket: Socket? = null
    private var appSession: AppSession? = null
    private var chatType: String? = null
    /**
     * Messages the user has picked; while this is null, onBindViewHolder skips the highlight step
     * entirely.
     */
    private var selectedList: List<MessageDB>? = null
    /**
     * Maps the id returned by startUpload to the holder that started that upload; filled by
     * addUploadToList and cleared by CancelUploadSubscribe.
     */
    val uploadProgressHolders = HashMap<String, ViewHolder>()
    /**
     * Running downloads keyed by message id as text, one entry per message, so
     * attemptDownloadImage never starts a second task for a row that already has one.
     */
    var downloadTasks: MutableMap<String, TaskForDownloadImage> = mutableMapOf<String, TaskForDownloadImage>()
    /**
     * Built around this adapter and registered from onCreateViewHolder.
     */
    val uploadReceiver: UploadServiceBroadcastReceiver = ChatMessageAdapterUploadReceiver(this)

    init {
        utilities = Utilities.getInstance(context)
        dbHelper = BaseDB.getInstance(context)
        appSession = AppSession.getInstance(context)
    }

    /**
     * Downloads one message's file to local storage on a background thread and keeps the row's
     * status in step. It keeps rowId, the message id, rather than a position, so results reach the
     * right message even after the list shifts. The viewHolder is touched only while its
     * adapterPosition is not -1, because it may have been recycled.
     */
    inner class TaskForDownloadImage(viewHolder: ViewHolder, rowId: String) : AsyncTask<Void, Int, String>() {

        internal var viewHolder: ViewHolder = viewHolder
        internal var rowId: String = ""
        /**
         * Exposes the outer adapter to the helper objects built around this task.
         */
        val adapter get() = this@ChatMessageAdapter

        init {
            this.rowId = rowId
        }

        override fun onPreExecute() {
            super.onPreExecute()

            Log.e(javaClass.name, "contain id check is $rowId")
            // Returning here does not stop the task. doInBackground still runs, indexes with -1,
            // catches the exception and yields an empty path, which onPostExecute treats as a
            // failure.
            if (containsRowPosition(rowId) == -1) {
                showToast("blank -1")
                return
            }

            // The status write runs on the IO scheduler and its result arrives on the main thread,
            // so the updater may touch views.
            Observable.create(OnPreExecuteStatusSubscriber(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = OnPreExecuteErrorHandler, onNext = OnPreExecuteStatusUpdater(this))
        }

        override fun doInBackground(vararg params: Void?): String {

            try {
                // The file name is read through rowId, not through the holder's adapter position.
                val imageName = mMessages[containsRowPosition(rowId)].fileName

                // The remote file is addressed as the chatImage base followed by the stored
                // fileName, which may itself contain slashes.
                val u = URL(appSession!!.urls!!.chatImage + imageName)

                val conn: URLConnection = u.openConnection()
                conn.connect()
                // URLConnection reports -1 when the server sends no length; that value switches
                // off the size check further down.
                val totalSize: Int = conn.contentLength

                // Only the last path segment names the local file: "chat/img/a.jpg" splits into
                // chat, img and a.jpg, and "a.jpg" is used.
                val strArray = imageName!!.split("/").toMutableList()

                Log.e(javaClass.name, "path sub str " + strArray[strArray.size - 1])

                val file = utilities.getNewFile("/Postman/Receive", strArray[strArray.size - 1])

                FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                val path = file.path

                // The URL is opened a second time for the body; the first connection only supplied
                // the length.
                val input = DataInputStream(u.openStream())
                val output = DataOutputStream(FileOutputStream(path))
                val copied: Long
                // Both streams are closed in finally, so a failing copy still releases them; flush
                // runs only when the copy finished.
                try {
                    copied = input.copyTo(output)
                    output.flush()
                } finally {
                    output.close()
                    input.close()
                }
                // A short body is turned into a failure: with a length of 2048 and 1500 bytes
                // copied, EOFException is thrown, caught below, and the method returns an empty
                // path.
                if (totalSize >= 0 && copied != totalSize.toLong()) {
                    throw EOFException()
                }
                return path
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel was requested, so the map
         * entry is dropped here too; otherwise attemptDownloadImage would refuse to start this row
         * again.
         */
        override fun onCancelled() {

            downloadTasks.remove(rowId)
            if (containsRowPosition(rowId) != -1) {
                Observable.create(OnCancelledStatusSubscriber(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = OnCancelledErrorHandler, onNext = OnCancelledStatusUpdater(this))
            }
            // A recycled holder reports -1, and is then left alone because it may now show another
            // message.
            if (viewHolder.adapterPosition != -1) {
                viewHolder.setStatus(Constants.STATUS_DOWNLOAD_FAILED)
            }
        }

        /**
         * Stores the latest value as text on the row's message, then draws it on the holder if
         * that holder is still bound to a position.
         */
        override fun onProgressUpdate(vararg progress: Int?) {
            if (containsRowPosition(rowId) != -1) {
                mMessages[containsRowPosition(rowId)].progress = progress[0].toString()
            }
            if (viewHolder.adapterPosition != -1) {
                viewHolder.setProgress(progress[0]!!)
            }
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Dropping the entry lets a later attemptDownloadImage call start this row again.
            if (downloadTasks.containsKey(rowId)) {
                downloadTasks.remove(rowId)
            }
            // Success needs both a non-empty path and an existing regular file at that path.
            if (!TextUtils.isEmpty(result) && File(result).isFile) {
                if (containsRowPosition(rowId) != -1) {
                    // Two separate pipelines: one records the file path, the other the downloaded
                    // status. Each runs on IO and reports on the main thread.
                    Observable.create(OnPostExecuteFilePathSubscriber(this, result)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = OnPostExecuteFilePathErrorHandler, onNext = OnPostExecuteFilePathLogger(this, result),
                                    onComplete = OnPostExecuteCompleteLogger(this, result))

                    // The media scan runs in onNext on the main thread, after the status write has
                    // emitted its result.
                    Observable.create(OnPostExecuteStatusSubscriber(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = OnPostExecuteCompleteErrorHandler,
                                    onNext =
                                    {
                                        OnPostExecuteStatusLogger(this).invoke(it)
                                        UtilitiesMedia.getInstance().mediaScan(context, result)
                                    })
                }
                if (viewHolder.adapterPosition != -1) {
                    viewHolder.setStatus(Constants.STATUS_DOWNLOADED)
                }
            } else {
                // On failure the holder shows the failed state at once, and the DB is updated only
                // if the row still exists in mMessages.
                if (viewHolder.adapterPosition != -1) {
                    viewHolder.setStatus(Constants.STATUS_DOWNLOAD_FAILED)
                }
                if (containsRowPosition(rowId) != -1) {
                    Observable.create(OnPostExecuteFailedSubscriber(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = OnPostExecuteErrorHandler, onNext = OnPostExecuteFailedUpdater(this))
                }
            }
        }
    }

    /**
     * Compared with CHAT_TYPE_GROUP in setMessage and with "user" in onBindViewHolder, so it
     * should be set before rows are bound.
     */
    fun setChatType(chatType: String) {
        this.chatType = chatType
    }

    /**
     * Once set, every bind highlights the rows whose message is contained in this list.
     */
    fun setSelectedList(selectedList: List<MessageDB>) {
        this.selectedList = selectedList
    }

    /**
     * Caches the views of one row layout. Layouts differ by message type, so findViewById may
     * return null for any of these, and each setter returns early when its view is missing.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var llItem: LinearLayout? = null
        private var tv_msg: TextView? = null
        private var tv_time: TextView? = null
        private var tv_name: TextView? = null
        private var fl_item: FrameLayout? = null
        private var ivSelect: ImageView? = null
        private var ivImage: ImageView? = null
        private var tvFileName: TextView? = null
        private var tvFileExt: TextView? = null
        val ivDownload: ImageView?
        val rateProgressBar: RateTextCircularProgressBar?
        val adapter get() = this@ChatMessageAdapter

        init {
            rateProgressBar = itemView.findViewById(R.id.rate_progress_bar)
            ivDownload = itemView.findViewById(R.id.msg_img_download)
            llItem = itemView.findViewById(R.id.llItem)
            tv_msg = itemView.findViewById(R.id.tv_msg)
            tv_time = itemView.findViewById(R.id.tv_time)
            tv_name = itemView.findViewById(R.id.tv_name)
            fl_item = itemView.findViewById(R.id.fl_item)
            ivSelect = itemView.findViewById(R.id.iv_select)
            ivImage = itemView.findViewById(R.id.msg_img)
            tvFileName = itemView.findViewById(R.id.tvFileName)
            tvFileExt = itemView.findViewById(R.id.tvFileExt)
        }

        /**
         * Reached only when selectedList is non-null; the transparent branch resets a recycled row
         * that was highlighted before.
         */
        fun setSelectionToggle(position: Int, message: MessageDB) {

            if (ivSelect == null) {
                return
            }

            if (selectedList!!.contains(message)) {
                ivSelect!!.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_line_light2))
            } else {
                ivSelect!!.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        fun setMessage(position: Int, message: MessageDB) {

            if (tv_msg == null) return

            var msg: String? = message.message

            // Time-log rows whose text is "Today" or "Yesterday", in any case, show the localized
            // word in upper case; any other text is shown as it is.
            if (message.type == MessageDB.TYPE_TIME_LOG) {
                if (msg.equals("Today", ignoreCase = true)) {
                    msg = context.resources.getString(R.string.stoday).toUpperCase()
                } else if (msg.equals("Yesterday", ignoreCase = true)) {
                    msg = context.resources.getString(R.string.syesterday).toUpperCase()
                }
            }

            // Only group chats show the sender's name, and only above messages from other users.
            if (chatType == Constants.CHAT_TYPE_GROUP && message.userType == Constants.USER_TYPE_OTHER) {
                tv_name!!.visibility = View.VISIBLE
                Log.i(javaClass.name, "id is " + message.fromId)

                (message.fromId).toInt()

                // Listeners capture the position given at bind time, which is why they are set
                // again on every bind.
                tv_name!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, ""))
                tv_name!!.text = message.fromName
            }

            tv_msg!!.text = msg

            tv_msg!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, ""))
            tv_msg!!.setOnLongClickListener(OnLongClickListenerApp(position, onLongClickCallback))
        }

        fun setTime(time: String) {

            if (tv_time == null) {
                return
            }

            tv_time!!.text = time
        }

        fun setItemClick(position: Int) {

            if (fl_item == null) {
                return
            }

            fl_item!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, ""))
            fl_item!!.setOnLongClickListener(OnLongClickListenerApp(position, onLongClickCallback))
        }

        /**
         * show clickable text using a word
         */
        fun setClickableLink(textToMakeLink: String, textview: TextView) {
            // Only the first case-insensitive match becomes clickable. For the text "Tap here" and
            // the word "HERE", indexOf gives 4 and the span covers 4 to 8. If the word is absent,
            // indexOf gives -1, setSpan throws and the catch leaves the text plain. A text that is
            // not Spannable fails the cast and is handled the same way.
            try {
                textview.movementMethod = LinkMovementMethod.getInstance()

                val text = textview.text.toString()
                val firstIndexOfLink = text.lowercase(Locale.getDefault()).indexOf(textToMakeLink.lowercase(Locale.getDefault()))
                val lastIndexOfLink = firstIndexOfLink + textToMakeLink.length
                (textview.text as Spannable).setSpan(ClickableLinkSpan(this@ViewHolder, ContextCompat.getColor(context, R.color.detail_font),
                        false), firstIndexOfLink, lastIndexOfLink, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Picks the media for a row. Image messages try the local file first, then the remote
         * copy, then nothing. Document messages get a pdf or doc icon, plus an upper-case file
         * name and type.
         */
        fun setMessageImage(position: Int) {

            if (ivImage == null) {
                return
            }

            try {

                if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(mMessages[position].messageType)) {

                    ivImage!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, Constants.MESSAGE_TYPE_IMAGE))

                    val mContext = ivImage!!.context

                    // A stored local path wins over the remote name; if that path no longer points
                    // to a file, the placeholder is shown and the server copy is not tried.
                    if (!TextUtils.isEmpty(mMessages[position].filePath)) {

                        if (File(mMessages[position].filePath!!).isFile) {
                            Glide.with(mContext).load(File(mMessages[position].filePath!!))
                                    .error(R.drawable.default_square)
                                    .override(mContext.resources.getDimensionPixelSize(R.dimen.dp200),
                                            mContext.resources.getDimensionPixelSize(R.dimen.dp200))
                                    .centerCrop().into(ivImage!!)
                        } else {
                            ivImage!!.setImageResource(R.drawable.default_square)
                        }
                    } else if (!TextUtils.isEmpty(mMessages[position].fileName)) {
                        Glide.with(mContext).load(
                                appSession!!.urls!!.chatImage + mMessages[position].fileName)
                                .override(mContext.resources.getDimensionPixelSize(R.dimen.dp200),
                                        mContext.resources.getDimensionPixelSize(R.dimen.dp200))
                                .centerCrop().into(ivImage!!)
                    } else {
                        // Resource 0 clears any picture left behind by a recycled row.
                        ivImage!!.setImageResource(0)
                    }
                } else if (checkDocFormat(mMessages[position].messageType!!, context)) {


                    // Only the exact type "pdf" gets the pdf icon; every other document type, zip
                    // included, gets the doc icon.
                    if (mMessages[position].messageType == "pdf") {
                        Log.e(javaClass.name, "view type message in doc type pdf")
                        ivImage!!.setImageResource(R.drawable.msg_pdf)

                        llItem!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, Constants.MESSAGE_TYPE_PDF))
                        ivImage!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, Constants.MESSAGE_TYPE_PDF))
                    } else {
                        Log.e(javaClass.name, "view type message in doc type doc")
                        ivImage!!.setImageResource(R.drawable.msg_doc)

                        llItem!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, Constants.MESSAGE_TYPE_DOC))
                        ivImage!!.setOnClickListener(OnClickListenerAppChat(position, onClickCallback, Constants.MESSAGE_TYPE_DOC))
                    }

                    if (tvFileName != null && tvFileExt != null) {
                        // Example: "docs/report.pdf" becomes "DOCS/REPORT.PDF", then "/REPORT.PDF"
                        // from the last slash, then "REPORT.PDF" once the slash is removed.
                        var name = mMessages[position].fileName!!.toUpperCase()

                        if (name.contains("/")) {
                            name = name.substring(name.lastIndexOf("/")).replace("/", "")
                        }

                        tvFileName!!.text = name
                        tvFileExt!!.text = mMessages[position].messageType!!.toUpperCase()
                    }
                }

                // The long-click listener is set on the image view for every message type, not
                // only images and documents.
                ivImage!!.setOnLongClickListener(OnLongClickListenerApp(position, onLongClickCallback))
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }

        /**
         * Maps a status constant to the progress ring, the action icon and its visibility. An
         * empty status or a missing view leaves the row as it is. A status not listed below also
         * changes nothing, so a recycled row keeps its earlier look.
         */
        fun setStatus(status: String, type: String = "") {
            if (ivImage == null) {
                return
            }

            if (rateProgressBar == null) {
                return
            }

            if (ivDownload == null) {
                return
            }

            if (TextUtils.isEmpty(status)) {
                return
            }

            if (status == (Constants.STATUS_WAIT_FOR_UPLOADING)) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.VISIBLE
                ivDownload!!.setImageResource(R.drawable.image_upload_normal)
            } else if (status == Constants.STATUS_START_UPLOADING) {
                rateProgressBar.visibility = View.VISIBLE
                ivDownload!!.visibility = View.VISIBLE
                ivDownload!!.setImageResource(R.drawable.broadcast_cross)
            } else if (status == Constants.STATUS_SENDING_FAILED || status == Constants.STATUS_UPLOADING_CANCELED) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.VISIBLE
                ivDownload!!.setImageResource(R.drawable.image_upload_normal)
            } else if (status == Constants.STATUS_UPLOADED) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.GONE
                ivDownload!!.setImageResource(R.drawable.image_upload_normal)
            } else if (status == Constants.STATUS_DOWNLOADING) {
                rateProgressBar.visibility = View.VISIBLE
                ivDownload!!.visibility = View.VISIBLE
                ivDownload!!.setImageResource(R.drawable.broadcast_cross)
            } else if (status == Constants.STATUS_DOWNLOADED) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.GONE
            } else if (status == Constants.STATUS_DOWNLOAD_FAILED) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.GONE
                // For download states, the action icon stays visible only when type is neither
                // text nor one of the image types. onBindViewHolder passes a type only for
                // messages from others.
                if (!(type == Constants.MESSAGE_TYPE_TEXT) && !(Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(type))) {
                    ivDownload!!.visibility = View.VISIBLE
                }
                ivDownload!!.setImageResource(R.drawable.image_download_normal)
            } else if (status == (Constants.STATUS_WAIT_FOR_DOWNLOAD)) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.GONE
                if (!(type == Constants.MESSAGE_TYPE_TEXT) && !(Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(type))) {
                    ivDownload!!.visibility = View.VISIBLE
                }
                ivDownload!!.setImageResource(R.drawable.image_download_normal)
            } else if (status == Constants.STATUS_DOWNLOADING_CANCELED) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.GONE
                if (!(type == Constants.MESSAGE_TYPE_TEXT) && !(Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(type))) {
                    ivDownload!!.visibility = View.VISIBLE
                }
                ivDownload!!.setImageResource(R.drawable.image_download_normal)
            } else if (status == Constants.STATUS_SENT) {
                rateProgressBar.visibility = View.GONE
                ivDownload!!.visibility = View.GONE
            }
        }

        /**
         * The listener gets both this holder and the position. onBindViewHolder sets it before it
         * may call performClick on ivDownload.
         */
        fun setCentreClick(viewHolder: ViewHolder, position: Int) {
            if (ivDownload == null) return
            ivDownload!!.setOnClickListener(CentreClickListener(this, position, viewHolder))
        }

        fun setProgress(progress: Int) {
            if (rateProgressBar == null) return
            rateProgressBar!!.setProgress(progress)
        }

        /**
         * The DB write runs on IO; CancelUploadNext then stops the upload and refreshes the row on
         * the main thread.
         */
        fun onCancelUploadClick(position: Int) {
            Observable.create(CancelUploadSubscribe(this, position))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = CancelUploadError, onNext = CancelUploadNext(this, position))
        }

        /**
         * Does nothing when no task is registered for the message id, or when that task has
         * already finished. cancel(true) interrupts the background copy, and AsyncTask then calls
         * onCancelled instead of onPostExecute.
         */
        fun onCancelDownloadingClick(position: Int) {
            val key = mMessages[position].id.toString()
            if (downloadTasks[key] != null) {
                if (downloadTasks[key]!!.status != AsyncTask.Status.FINISHED) {
                    downloadTasks[key]!!.cancel(true)

                    Observable.create(CancelDownloadingSubscriber(this, position))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = CancelDownloadingErrorHandler, onNext = CancelDownloadingStatusUpdater(this, position))
                }
            }
        }
    }

    /**
     * Each MessageDB type constant selects one layout; viewType is the message's own type, as
     * returned by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.e(javaClass.name, "view type message $viewType")

        uploadReceiver.register(context)

        val layoutResourceId: Int = when {

            viewType == MessageDB.TYPE_MESSAGE_LEFT -> {
                R.layout.chat_message_text_left
            }
            viewType == MessageDB.TYPE_MESSAGE_RIGHT -> {
                R.layout.chat_message_text_right
            }
            viewType == MessageDB.TYPE_IMAGE_LEFT -> {
                R.layout.chat_message_image_left
            }
            viewType == MessageDB.TYPE_IMAGE_RIGHT -> {
                R.layout.chat_message_image_right
            }
            viewType == MessageDB.TYPE_DOC_RIGHT -> {
                R.layout.chat_message_doc_right
            }
            viewType == MessageDB.TYPE_DOC_LEFT -> {
                R.layout.chat_message_doc_left
            }
            viewType == MessageDB.TYPE_TIME_LOG -> {
                R.layout.chat_message_item_log
            }
            viewType == MessageDB.TYPE_LOAD_EARLIER -> {
                R.layout.chat_message_item_load_earier
            }
            viewType == MessageDB.TYPE_NOTE -> {
                R.layout.chat_message_static
            }
            else -> {
                -1
            }
        }

        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutResourceId, parent, false));
    }

    /**
     * Binds one row in a fixed order: text, time, item clicks, media, status, the action listener,
     * then auto-click and selection. Any Exception or Error is caught and printed, so a failing
     * row stays partly bound instead of ending the list.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        try {

            val message = mMessages[position]

            if (message.type == MessageDB.TYPE_NOTE && chatType == "user") {
                viewHolder.itemView.visibility = View.GONE
            } else {

                viewHolder.setMessage(position, message)

                // dateTime must be non-null; a null value throws, and the catch below ends the
                // bind at this step.
                viewHolder.setTime(DateUtilsApp.getUpdateTime((message.dateTime)!!))

                viewHolder.setItemClick(position)

                viewHolder.setMessageImage(position)

                // Own messages pass no type, so setStatus uses its empty default for them;
                // messages from others pass their message type.
                if (message.userType == Constants.USER_TYPE_ME) {
                    viewHolder.setStatus(message.status)
                } else {
                    viewHolder.setStatus(message.status, message.messageType)
                }

                // This must come before the performClick calls below, which fire the listener set
                // here.
                viewHolder.setCentreClick(viewHolder, position)

                // Rows waiting to upload or download, or whose download failed, fire the action
                // icon's listener on bind, with no tap needed.
                if (message.status == (Constants.STATUS_WAIT_FOR_UPLOADING) || message.status == (Constants.STATUS_WAIT_FOR_DOWNLOAD) || message.status == (Constants.STATUS_DOWNLOAD_FAILED)) {
                    if (viewHolder.ivDownload == null) {
                        return
                    }

                    viewHolder.ivDownload.performClick()
                }

                if (message.status == (Constants.STATUS_WAIT_FOR_UPLOADING)) {
                    if (viewHolder.ivDownload == null) {
                        return
                    }

                    viewHolder.ivDownload.performClick()
                }

                // Skipped while no selection list is set, because setSelectionToggle dereferences
                // selectedList.
                if (selectedList != null) {
                    viewHolder.setSelectionToggle(position, message)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } catch (err: Error) {
            err.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return mMessages.size
    }

    fun getItem(position: Int): MessageDB {
        return mMessages[position]
    }

    /**
     * The stored type also serves as the view type, which onCreateViewHolder maps to a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return (mMessages[position]).type
    }

    /**
     * Starts a multipart upload of the message's local file. The guards run in order: a non-empty
     * fromId, an existing file, then a connected socket. Each failing guard returns with at most a
     * toast and changes no status.
     */
    fun attemptUploadImage(viewHolder: ViewHolder, position: Int) {

        if (TextUtils.isEmpty(mMessages[position].fromId)) {
            showToast("Id is empty")
            return
        }

        if (TextUtils.isEmpty(mMessages[position].filePath) || !File(mMessages[position].filePath!!).isFile) {

            showToast(context.resources.getString(R.string.image_deleted))
            return
        }

        if (!isSocketConnected()) {
            return
        }

        // The row shows START_UPLOADING before the DB write, so the change is visible at once.
        mMessages[position].status = Constants.STATUS_START_UPLOADING
        viewHolder.setStatus(Constants.STATUS_START_UPLOADING)

        Observable.create<Int> {

            if (dbHelper == null) {
                dbHelper = BaseDB.getInstance(context)
            }

            // updateStatus returns the number of rows changed; the upload starts only when that
            // count is at least 1.
            it.onNext(dbHelper!!.messageDAO().updateStatus(mMessages[position].id.toString(), Constants.STATUS_START_UPLOADING))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = attemptUploadImageError,
                        onNext =
                        {

                            if (it >= 1) {
                                try {

                                    val pathForUpload = mMessages[position].filePath
                                    val file: File = File(pathForUpload!!)
                                    val fileName = file.name

                                    // The same JSON array goes out twice: in the query string of
                                    // the URL and as the "json" form field.
                                    var dataObj = JSONObject()
                                    dataObj.put(Constants.PN_USER_TYPE, "customer")
                                    dataObj.put(Constants.PN_UUID, mMessages[position].uuId)
                                    dataObj.put(Constants.PN_FROM_ID, mMessages[position].userId)
                                    dataObj.put(Constants.PN_FROM_NAME, mMessages[position].userName)
                                    dataObj.put(Constants.PN_TO_ID, mMessages[position].fromId)
                                    dataObj.put(Constants.PN_TO_NAME, mMessages[position].fromName)
                                    dataObj.put(Constants.PN_MESSAGE, mMessages[position].message)
                                    dataObj.put(Constants.PN_FILE_NAME, fileName)
                                    dataObj.put(Constants.PN_MESSAGE_TYPE, Constants.MESSAGE_TYPE_IMAGE)
                                    dataObj.put(Constants.PN_CURRENT_TIME, DateUtilsApp.getUTCCurrentDateTimeMS())
                                    dataObj.put(Constants.PN_DATE_TIME, DateUtilsApp.getUTCCurrentDateTimeMS())

                                    val jsonArray = JSONArray()
                                    jsonArray.put(dataObj)

                                    Log.e(javaClass.name, "send chat image with para $jsonArray")

                                    // starting the upload
                                    mMessages[position].uploadId = MultipartUploadRequest(context, appSession!!.urls!!.baseUrl + Constants.CHAT_METHOD_UPLOAD + "?json=" + jsonArray.toString())
                                            .addFileToUpload(mMessages[position].filePath!!, Constants.PN_FILE) //Adding file
                                            .addParameter("json", jsonArray.toString())
                                            .setNotificationConfig(getNotificationConfig(true, fileName))
                                            .setCustomUserAgent(USER_AGENT)
                                            .setAutoDeleteFilesAfterSuccessfulUpload(false)
                                            .setUsesFixedLengthStreamingMode(true)
                                            .setMaxRetries(10)
                                            .setUtf8Charset().startUpload()

                                    // Must run after startUpload has set uploadId, since the
                                    // holder map is keyed by it.
                                    addUploadToList(viewHolder, position)

                                } catch (exc: FileNotFoundException) {
                                    // Each failure only shows the exception message as a toast;
                                    // the START_UPLOADING status written before stays in memory
                                    // and in the DB.
                                    showToast(exc.message!!)
                                } catch (exc: IllegalArgumentException) {
                                    showToast("Missing some arguments. " + exc.message)
                                } catch (exc: MalformedURLException) {
                                    showToast(exc.message!!)
                                } catch (exc: Exception) {
                                    showToast(exc.message!!)
                                }
                            }
                        })

    }

    /**
     * Keyed by the uploadId that attemptUploadImage assigned just before calling this.
     */
    private fun addUploadToList(viewHolder: ViewHolder, position: Int) {
        uploadProgressHolders[mMessages[position].uploadId!!] = viewHolder
    }

    /**
     * Linear scan for the first message carrying this upload id; returns -1 when none does.
     */
    fun containsUploadIdPosition(uploadId: String): Int {
        mMessages.forEach {
            if (it != null && it.uploadId != null) {
                if (it.uploadId == uploadId) {
                    return mMessages.indexOf(it)
                }
            }
        }

        return -1
    }

    /**
     * Returns with no change unless the socket is connected. It then sets the DB row to
     * STATUS_SENT on IO, and afterwards updates the in-memory message and any still-bound holder
     * on the main thread.
     */
    fun attemptSendImage(viewHolder: ViewHolder, position: Int) {

        if (!isSocketConnected()) {
            return
        }

        Log.e(javaClass.name, "Attempt to send image :")

        var obj: JSONObject = JSONObject()

        try {

            obj.put(Constants.PN_FROM_ID, mMessages[position].userId)
            obj.put(Constants.PN_FROM_NAME, mMessages[position].userName)
            obj.put(Constants.PN_UUID, mMessages[position].uuId)
            obj.put(Constants.PN_TO_ID, mMessages[position].fromId)
            obj.put(Constants.PN_TO_NAME, mMessages[position].fromName)
            obj.put(Constants.PN_MESSAGE, mMessages[position].message)
            obj.put(Constants.PN_FILE_NAME, mMessages[position].fromName)
            obj.put(Constants.PN_MESSAGE_TYPE, Constants.MESSAGE_TYPE_IMAGE)
            obj.put(Constants.PN_CURRENT_TIME, DateUtilsApp.getUTCCurrentDateTimeMS())
            obj.put(Constants.PN_DATE_TIME, DateUtilsApp.getUTCCurrentDateTimeMS())

        } catch (exc: JSONException) {
            exc.printStackTrace()
            return
        }

        try {

            Observable.create<Int> {

                if (dbHelper == null) {
                    dbHelper = BaseDB.getInstance(context)
                }

                it.onNext(dbHelper!!.messageDAO().updateStatus(mMessages[position].id.toString(), Constants.STATUS_SENT))
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = attemptSendImageError,
                            onNext =
                            {
                                mMessages[position].status = Constants.STATUS_SENT
                                if (viewHolder.adapterPosition != -1) {
                                    viewHolder.setStatus(Constants.STATUS_SENT)
                                }
                            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Starts at most one download per message id; an empty fileName only shows a toast.
     */
    fun attemptDownloadImage(viewHolder: ViewHolder, position: Int) {


        if (TextUtils.isEmpty(mMessages[position].fileName)) {
            showToast(context.resources.getString(R.string.image_not_available))
        } else {
            // The lookup and the insert both use the message id as the key.
            if (downloadTasks[mMessages[position].id.toString()] == null) {
                val asyncTask: TaskForDownloadImage
                asyncTask = TaskForDownloadImage(viewHolder, mMessages[position].id.toString())
                downloadTasks[mMessages[position].id.toString()] = asyncTask
                asyncTask.execute()
            }
        }
    }

    /**
     * Maps a message id back to its current index by comparing the id as text; returns -1 for a
     * null or unknown id.
     */
    fun containsRowPosition(rowId: String?): Int {
        mMessages.forEach {
            if (rowId != null && (it.id).toString() == rowId) {
                return mMessages.indexOf(it)
            }
        }

        return -1
    }

    /**
     * Errors from the upload status write are only logged; the row keeps the START_UPLOADING state
     * set before the write.
     */
    private val attemptUploadImageError = lambda@{ err: Throwable ->
        err.printStackTrace()
        return@lambda
    }

    /**
     * Only logs; the in-memory status and the row stay as they were before the write.
     */
    private val attemptSendImageError = lambda@{ err: Throwable ->
        err.printStackTrace()
        return@lambda
    }

    /**
     * Returns null when display is false. Otherwise the notification is titled with the file name,
     * clears itself on success and carries an intent for MainActivity.
     */
    private fun getNotificationConfig(display: Boolean, filename: String): UploadNotificationConfig? {
        if (!display) {
            return null
        }

        return UploadNotificationConfig()
                .setIcon(R.drawable.ic_upload)
                .setTitle(filename)
                .setInProgressMessage(context.resources.getString(R.string.uploading))
                .setCompletedMessage(context.resources.getString(R.string.upload_success))
                .setErrorMessage(context.resources.getString(R.string.upload_error))
                .setAutoClearOnSuccess(true)
                .setClickIntent(Intent(context, MainActivity::class.java))
                .setClearOnAction(true)
                .setRingToneEnabled(true)
    }


    /**
     * Runs on the IO scheduler. It drops the holder mapping, marks the message UPLOADING_CANCELED
     * in memory and in the DB, and emits the number of rows updated.
     */
    inner class CancelUploadSubscribe(val viewHolder: ViewHolder, val position: Int) : ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            Log.e(this@ChatMessageAdapter.javaClass.name, "cancel upload for " + this@ChatMessageAdapter.uploadProgressHolders.values.size)
            if (this@ChatMessageAdapter.uploadProgressHolders.containsKey(this@ChatMessageAdapter.mMessages[position].uploadId)) {
                this@ChatMessageAdapter.uploadProgressHolders.remove(this@ChatMessageAdapter.mMessages[position].uploadId)
            }
            Log.e(this@ChatMessageAdapter.javaClass.name, "cancel upload for after remove this position " + this@ChatMessageAdapter.uploadProgressHolders)

            this@ChatMessageAdapter.mMessages[position].status = Constants.STATUS_UPLOADING_CANCELED
            emitter.onNext(this@ChatMessageAdapter.dbHelper!!.messageDAO().updateStatus((this@ChatMessageAdapter.mMessages[position].id).toString(), Constants.STATUS_UPLOADING_CANCELED))
        }
    }

    /**
     * Only a DB write that changed at least one row stops the upload and refreshes the row;
     * stopUpload is called only when uploadId is non-empty.
     */
    inner class CancelUploadNext(val viewHolder: ViewHolder, val position: Int) : Function1<Int, Unit> {
        override fun invoke(updatedRows: Int) {

            if (updatedRows >= 1) {

                if (position > -1) {
                    if (!android.text.TextUtils.isEmpty(this@ChatMessageAdapter.mMessages[position].uploadId)) {
                        UploadService.stopUpload(this@ChatMessageAdapter.mMessages[position].uploadId)
                    }
                }

                if (this.viewHolder.adapterPosition != -1) {
                    this.viewHolder.setStatus(Constants.STATUS_UPLOADING_CANCELED)
                }
            }
        }
    }

    /**
     * Gets the socket from AppController once and caches it. If no socket can be had, the chat
     * service is started and false is returned. A cached socket that is not connected also yields
     * false, without starting the service.
     */
    private fun isSocketConnected(): Boolean {

        if (mSocket == null) {

            val app = context.applicationContext as AppController

            if (appSession == null) {
                appSession = AppSession.getInstance(context)
            }

            mSocket = app.getSocket(appSession!!.urls!!.chatUrl)
        }

        if (mSocket != null) {
            return mSocket!!.connected()
        } else {
            Utilities.getInstance(context).startChatService(true)
        }

        return false
    }

    /**
     * Only logs; the in-memory status was already set to UPLOADING_CANCELED before the DB write
     * was tried.
     */
    private val CancelUploadError = lambda@{ it: Throwable ->
        it.printStackTrace()
        return@lambda
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * True when the type contains any configured docTypeChat content, or ends with "pdf" or "zip".
     * With one entry "doc" and the type "pdf", the contains test fails and the suffix test gives
     * true. The suffix tests sit inside the loop, so an empty docTypeChat list gives false even
     * for "pdf".
     */
    fun checkDocFormat(uri: String, context: Context): Boolean {

        if (appSession == null)
            appSession = AppSession.getInstance(context)

        var check = false

        for (i in 0..appSession!!.urls!!.docTypeChat!!.size - 1) {
            if (uri.contains(appSession!!.urls!!.docTypeChat!![i].content!!)) {
                check = true
                break
            } else if (uri.endsWith("pdf"))
                check = true
            else if (uri.endsWith("zip"))
                check = true
        }

        return check
    }

    /**
     * Looks the message up by the position's text used as an id, marks it DOWNLOAD_FAILED in
     * memory and in the DB, and emits the rows updated. An unknown id gives index -1, and the
     * exception that follows goes to onError.
     */
    inner class CancelDownloadSubscribe(val viewHolder: ViewHolder, val position: Int) : ObservableOnSubscribe<Int> {
        override fun subscribe(it: ObservableEmitter<Int>) {
            this@ChatMessageAdapter.mMessages[this@ChatMessageAdapter.containsRowPosition((position).toString())].status = Constants.STATUS_DOWNLOAD_FAILED
            it.onNext(this@ChatMessageAdapter.dbHelper!!.messageDAO().updateStatus((this@ChatMessageAdapter.mMessages[this@ChatMessageAdapter.containsRowPosition((position).toString())].id).toString(), Constants.STATUS_DOWNLOAD_FAILED))
        }
    }

    /**
     * Shows the failed state on the holder if it is still bound, whatever row count was emitted.
     */
    inner class CancelDownloadNext(val viewHolder: ViewHolder, val position: Int) : Function1<Int, Unit> {
        override fun invoke(p1: Int) {
            if (viewHolder.adapterPosition != -1) {
                viewHolder.setStatus(Constants.STATUS_DOWNLOAD_FAILED)
            }
        }
    }

    /**
     * Only logs the error; no status is changed.
     */
    private val CancelDownloadError = lambda@{ it: Throwable ->
        it.printStackTrace()
        return@lambda
    }

}
