/*
 * A background Android service that holds one socket.io connection to the chat server for the
 * signed-in user, logs in over it, and turns incoming chat events into stored messages,
 * chat-screen updates, broadcasts and notifications. onStartCommand loads the session, database
 * and socket, and registers the listeners through connectSocket. It then sends the login. Connect
 * and reconnect events send the login again, while error, timeout and disconnect events clear the
 * shared isLogin flag that login() checks before emitting. Socket listeners post their work to a
 * main-looper Handler, and each message save runs on an IO scheduler with its result delivered
 * back on the main thread. The service stops itself when the session has no token, or when
 * lastActiveTime is past its limit while the app is not in the foreground.
 */
package com.it.postman.chat.utils

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.gson.Gson
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.SingleChat
import com.it.postman.dto.UserDTO
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.Utilities

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.HashMap

import org.json.JSONObject

/**
 * A started-only service that also implements BaseInterface; all chat state it touches lives in
 * its fields, the companion flag and the static members of SingleChat.
 */
class ChatService : Service(), BaseInterface {

    /**
     * socket.io calls listeners on its own threads, so they post here to update SingleChat, play
     * sounds and send broadcasts from the main thread.
     */
    internal var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Returning null means clients can start this service but never bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        /**
         * Shared by every instance in the process; set true only by a login ack with statusCode 1,
         * and cleared on connect error, timeout, disconnect, the DISCONNECT ack, and whenever the
         * service drops its socket.
         */
        var isLogin = false
        /**
         * Must match between createNotificationChannel and the NotificationCompat.Builder, or
         * notifications on API 26+ have no channel to post to.
         */
        private var CHANNEL_ID = "NewPostman"
    }

    /**
     * Set to null after each disconnect, so login(), disconnect() and the start logic treat a null
     * socket as "no connection" and return early.
     */
    private var mSocket: Socket? = null

    internal var app: AppController? = null
    internal var appSession: AppSession? = null
    internal var dbHelper: BaseDB? = null
    private var utilities: Utilities? = null

    /**
     * A single fixed id, so each new chat notification replaces the previous one instead of
     * stacking.
     */
    private val notificationId = 99

    /**
     * Runs on every startService call; any exception is printed and swallowed, and
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            log(javaClass.name, "onStartCommand............................................")
            appSession = AppSession.getInstance(applicationContext)
            utilities = Utilities.getInstance(applicationContext)
            dbHelper = BaseDB.getInstance(baseContext)
            app = application as AppController
            // If appSession or its urls is null, this !! throws and the catch below ends the call,
            // before the user and token check runs.
            mSocket = app!!.getSocket(appSession!!.urls!!.chatUrl)

            if (appSession != null && appSession!!.user != null && !TextUtils.isEmpty(appSession!!.user!!.token)) {
                if (mSocket != null) {
                    log(javaClass.name, "mSocket.connected() : " + mSocket!!.connected())
                    // When already connected, connectSocket only adds missing listeners, and
                    // login() still returns at once if isLogin is already true.
                    if (mSocket!!.connected()) {
                        log(javaClass.name, "onStartCommand connectSocket...................")
                        connectSocket()
                        login()
                    } else if (!isLogin) {
                        connectSocket()

                        log(javaClass.name, "isLogin : $isLogin")
                        login()
                    }

                }
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    utilities!!.startChatService(false)

                // Before stopping, the socket is disconnected and nulled and isLogin is cleared,
                // so the next start builds a fresh connection and logs in again.
                if (appSession!!.lastActiveTime > 10 && !AppController.isApplicationInForeground()) {
                    log(javaClass.name, "LAST ACTIVE TIME TO MORE SO STOP SERVICE.........")
                    if (mSocket != null) {
                        mSocket!!.disconnect()
                        mSocket = null
                        isLogin = false
                    }

                    utilities!!.stopChatService()
                }
            } else {
                // No user or empty token: stop the service and drop any socket.
                utilities!!.stopChatService()
                if (mSocket != null) {
                    mSocket!!.disconnect()
                    mSocket = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Clearing isLogin here lets the next instance's login() emit instead of returning early.
     */
    override fun onDestroy() {
        if (mSocket != null) {
            mSocket!!.disconnect()
            mSocket = null
            isLogin = false
        }
        log(javaClass.name, "On service destroy socket disconnected ............................................")
        super.onDestroy()
    }

    /**
     * Needs a non-null mSocket. Each handler is added only when its event has none, so repeated
     * onStartCommand calls never stack duplicates, which would, for example, save every incoming
     * message twice. connect() runs last so the handlers are in place before the first event
     * arrives.
     */
    private fun connectSocket() {
        if (!mSocket!!.hasListeners(Socket.EVENT_CONNECT_ERROR)) mSocket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
        if (!mSocket!!.hasListeners(Socket.EVENT_CONNECT_TIMEOUT)) mSocket!!.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeout)
        if (!mSocket!!.hasListeners(Socket.EVENT_CONNECT)) mSocket!!.on(Socket.EVENT_CONNECT, onConnect)
        if (!mSocket!!.hasListeners(Socket.EVENT_RECONNECT)) mSocket!!.on(Socket.EVENT_RECONNECT, onReconnect)
        if (!mSocket!!.hasListeners(Socket.EVENT_DISCONNECT)) mSocket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)

        if (!mSocket!!.hasListeners(Constants.CHAT_PRIVATE_MESSAGE)) mSocket!!.on(Constants.CHAT_PRIVATE_MESSAGE, onPrivateMessage)
        if (!mSocket!!.hasListeners(Constants.CHAT_PRIVATE_TYPING)) mSocket!!.on(Constants.CHAT_PRIVATE_TYPING, onPrivateTyping)
        if (!mSocket!!.hasListeners(Constants.CHAT_STOP_PRIVATE_TYPING))
            mSocket!!.on(Constants.CHAT_STOP_PRIVATE_TYPING, onStopPrivateTyping)
        if (!mSocket!!.hasListeners(Constants.CHAT_CHANGE_USER_ONLINE_STATUS))
            mSocket!!.on(Constants.CHAT_CHANGE_USER_ONLINE_STATUS, onChangeUserOnlineStatus)

        mSocket!!.connect()
    }

    /**
     * The flag is cleared on the socket thread, so the login() that follows the next connect or
     * reconnect emits again.
     */
    private val onConnectError = Emitter.Listener {
        isLogin = false
        mHandler.post {}
    }

    private val onConnectTimeout = Emitter.Listener {
        isLogin = false
        mHandler.post {}
    }

    /**
     * Login is posted to the main thread; login() itself decides whether to emit, based on
     * isLogin.
     */
    private val onConnect = Emitter.Listener {
        mHandler.post { this@ChatService.login() }
    }

    /**
     * A drop has already cleared isLogin in onDisconnect, so this login emits and restores the
     * session after reconnecting.
     */
    private val onReconnect = Emitter.Listener { mHandler.post { this@ChatService.login() } }

    private val onDisconnect = Emitter.Listener {
        isLogin = false
        mHandler.post {}
    }

    /**
     * Sends the login event with token, user id, the fixed user type "customer", name and
     * notification key. It returns early if there is no session, no user, no user id, no socket,
     * or an existing login. Only an ack with statusCode 1 sets isLogin; any other reply leaves it
     * false, so the next connect or reconnect tries again.
     */
    fun login() {
        if (appSession == null) return

        if (appSession!!.user == null) return

        if (TextUtils.isEmpty(appSession!!.user!!.id)) return

        val jobj = JSONObject()

        try {
            jobj.put(Constants.PN_TOKEN, appSession!!.user!!.token)
            jobj.put(Constants.PN_USER_ID, appSession!!.user!!.id)
            jobj.put(Constants.PN_USER_TYPE, "customer")
            jobj.put(Constants.PN_USER_NAME, appSession!!.user!!.name)
            jobj.put(Constants.PN_NOTIFICATION_ID, appSession!!.user!!.notificationKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The JSON is built before these checks, so these checks only decide whether it is sent.
        if (mSocket == null) return

        if (isLogin) return

        // the token is left out of the logged request
        val logObj = JSONObject(jobj.toString())
        logObj.remove(Constants.PN_TOKEN)
        log(this.javaClass.name, Constants.CHAT_LOGIN + " REQUEST : $logObj")
        // The ack runs on a socket thread; args[0] holds the server reply, which NodeJSDAO parses.
        mSocket!!.emit(Constants.CHAT_LOGIN, jobj.toString(), Ack { args ->
            try {
                log(javaClass.name, Constants.CHAT_LOGIN + " RESPONSE : " + args[0].toString())
                val response = NodeJSDAO().parseLoginResponse(args[0].toString())

                if (response != null && response.statusCode == 1) {
                    isLogin = true
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_LOGIN + "EXCEPTION")
                e.printStackTrace()
            }
        })
    }

    /**
     * Emits the DISCONNECT event with id, name and notification key (no token), and clears isLogin
     * when the ack reports statusCode 1; the socket itself is not closed here. The ack is parsed
     * with the same login-response parser.
     */
    fun disconnect() {
        if (appSession == null) return

        if (TextUtils.isEmpty(appSession!!.user!!.id)) return

        val jobj = JSONObject()

        try {
            jobj.put(Constants.PN_USER_ID, appSession!!.user!!.id)
            jobj.put(Constants.PN_USER_NAME, appSession!!.user!!.name)
            jobj.put(Constants.PN_NOTIFICATION_ID, appSession!!.user!!.notificationKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (mSocket == null) return

        log(this.javaClass.name, Constants.DISCONNECT + " REQUEST : $jobj")
        mSocket!!.emit(Constants.DISCONNECT, jobj.toString(), Ack { args ->
            try {
                log(javaClass.name, Constants.DISCONNECT + " RESPONSE : " + args[0].toString())
                val response = NodeJSDAO().parseLoginResponse(args[0].toString())

                if (response != null && response.statusCode == 1)
                    isLogin = false
            } catch (e: Exception) {
                log(javaClass.name, Constants.DISCONNECT + "EXCEPTION")
                e.printStackTrace()
            }
        })
    }

    /**
     * A null message throws on the next line and an empty fromId returns, so no notification
     * appears in those cases. Tapping the notification opens MainActivity with type "chat", the
     * sender packed as a UserDTO JSON under "json_data", and the data map under
     * "notification_data".
     */
    fun showNotification(context: Context, title: String, desc: String, message: MessageDB?, data: HashMap<String, String>) {
        try {
            val friendId = message!!.fromId
            val image = message.fromImage
            val name = message.fromName

            if (friendId == null || friendId == "") return


            // Creating a channel with an id that already exists does not create a duplicate, so
            // calling this before every notification is allowed.
            createNotificationChannel()
            // For a sender named Sam and desc "hi", the text shown is "Sam: hi".
            val description = "$name: $desc"
            val notificationManager = NotificationManagerCompat.from(this)
            /* CHANNEL* */
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            /* SMALL ICON* */
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_menu_notification)
                    .setTicker(title)
                    /* TITLE ON EXPAND */
                    .setContentTitle(title)
                    /* DESCRIPTION ON EXPAND */
                    .setContentText(description)

            /* PRIORITY* */
            builder.priority = Notification.PRIORITY_HIGH

            val bundle = Bundle()
            bundle.putString("type", "chat")
            val partner = UserDTO()
            partner.id = friendId
            partner.image = image
            partner.name = name
            bundle.putString("json_data", Gson().toJson(partner))
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP sends the
            // intent to a MainActivity already on top instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("notification_data", data)
            intent.putExtras(bundle)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every chat notification share one
            // PendingIntent whose extras are replaced by the newest sender's data.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pendingIntent)
            val notification = builder.build()
            // Auto-cancel removes the notification when tapped; lights and sound are added to the
            // defaults after the build.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
            // Android reads this as alternating wait and vibrate durations in milliseconds,
            // starting with a wait.
            notification.vibrate = longArrayOf(300, 300, 600, 800)

            notificationManager.notify(notificationId, notification)

            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Released right after acquiring. The flags turn the screen on for the incoming message.
            val wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, ":NEWPOSTMAN:")
            wakeLock.acquire()
            wakeLock.release()
            if (appSession == null)
                appSession = AppSession()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Every log line in the service goes through here at info level.
     */
    fun log(tag: String, str: String) {
        Log.i(tag, str)
    }

    /**
     * May return null after a disconnect or before the first onStartCommand.
     */
    fun getmSocket(): Socket? {
        return mSocket
    }

    /**
     * Handles one incoming private message on the main thread. A null parse throws and is caught,
     * so nothing is stored, shown or broadcast. The parsed message is marked as coming from the
     * other user before it is routed.
     */
    private val onPrivateMessage = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(this.javaClass.name, Constants.CHAT_PRIVATE_MESSAGE + " RESPONSE : " + args[0].toString())
                val message = NodeJSDAO().parsePrivateMessages(args[0].toString()) ?: throw NullPointerException()
                message.userType = Constants.USER_TYPE_OTHER

                Log.i(javaClass.name, "message : " + message!!.message
                        + " with chatUserId : " + SingleChat.chatUserId + " friendId : " + message.fromId + " and message type : " + message.messageType)

                // The sender's chat is the open one, so text is stored as read because it is shown
                // at once; other types wait for download. After the insert, the message is added
                // to the chat screen.
                if (message.fromId == SingleChat.chatUserId) {
                    if (message.messageType == Constants.MESSAGE_TYPE_TEXT)
                        message.status = Constants.STATUS_READ
                    else
                        message.status = Constants.STATUS_WAIT_FOR_DOWNLOAD
                    // The insert runs on an IO thread and its row id comes back on the main
                    // thread, where SingleChat can be updated; dbHelper is fetched again if it was
                    // never set.
                    val observable = Observable.create(ObservableOnSubscribe<Long> {
                        log(javaClass.name, "on add message with same user =-=-=-")
                        if (dbHelper == null)
                            dbHelper = BaseDB.getInstance(baseContext)
                        it.onNext(dbHelper!!.messageDAO().addEntrySingle(message))
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    observable.subscribeBy(
                            onError = {},
                            onNext = { res ->
                                log(javaClass.name, "add message with id $res =-=-=-")
                                if (res != 0L) {
                                    log(javaClass.name, "add message with id $res from service on if")
                                    message!!.id = res
                                    message!!.dateTime = DateUtilsApp.getCurrentDateTimeMS().toString()
                                    if (message!!.messageType == Constants.MESSAGE_TYPE_TEXT)
                                        SingleChat.addMessageLeft(message)
                                    else if (Constants.MESSAGE_TYPE_IMAGE_TYPES.contains(message!!.messageType))
                                        SingleChat.addImageLeft(message)
                                    else if (checkDocFormat(message!!.messageType, applicationContext))
                                        SingleChat.addDOCLeft(message)
                                    if (!isAppIsInBackground(applicationContext))
                                        playSound()
                                }
                            })
                } else {
                    // Message for a chat that is not open: text is stored unread and other types
                    // wait for download. Nothing is added to SingleChat; screens learn of it
                    // through the broadcasts below.
                    if (message.messageType == Constants.MESSAGE_TYPE_TEXT)
                        message.status = Constants.STATUS_UNREAD
                    else
                        message.status = Constants.STATUS_WAIT_FOR_DOWNLOAD
                    val observable = Observable.create(ObservableOnSubscribe<Long> {
                        log(javaClass.name, "on add message without same user =-=-=-")
                        if (dbHelper == null)
                            dbHelper = BaseDB.getInstance(baseContext)
                        it.onNext(dbHelper!!.messageDAO().addEntrySingle(message))
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    observable.subscribeBy(
                            onError = {},
                            onNext = { res ->
                                log(javaClass.name, "add message with id $res =-=-=-")
                                if (res != 0L) {
                                    log(javaClass.name, "add message with id $res from service on else")
                                }
                            })
                }

                // notify unless the open, visible chat is with the sender; never for own messages
                if (SingleChat.isChatMessageMinimise || message.fromId != SingleChat.chatUserId) {
                    // The user's own messages never raise a notification; if the session has no
                    // user, this throws and the catch ends handling before the broadcasts.
                    if (message.fromId != appSession!!.user!!.id) {
                        val data = HashMap<String, String>()
                        data["type"] = "chat"
                        data["name"] = message.fromName
                        data["title"] = message.fromName
                        data["profile_image"] = message.fromImage
                        data["message"] = message.message
                        data["status"] = "back"
                        showNotification(baseContext, baseContext.resources.getString(R.string.app_name), message.message, message, data)
                    }
                }

                // Both broadcasts go out for every parsed message, right after the insert is
                // scheduled rather than after it finishes: one keyed by sender "id" for the chat
                // screen, and one marked "new_message" for the list.
                sendBroadcast(Intent(Constants.CHAT_MESSAGE_RECEIVER).putExtra("id", message.fromId))
                this@ChatService.sendBroadcast(Intent(Constants.CHAT_MESSAGE_RECEIVER_LIST).putExtra("from_id", message.fromId).putExtra("message_type", "new_message"))

            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_PRIVATE_MESSAGE + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the typing string only when the typing user is the one whose chat is open; a null
     * parse is logged and ignored.
     */
    private val onPrivateTyping = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_PRIVATE_TYPING + " RESPONSE : " + args[0].toString())
                val message = NodeJSDAO().parsePrivateMessages(args[0].toString())

                if (message == null) {
                    Log.i(javaClass.name, "message : $message")
                    return@post
                }

                if (message.fromId == SingleChat.chatUserId) {
                    SingleChat.addTypingStatus(resources.getString(R.string.typing))
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_PRIVATE_TYPING + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes the typing indicator only for the open chat's user; a null parse throws and is
     * caught.
     */
    private val onStopPrivateTyping = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_STOP_PRIVATE_TYPING + " RESPONSE : " + args[0].toString())
                val message = NodeJSDAO().parsePrivateMessages(args[0].toString()) ?: throw NullPointerException()

                if (message.fromId == SingleChat.chatUserId) {
                    SingleChat.removeTypingStatus()
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_STOP_PRIVATE_TYPING + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * The raw status JSON is forwarded under "json_data" only when it concerns the open chat's
     * user; other users' status changes are ignored.
     */
    private val onChangeUserOnlineStatus = Emitter.Listener { args ->
        mHandler.post {
            try {
                log(javaClass.name, Constants.CHAT_CHANGE_USER_ONLINE_STATUS + " RESPONSE : " + args[0].toString())
                val message = NodeJSDAO().parseOnlineStatus(args[0].toString()) ?: throw NullPointerException()

                if (message.fromId == SingleChat.chatUserId) {
                    sendBroadcast(Intent(Constants.CHAT_MESSAGE_RECEIVER).putExtra("json_data", args[0].toString()))
                }
            } catch (e: Exception) {
                log(javaClass.name, Constants.CHAT_CHANGE_USER_ONLINE_STATUS + "EXCEPTION")
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts by assuming the app is in the background. Above API 20, it reports foreground when
     * any process with foreground importance lists this package; on older releases, it checks the
     * package of the most recent task's top activity.
     */
    internal fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }

    /**
     * The flags are reset to 0, so only NEW_TASK is set; the data map travels under
     * "notification_data".
     */
    fun getPopupIntent(context: Context, data: HashMap<String, String>): Intent {
        val popupIntent = Intent(context, MainActivity::class.java)
        try {
            log(this.javaClass.name, "App in popupIntent service")
            popupIntent.flags = 0
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            popupIntent.putExtra("notification_data", data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return popupIntent
    }

    /**
     * Runs only on API 26+, where the channel's IMPORTANCE_DEFAULT governs alerting; the builder's
     * PRIORITY_HIGH takes effect only on older releases.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = "description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = descriptionText
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Plays the device's default notification sound once; any failure, including a missing
     * ringtone, is printed and ignored.
     */
    internal fun playSound() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(applicationContext, notification)
            r.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns true when the type string contains any configured docTypeChat content, or ends with
     * "pdf" or "zip". Because the suffix checks sit inside the loop, an empty docTypeChat list
     * gives false for any input.
     */
    fun checkDocFormat(uri: String, context: Context): Boolean {
        var isValid = false
        if (appSession == null) {
            appSession = AppSession.getInstance(context)
        }
        for (i in 0 until appSession!!.urls!!.docTypeChat!!.size) {
            if (uri.contains(appSession!!.urls!!.docTypeChat!![i].content!!)) {
                isValid = true
                break
            } else if (uri.endsWith("pdf")) {
                isValid = true
            } else if (uri.endsWith("zip")) {
                isValid = true
            }
        }
        return isValid
    }
}
