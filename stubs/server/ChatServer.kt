// Stand-in for the app's socket.io chat server: login, private messages,
// typing relay, user details, online status and user_notify_<id> pushes. Event names and keys
// come from the app's own chat Constants.
package com.it.postman.stubserver

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.it.postman.chat.utils.Constants
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ChatServer(private val srv: StubServer) {
    var port = 0
        private set
    private var server: SocketIOServer? = null
    /** socket session -> logged-in user id */
    private val sessions = ConcurrentHashMap<UUID, String>()
    private val lastSeen = ConcurrentHashMap<String, String>()

    fun isOnline(userId: String) = sessions.containsValue(userId)
    fun lastSeenOf(userId: String) = lastSeen[userId] ?: Api.now()

    @Suppress("UNCHECKED_CAST")
    private fun parse(text: String?): Map<String, Any?> = try {
        (srv.gson.fromJson(text ?: "{}", Map::class.java) as Map<String, Any?>?) ?: emptyMap()
    } catch (e: Exception) { emptyMap() }

    private fun Map<String, Any?>.s(k: String) = this[k]?.toString()?.removeSuffix(".0") ?: ""

    fun start() {
        port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val cfg = Configuration().apply { hostname = "127.0.0.1"; port = this@ChatServer.port }
        cfg.socketConfig.isReuseAddress = true
        val s = SocketIOServer(cfg)

        s.addEventListener(Constants.CHAT_LOGIN, String::class.java) { client, data, ack ->
            val m = parse(data)
            val user = synchronized(srv.api) { srv.api.userByToken(m.s(Constants.PN_TOKEN)) }
            if (user == null) {
                if (ack.isAckRequested) ack.sendAckData(mapOf("success" to 0, "msg" to "Invalid token"))
            } else {
                val id = user["id"].toString()
                val wasOnline = isOnline(id)
                sessions[client.sessionId] = id
                if (ack.isAckRequested) ack.sendAckData(mapOf("success" to 1, "msg" to "Login successful"))
                if (!wasOnline) statusChanged(id, 1)
            }
        }
        s.addEventListener(Constants.DISCONNECT, String::class.java) { client, _, ack ->
            val id = sessions.remove(client.sessionId)
            if (ack.isAckRequested) ack.sendAckData(mapOf("success" to 1, "msg" to "Logged out"))
            if (id != null && !isOnline(id)) { lastSeen[id] = Api.now(); statusChanged(id, 0) }
        }
        s.addDisconnectListener { client ->
            val id = sessions.remove(client.sessionId)
            if (id != null && !isOnline(id)) { lastSeen[id] = Api.now(); statusChanged(id, 0) }
        }
        s.addEventListener(Constants.CHAT_PRIVATE_MESSAGE, String::class.java) { client, data, ack ->
            val m = LinkedHashMap<String, Any?>()
            parse(data).forEach { (k, v) -> m[k] = v?.toString() ?: "" }
            val from = sessions[client.sessionId]
            if (from == null || m.s(Constants.PN_TO_ID).isEmpty()) {
                if (ack.isAckRequested) ack.sendAckData(mapOf("success" to 0, "msg" to "Not logged in"))
            } else {
                m[Constants.PN_FROM_ID] = from
                val stored = synchronized(srv.api) { srv.api.storeMessage(m) }
                relay(stored)
                if (ack.isAckRequested) ack.sendAckData(mapOf("success" to "1", "result" to stored))
            }
        }
        for (ev in listOf(Constants.CHAT_PRIVATE_TYPING, Constants.CHAT_STOP_PRIVATE_TYPING)) {
            s.addEventListener(ev, String::class.java) { client, data, _ ->
                val m = parse(data)
                val from = sessions[client.sessionId] ?: m.s(Constants.PN_FROM_ID)
                sendTo(m.s(Constants.PN_TO_ID), ev, m.mapValues { it.value?.toString() ?: "" } + (Constants.PN_FROM_ID to from))
            }
        }
        s.addEventListener(Constants.CHAT_GET_USER_DETAIL, String::class.java) { _, data, ack ->
            val m = parse(data)
            val u = synchronized(srv.api) { srv.api.users[m.s(Constants.PN_TO_ID)] }
            if (!ack.isAckRequested) return@addEventListener
            if (u == null) { ack.sendAckData(mapOf("success" to 0, "msg" to "User not found")); return@addEventListener }
            val id = u["id"].toString()
            val info = linkedMapOf<String, Any?>("id" to id, "user_id" to id,
                "full_name" to "${u["first_name"]} ${u["last_name"]}".trim(),
                "online_status" to if (isOnline(id)) "1" else "0",
                Constants.PN_PROFILE_IMAGE to (u["image"] ?: ""), "last_seen" to lastSeenOf(id))
            ack.sendAckData(linkedMapOf<String, Any?>("success" to 1, "result" to info) + info)
        }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop()
        server = null
        sessions.clear()
    }

    private fun statusChanged(userId: String, online: Int) {
        val payload = mapOf("user_id" to userId, "online_status" to online,
            "msg" to if (online == 1) "online" else "offline", "last_seen" to lastSeenOf(userId))
        val s = server ?: return
        for ((sid, uid) in sessions) if (uid != userId) s.getClient(sid)?.sendEvent(Constants.CHAT_CHANGE_USER_ONLINE_STATUS, payload)
    }

    fun sendTo(userId: String, event: String, payload: Any) {
        val s = server ?: return
        for ((sid, uid) in sessions) if (uid == userId) s.getClient(sid)?.sendEvent(event, payload)
    }

    /** Delivers a stored private message to its recipient unless the recipient blocked the sender. */
    fun relay(msg: Map<String, Any?>) {
        val to = msg[Constants.PN_TO_ID]?.toString() ?: return
        val from = msg[Constants.PN_FROM_ID]?.toString() ?: ""
        if (synchronized(srv.api) { srv.api.isBlocked(to, from) }) return
        sendTo(to, Constants.CHAT_PRIVATE_MESSAGE, msg)
    }

    /** Tells a user that one of their packages or trips changed. */
    fun notifyUser(userId: String, id: String) = sendTo(userId, "user_notify_$userId", mapOf("id" to id))
}
