// Stand-in for the app's REST server and its socket.io chat server:
// the HTTP side (baseurl config, REST envelope dispatch, uploads, file downloads) and the entry point.
package com.it.postman.stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Part(val name: String, val filename: String?, val bytes: ByteArray)

/**
 * Start with `StubServer().start()`; point the app at [baseUrl]; `stop()` when done.
 * Fixed content comes from `stubs/server/data.json` (cwd-relative) or the system property
 * `stubserver.data`.
 */
class StubServer(private val dataPath: String = System.getProperty("stubserver.data", "stubs/server/data.json")) {
    /** Billing switch: payment endpoints refuse (status 400) unless a test sets this to true. */
    @Volatile var paymentsApproved = false

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    lateinit var api: Api
        private set
    val chat = ChatServer(this)
    /** Uploaded files by "<type>/<name>" (type: user, verify_id, passport, ticket, package, chat). */
    val files = ConcurrentHashMap<String, ByteArray>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var fileSeq = 0

    val port: Int get() = http!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    val chatUrl: String get() = "http://127.0.0.1:${chat.port}"

    @Suppress("UNCHECKED_CAST")
    fun start(): StubServer {
        val data = gson.fromJson(File(dataPath).readText(), Map::class.java) as Map<String, Any?>
        api = Api(this, data)
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        chat.start()
        return this
    }

    fun stop() {
        chat.stop()
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    // ---- test helpers ----
    /** The 6-digit code of a pending (registration-temp) or registered user with this mobile number. */
    fun verificationCode(mobile: String): String? = synchronized(api) { api.codeFor(mobile) }
    /** Last position the courier with this e-mail sent via update-trackLatLong, or null. */
    fun trackPosition(email: String): Pair<Double, Double>? = synchronized(api) { api.trackOf(email) }

    @Suppress("UNCHECKED_CAST")
    private fun urlDto(): Map<String, Any?> {
        val d = api.data
        val keep = listOf("share_msg", "share_link_android", "share_link_ios", "doc_type", "business_type", "splash_msg",
            "package_type", "weight", "wallet_duration", "dispute_topic", "currency")
        val m = linkedMapOf<String, Any?>("message" to "", "base_url" to baseUrl, "chat_url" to chatUrl,
            "chat_image" to baseUrl + "files/chat/", "isAddressUpdated" to "0", "user" to baseUrl + "files/user/",
            "verify_id" to baseUrl + "files/verify_id/", "passport" to baseUrl + "files/passport/",
            "ticket" to baseUrl + "files/ticket/", "package" to baseUrl + "files/package/")
        keep.forEach { m[it] = d[it] ?: "" }
        return m
    }

    /** Stores an upload and returns its generated file name. */
    fun saveFile(type: String, part: Part): String {
        val orig = (part.filename ?: "file").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        val name = synchronized(files) { "${System.currentTimeMillis()}${++fileSeq}_$orig" }
        files["$type/$name"] = part.bytes
        return name
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (ex.requestMethod == "GET" && path.startsWith("files/")) return serveFile(ex, path.removePrefix("files/"))
            val params = LinkedHashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, params)
            val body = ex.requestBody.readBytes()
            val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
            var parts: Map<String, Part> = emptyMap()
            if (ct.startsWith("multipart/")) {
                parts = multipart(body, ct)
                parts.values.filter { it.filename == null }.forEach { params[it.name] = String(it.bytes, Charsets.UTF_8) }
            } else if (body.isNotEmpty()) parseForm(String(body, Charsets.UTF_8), params)
            val token = ex.requestHeaders.getFirst("token") ?: params["token"]
            val headerType = ex.requestHeaders.getFirst("type") ?: params["type"] ?: ""
            when (path) {
                "baseurl" -> send(ex, 200, urlDto())
                CHAT_UPLOAD_PATH -> send(ex, 200, chatUpload(params, parts))
                else -> {
                    val r = synchronized(api) { api.handle(path, params, token, headerType, parts) }
                    send(ex, if (r["status"] == 404) 404 else 200, r)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 200, mapOf("status" to 500, "message" to "Server error: $e"))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun chatUpload(params: Map<String, String>, parts: Map<String, Part>): Map<String, Any?> {
        val file = parts["file"] ?: return mapOf("success" to 0, "msg" to "file is required")
        val name = saveFile("chat", file)
        val msgs = try { gson.fromJson(params["json"] ?: "[]", Any::class.java) } catch (e: Exception) { null }
        val list = (msgs as? List<Any?>) ?: listOfNotNull(msgs)
        for (m in list.filterIsInstance<Map<String, Any?>>()) {
            val msg = LinkedHashMap<String, Any?>()
            m.forEach { (k, v) -> msg[k] = v?.toString() ?: "" }
            msg["message"] = name; msg["file_name"] = name
            val stored = synchronized(api) { api.storeMessage(msg) }
            chat.relay(stored)
        }
        return mapOf("success" to 1, "file_name" to name, "file_size" to file.bytes.size.toString())
    }

    private fun serveFile(ex: HttpExchange, key: String) {
        val bytes = files[URLDecoder.decode(key, "UTF-8")] ?: return send(ex, 404, mapOf("status" to 404, "message" to "File not found"))
        val ext = key.substringAfterLast('.', "").lowercase()
        val type = when (ext) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"; "pdf" -> "application/pdf"
            "doc" -> "application/msword"; else -> "application/octet-stream"
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        if (s.isNullOrEmpty()) return
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val k = pair.substringBefore('='); val v = if ('=' in pair) pair.substringAfter('=') else ""
            into[dec(k)] = dec(v)
        }
    }

    private fun dec(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { s }

    private fun multipart(body: ByteArray, ct: String): Map<String, Part> {
        val boundary = ct.substringAfter("boundary=").substringBefore(';').trim('"', ' ')
        val text = String(body, Charsets.ISO_8859_1)
        val out = LinkedHashMap<String, Part>()
        for (chunk in text.split("--$boundary")) {
            val i = chunk.indexOf("\r\n\r\n")
            if (i < 0) continue
            val head = chunk.substring(0, i)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            out[name] = Part(name, fn, chunk.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        return out
    }

    companion object {
        private const val CHAT_UPLOAD_PATH = com.it.postman.chat.utils.Constants.CHAT_METHOD_UPLOAD
    }
}

fun main() {
    val s = StubServer().start()
    println("REST base URL: ${s.baseUrl}")
    println("chat URL:      ${s.chatUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    Thread.currentThread().join()
}
