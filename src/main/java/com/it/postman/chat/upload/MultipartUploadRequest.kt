package com.it.postman.chat.upload

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import java.net.URLConnection
import java.util.UUID

/**
 * Multipart/form-data POST of files and text fields with OkHttp. startUpload() runs it on
 * UploadService's executor and returns the upload id used in the UploadServiceBroadcastReceiver
 * callbacks and by UploadService.stopUpload.
 *
 * The query string of serverUrl is taken as plain (not yet encoded) text, e.g. "?json=[{...}]",
 * and is encoded here.
 */
class MultipartUploadRequest(context: Context, private val serverUrl: String) {

    private val context: Context = context.applicationContext
    private val files = ArrayList<Pair<String, File>>()
    private val parameters = ArrayList<Pair<String, String>>()
    private var notificationConfig: UploadNotificationConfig? = null
    private var userAgent: String? = null
    private var autoDeleteFiles = false
    private var fixedLength = true
    private var maxRetries = 0
    private var utf8 = false

    fun addFileToUpload(path: String, paramName: String): MultipartUploadRequest {
        val file = File(path)
        if (!file.isFile) {
            throw FileNotFoundException("Could not find file at path: $path")
        }
        files.add(Pair(paramName, file))
        return this
    }

    fun addParameter(name: String, value: String): MultipartUploadRequest {
        parameters.add(Pair(name, value))
        return this
    }

    fun setNotificationConfig(config: UploadNotificationConfig?): MultipartUploadRequest {
        notificationConfig = config
        return this
    }

    fun setCustomUserAgent(userAgent: String): MultipartUploadRequest {
        this.userAgent = userAgent
        return this
    }

    fun setAutoDeleteFilesAfterSuccessfulUpload(autoDelete: Boolean): MultipartUploadRequest {
        autoDeleteFiles = autoDelete
        return this
    }

    /** true: the body is sent with a Content-Length header; false: chunked */
    fun setUsesFixedLengthStreamingMode(fixedLength: Boolean): MultipartUploadRequest {
        this.fixedLength = fixedLength
        return this
    }

    /** number of further attempts after a network failure */
    fun setMaxRetries(maxRetries: Int): MultipartUploadRequest {
        this.maxRetries = maxRetries
        return this
    }

    /** multipart charset utf-8 (for non-ASCII field values and file names) */
    fun setUtf8Charset(): MultipartUploadRequest {
        utf8 = true
        return this
    }

    fun startUpload(): String {
        if (files.isEmpty()) {
            throw IllegalArgumentException("You have to add at least one file to upload")
        }
        val url = parseUrl(serverUrl)
        val uploadId = UUID.randomUUID().toString()
        val task = UploadTask(context, uploadId, url, { buildBody() }, fixedLength, userAgent, maxRetries,
            if (autoDeleteFiles) files.map { it.second } else emptyList())
        UploadService.tasks[uploadId] = task
        task.future = UploadService.executor.submit(task)
        return uploadId
    }

    private fun buildBody(): RequestBody {
        val builder = MultipartBody.Builder()
        builder.setType(if (utf8) MediaType.get("multipart/form-data; charset=utf-8") else MultipartBody.FORM)
        for ((name, value) in parameters) {
            builder.addFormDataPart(name, value)
        }
        for ((name, file) in files) {
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            builder.addFormDataPart(name, file.name, RequestBody.create(MediaType.get(type), file))
        }
        return builder.build()
    }

    companion object {

        private val QUERY_NAME = Regex("^[A-Za-z0-9_.\\-\\[\\]]+=")

        /**
         * "http://host/path?a=1&json=[{"k":"v & w"}]" -> an HttpUrl with the query values encoded.
         * Everything after the first '?' is the query ('#' included); it is split on '&' only where
         * a "name=" follows, so '&' inside a value stays in that value.
         */
        internal fun parseUrl(serverUrl: String): HttpUrl {
            val q = serverUrl.indexOf('?')
            val base = if (q < 0) serverUrl else serverUrl.substring(0, q)
            val builder = HttpUrl.parse(base)?.newBuilder() ?: throw MalformedURLException("Invalid URL: $serverUrl")
            if (q < 0) return builder.build()

            val pairs = ArrayList<String>()
            for (piece in serverUrl.substring(q + 1).split('&')) {
                if (pairs.isEmpty() || QUERY_NAME.containsMatchIn(piece)) {
                    pairs.add(piece)
                } else {
                    pairs[pairs.size - 1] = pairs[pairs.size - 1] + "&" + piece
                }
            }
            for (pair in pairs) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                if (eq < 0) {
                    builder.addQueryParameter(pair, null)
                } else {
                    builder.addQueryParameter(pair.substring(0, eq), pair.substring(eq + 1))
                }
            }
            return builder.build()
        }
    }
}
