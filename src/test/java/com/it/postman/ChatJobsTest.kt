package com.it.postman

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.it.postman.chat.ChatList
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.SingleChat
import com.it.postman.chat.utils.ChatService
import com.it.postman.chat.utils.Constants
import com.it.postman.ui.LogIn
import com.it.postman.ui.Welcome
import com.it.postman.util.AppController
import com.it.postman.util.AppSession
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {

    /** The other user: a plain socket.io client logged in with its own token. */
    class Peer(email: String) {
        val id: String
        val token: String
        val got = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        val socket: Socket

        init {
            val user = JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret1"))).getJSONObject("result")
            id = user.getString("id"); token = user.getString("token")
            socket = IO.socket(AppDriver.server.chatUrl)
            for (ev in listOf(Constants.CHAT_PRIVATE_MESSAGE, Constants.CHAT_PRIVATE_TYPING, Constants.CHAT_STOP_PRIVATE_TYPING,
                    Constants.CHAT_CHANGE_USER_ONLINE_STATUS)) socket.on(ev) { a -> got += ev to JSONObject(a[0].toString()) }
            val logged = java.util.concurrent.CountDownLatch(1)
            socket.on(Socket.EVENT_CONNECT) {
                socket.emit(Constants.CHAT_LOGIN, JSONObject(mapOf("token" to token, "user_id" to id)).toString(), Ack { logged.countDown() })
            }
            socket.connect()
            assertTrue("peer login", logged.await(10, java.util.concurrent.TimeUnit.SECONDS))
        }

        private fun payload(toId: String, text: String) = JSONObject(mapOf("to_id" to toId, "from_id" to id, "message" to text,
                "msg_type" to "text", "uuid" to UUID.randomUUID().toString())).toString()

        fun emit(event: String, toId: String) = socket.emit(event, payload(toId, ""))

        /** Sends a text message and waits until the server has stored it. */
        fun send(toId: String, text: String) {
            val acked = java.util.concurrent.CountDownLatch(1)
            socket.emit(Constants.CHAT_PRIVATE_MESSAGE, payload(toId, text), Ack { acked.countDown() })
            assertTrue("stored", acked.await(10, java.util.concurrent.TimeUnit.SECONDS))
        }

        fun received(event: String, text: String? = null) =
                got.any { it.first == event && (text == null || it.second.optString("message") == text) }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val peers = ArrayList<Peer>()

    @Before
    fun reset() {
        ChatService.isLogin = false
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun close() {
        peers.forEach { it.socket.disconnect() }
        if (AppSession.getInstance(app).urls != null) closeAppSocket()
    }

    /** Disconnects the app's chat socket and waits until it is closed: the client closes on its own thread, and its
     *  disconnect clears ChatService.isLogin, which must not happen later (in the next test, say). */
    private fun closeAppSocket() {
        val socket = AppController.getInstance().getSocket(AppSession.getInstance(app).urls!!.chatUrl) ?: return
        socket.disconnect()
        AppDriver.waitUntil("socket closed") { !socket.connected() && !ChatService.isLogin }
    }

    private lateinit var bob: Peer
    private lateinit var myId: String

    /** Bob (a socket client) writes [first] to Ada (after Ada, on another device, wrote [mine]); Ada then starts the app as a returning user. */
    private fun adaAfterBobWrote(vararg first: String, mine: String? = null): MainActivity {
        val me = Accounts.register("Ada", "Okafor")
        bob = Peer(Accounts.register("Bob", "Eze")).also { peers += it }
        myId = JSONObject(Accounts.post("login", mapOf("email" to me, "password" to "secret1"))).getJSONObject("result").getString("id")
        mine?.let { Peer(me).apply { send(bob.id, it); socket.disconnect() } }
        first.forEach { bob.send(myId, it) }
        return Accounts.startLoggedIn(me)
    }

    /** Fires the ChatService alarm that AppController.getSocket armed, as AlarmManager would. */
    private fun fireChatAlarm() {
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
                ?: throw AssertionError("no chat alarm armed")
        val intent = shadowOf(alarm.operation).savedIntent
        Robolectric.buildService(ChatService::class.java, intent).create().startCommand(0, 1)
        // The socket connects in real time: idle without moving the clock, as the alarm fires at once on a device.
        val deadline = System.currentTimeMillis() + 10_000
        while (!ChatService.isLogin && System.currentTimeMillis() < deadline) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("chat login", ChatService.isLogin)
    }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun clickRow(rv: RecyclerView, text: String) {
        AppDriver.waitUntil("row $text") { rows(rv).any { AppDriver.texts(it).any { t -> t.contains(text) } } }
        rows(rv).first { AppDriver.texts(it).any { t -> t.contains(text) } }.performClick()
    }

    private fun openChatList(main: MainActivity): ChatList {
        clickRow(main.findViewById(R.id.rvList), "Chat")
        return AppDriver.waitFor(main, ChatList::class.java)
    }

    /** Opens the chat with the user named [name] from the chat list, and waits for its socket to be logged in. */
    private fun openChat(main: MainActivity, name: String): SingleChat {
        clickRow(openChatList(main).requireView().findViewById(R.id.rvChatList), name)
        val chat = AppDriver.waitFor(main, SingleChat::class.java)
        fireChatAlarm()
        AppDriver.waitUntil("chat header") { texts(chat).any { it.equals("online", true) } }
        return chat
    }

    private fun waitRow(rv: RecyclerView, vararg want: String) {
        try {
            AppDriver.waitUntil(want.joinToString()) { rows(rv).any { AppDriver.texts(it).containsAll(want.toList()) } }
        } catch (e: AssertionError) { throw AssertionError("rows: " + rows(rv).map { AppDriver.texts(it) }) }
    }

    /** Taps the item of the chat menu dialog that shows [item]. */
    private fun pick(item: String) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        clickRow(dialog.findViewById(R.id.rvListContent), item)
        AppDriver.waitUntil { true }
    }

    private fun texts(f: androidx.fragment.app.Fragment) = AppDriver.texts(f.requireView())

    /**
     * History loaded after log-in fills Room and the chat list shows the last message; a message that arrives while
     * the chat is closed is stored unread, shown as a notice, and is the list's last message, counted unread, next time.
     * Logged out and in again on the Log in screen, the user has each message once, and the one sent in between.
     */
    @Test
    fun chatListShowsHistoryAndNewMessageAsNotice() {
        val main = adaAfterBobWrote("Parcel is ready", "Call me", mine = "Is it ready?")
        waitRow(openChatList(main).requireView().findViewById(R.id.rvChatList), "Bob Eze", "Call me")

        val chat = openChat(main, "Bob Eze")
        val history = listOf("Is it ready?", "Parcel is ready", "Call me")   // Ada's own message included, oldest first
        AppDriver.waitUntil("history in chat") { texts(chat).containsAll(history) }
        assertEquals(history, texts(chat).filter { it in history })
        assertTrue(texts(chat).contains("TODAY"))   // the day header over today's messages
        main.onBackPressed()
        AppDriver.waitUntil("chat closed") { SingleChat.chatUserId.isEmpty() }
        bob.send(myId, "Are you home?")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        AppDriver.waitUntil("notice") { nm.allNotifications.any { shadowOf(it).contentText == "Bob Eze: Are you home?" } }
        val last = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit<MessageDB?> { BaseDB.getInstance(app)!!.messageDAO().getLastMessage(bob.id).blockingGet() }.get()!!
        assertEquals("Are you home?" to Constants.STATUS_UNREAD, last.message to last.status)
        waitRow(openChatList(main).requireView().findViewById(R.id.rvChatList), "Bob Eze", "Are you home?", "1")

        // Logout, Bob writes meanwhile, log in again on the Log in screen: each message shows once, Bob's new one too.
        val email = AppSession.getInstance(main).loginId
        clickRow(main.findViewById(R.id.rvList), "Logout")
        AppController.getInstance().getSocket(AppSession.getInstance(app).urls!!.chatUrl)?.disconnect()   // the app is closed:
        ChatService.isLogin = false                                                                       // Bob's next message comes with the history
        bob.send(myId, "I'm outside")
        // The Log in screen reads the push token and the device, as on a phone.
        Robolectric.buildService(com.it.postman.fcm.MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        AppDriver.realDevice()
        val start = Robolectric.buildActivity(StartActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val tvLogin = AppDriver.waitFor(start, Welcome::class.java).requireView().findViewById<View>(R.id.tvLogin)
        AppDriver.waitUntil("welcome buttons") { tvLogin.hasOnClickListeners() }
        tvLogin.performClick()
        val login = AppDriver.waitFor(start, LogIn::class.java).requireView()
        login.findViewById<EditText>(R.id.retEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText("secret1")
        login.findViewById<View>(R.id.cvButton).performClick()
        AppDriver.waitUntil("MainActivity started") { shadowOf(start).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        val again = openChat(Robolectric.buildActivity(MainActivity::class.java, shadowOf(start).nextStartedActivity).setup().get(), "Bob Eze")
        val all = history + "Are you home?" + "I'm outside"
        AppDriver.waitUntil("Bob's new message after log-in again") { texts(again).contains("I'm outside") }
        val stored = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit<List<String>> { BaseDB.getInstance(app)!!.messageDAO().getChatByTime(bob.id, 50, 0).blockingFirst().map { it.message } }.get()
        assertEquals(all.reversed(), stored)   // newest first
    }

    /** Both ways through the shared socket: typing and the message reach the peer, its reply shows in the open chat. */
    @Test
    fun messagesAndTypingTravelBetweenUsers() {
        val main = adaAfterBobWrote("Hi Ada")
        val chat = openChat(main, "Bob Eze")

        chat.requireView().findViewById<EditText>(R.id.etMessage).setText("See you at 5")
        AppDriver.waitUntil("typing reaches peer") { bob.received(Constants.CHAT_PRIVATE_TYPING) }
        chat.requireView().findViewById<View>(R.id.tvButton).performClick()
        AppDriver.waitUntil("message reaches peer") { bob.received(Constants.CHAT_PRIVATE_MESSAGE, "See you at 5") }
        AppDriver.waitUntil("shown as sent") { texts(chat).contains("See you at 5") }

        bob.emit(Constants.CHAT_PRIVATE_TYPING, myId)
        AppDriver.waitUntil("typing shown") { texts(chat).any { it.equals("typing", true) } }
        bob.emit(Constants.CHAT_STOP_PRIVATE_TYPING, myId)
        AppDriver.waitUntil("typing gone") { texts(chat).any { it.equals("online", true) } }
        bob.send(myId, "On my way")
        AppDriver.waitUntil("reply shown") { texts(chat).contains("On my way") }

        bob.socket.disconnect()
        AppDriver.waitUntil("offline header") { texts(chat).any { it.startsWith("last seen") } }
    }

    /** Long-press selects a message, the delete icon removes it from the screen and from Room. */
    @Test
    fun deleteSelectedMessage() {
        val main = adaAfterBobWrote("Old note")
        val chat = openChat(main, "Bob Eze")
        val rv = chat.requireView().findViewById<RecyclerView>(R.id.messages)
        AppDriver.waitUntil("message shown") { texts(chat).contains("Old note") }
        val msg = rows(rv).flatMap { all(it) }.first { it is TextView && it.text.toString() == "Old note" }
        msg.performLongClick()
        AppDriver.waitUntil("selection header") { chat.requireView().findViewById<View>(R.id.llHeader2).visibility == View.VISIBLE }
        chat.requireView().findViewById<View>(R.id.ivDelete).performClick()
        AppDriver.waitUntil("message gone") { !texts(chat).contains("Old note") }
        val dao = BaseDB.getInstance(app)!!.messageDAO()
        val left = java.util.concurrent.Executors.newSingleThreadExecutor().submit<MessageDB?> { dao.getLastMessage(bob.id).blockingGet() }
        assertEquals(null, left.get())
        val token = AppSession.getInstance(main).user!!.token
        AppDriver.waitUntil("deleted on the server") { !Accounts.post("chat-history", mapOf("uuid" to ""), token).contains("Old note") }
    }

    /** Report (with a reason) blocks the user and leaves the chat; the blocked list unblocks on a tap. */
    @Test
    fun reportBlocksUserAndBlockedListUnblocks() {
        val main = adaAfterBobWrote("Buy now!!!")
        val chat = openChat(main, "Bob Eze")
        chat.requireView().findViewById<View>(R.id.ivOptionMore).performClick()
        pick(main.getString(R.string.view_profile))
        val profile = AppDriver.waitFor(main, com.it.postman.ui.PostmanDetail::class.java)
        AppDriver.waitUntil("partner's profile") { "Bob" in texts(profile) }
        profile.requireView().findViewById<View>(R.id.ivBack).performClick()
        AppDriver.waitFor(main, SingleChat::class.java)
        chat.requireView().findViewById<View>(R.id.ivOptionMore).performClick()
        pick(main.getString(R.string.report))
        pick(main.getString(R.string.i_got_spammed))
        AppDriver.waitUntil("chat left") { AppDriver.fragment(main) is ChatList }

        val list = openChatList(main)
        list.requireView().findViewById<View>(R.id.ivBlockUser).performClick()
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rvChatList)
        waitRow(rv, "Bob Eze", main.getString(R.string.blocked_user_tap_to_unblock))
        clickRow(rv, "Bob Eze")
        AppDriver.waitUntil("unblocked") { "You don't block any user" in texts(list) }
        list.requireView().findViewById<View>(R.id.ivBlockUser).performClick()
        waitRow(rv, "Bob Eze", "Buy now!!!")
    }

    /** Blank text is not sent; without a connection the chat asks to wait instead of sending. */
    @Test
    fun blankOrOfflineMessageIsNotSent() {
        val main = adaAfterBobWrote("Hello")
        val chat = openChat(main, "Bob Eze")
        val field = chat.requireView().findViewById<EditText>(R.id.etMessage)
        field.setText("   ")
        chat.requireView().findViewById<View>(R.id.tvButton).performClick()
        AppDriver.waitUntil { true }
        closeAppSocket()
        field.setText("Anyone?")
        chat.requireView().findViewById<View>(R.id.tvButton).performClick()
        AppDriver.waitUntil("toast") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == main.getString(R.string.wait_connection_to_server) }
        Thread.sleep(300)
        assertTrue(bob.got.none { it.first == Constants.CHAT_PRIVATE_MESSAGE })
        val shown = texts(chat)
        assertTrue(shown.toString(), "Hello" in shown && shown.count { it == "Anyone?" } == 1) // only in the field
    }

    /**
     * A camera photo is uploaded and reaches the peer as an image message; an image the peer uploads shows in the
     * open chat, is downloaded, and a tap opens it full screen.
     */
    @Test
    fun sendAndReceiveImage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        val main = adaAfterBobWrote("Send a photo")
        val chat = openChat(main, "Bob Eze")
        chat.requireView().findViewById<View>(R.id.ivAttachment).performClick()
        pick(main.getString(R.string.image))
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCamera).performClick()
        val jpeg = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        java.io.File(AppSession.getInstance(app).filePath).apply { parentFile!!.mkdirs() }.writeBytes(jpeg)
        val screen = shadowOf(main)
        screen.receiveResult(screen.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent())
        screen.receiveResult(screen.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent())
        AppDriver.waitUntil("image reaches peer") { bob.got.any { it.first == Constants.CHAT_PRIVATE_MESSAGE && it.second.optString("msg_type") == "image" } }
        val sent = bob.got.last { it.first == Constants.CHAT_PRIVATE_MESSAGE }.second.getString("file_name")
        assertTrue(AppDriver.server.files.containsKey("chat/$sent"))

        val json = org.json.JSONArray().put(JSONObject(mapOf("from_id" to bob.id, "to_id" to myId, "msg_type" to "image",
                "uuid" to UUID.randomUUID().toString(), "file_name" to "parcel.jpg")))
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(AppDriver.server.baseUrl + Constants.CHAT_METHOD_UPLOAD)
                .post(okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("json", json.toString())
                        .addFormDataPart("file", "parcel.jpg", okhttp3.RequestBody.create(okhttp3.MediaType.get("image/jpeg"), jpeg)).build())
                .build()).execute().close()
        val received = java.io.File(android.os.Environment.getExternalStorageDirectory(), "Postman/Receive")
        AppDriver.waitUntil("image downloaded") { received.listFiles()?.any { it.name.endsWith("parcel.jpg") && it.length() == jpeg.size.toLong() } == true }
        val rv = chat.requireView().findViewById<RecyclerView>(R.id.messages)
        val images = rows(rv).flatMap { all(it) }.filter { it.id == R.id.msg_img }
        images.last().performClick()
        AppDriver.waitUntil("full screen") { org.robolectric.shadows.ShadowDialog.getLatestDialog() is com.it.postman.view.ImageFullViewPagerDialog }
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
