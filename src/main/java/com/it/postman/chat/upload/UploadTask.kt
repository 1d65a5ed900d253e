package com.it.postman.chat.upload

import android.content.Context
import android.content.Intent
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import java.io.File
import java.io.IOException
import java.util.concurrent.Future

/**
 * One upload: POSTs the body, retrying up to maxRetries times on network failure, and broadcasts
 * progress / completed / error / cancelled to UploadServiceBroadcastReceiver.
 */
internal class UploadTask(
    private val context: Context,
    private val uploadId: String,
    private val url: HttpUrl,
    private val bodyFactory: () -> RequestBody,
    private val fixedLength: Boolean,
    private val userAgent: String?,
    private val maxRetries: Int,
    private val filesToDelete: List<File>
) : Runnable {

    /**
     * Written by cancel() on the caller's thread and read by the upload thread and the body
     * writer, so it has to be volatile for the change to be seen.
     */
    @Volatile
    private var cancelled = false
    @Volatile
    private var call: Call? = null
    @Volatile
    var future: Future<*>? = null
    private var lastProgress = -1

    /**
     * Order matters. The flag is set first so that a call created after this point is cancelled in
     * upload(). Cancelling the call makes a running execute() fail at once.
     */
    fun cancel() {
        cancelled = true
        call?.cancel()
        future?.cancel(true)
        // a task still waiting in the executor queue never runs: report it here
        if (future?.isCancelled == true) {
            finish()
        }
    }

    override fun run() {
        try {
            // Counts retries, not attempts: maxRetries = 2 allows 3 attempts, and maxRetries = 0
            // reports the first failure as an error.
            var attempt = 0
            while (true) {
                if (cancelled) {
                    finish()
                    return
                }
                try {
                    upload()
                    return
                } catch (e: IOException) {
                    if (cancelled) {
                        finish()
                        return
                    }
                    // Any IOException is retried, including one from reading the response.
                    if (attempt >= maxRetries) {
                        broadcastError(e)
                        return
                    }
                    attempt++
                    try {
                        // Linear back-off capped at 10 s: 1 s after the first failure, 2 s after
                        // the second, and 10 s from the tenth on.
                        Thread.sleep(Math.min(1000L * attempt, 10000L))
                    } catch (ie: InterruptedException) {
                        finish()
                        return
                    }
                }
            }
        } finally {
            // Runs on every exit (success, error, cancel or exception), so the id never stays in
            // the task map.
            UploadService.tasks.remove(uploadId)
        }
    }

    private fun upload() {
        // Reset on each attempt so a retry reports progress from 0 again.
        lastProgress = -1
        val builder = Request.Builder().url(url).post(ProgressBody(bodyFactory()))
        if (userAgent != null) {
            builder.header("User-Agent", userAgent)
        }
        val newCall = UploadService.client.newCall(builder.build())
        call = newCall
        // cancel() may have run after the last check but before call was stored, and then it had
        // no call to cancel; this covers that gap.
        if (cancelled) newCall.cancel()
        newCall.execute().use { response ->
            val code = response.code()
            // Read inside use() so the response is closed afterwards; a missing body gives "".
            val body = response.body()?.string() ?: ""
            if (response.isSuccessful) {
                // Files are deleted only after a successful response; a failed delete does not
                // change the result.
                for (file in filesToDelete) {
                    file.delete()
                }
                broadcast(UploadServiceBroadcastReceiver.STATUS_COMPLETED) {
                    putExtra(UploadServiceBroadcastReceiver.EXTRA_RESPONSE_CODE, code)
                    putExtra(UploadServiceBroadcastReceiver.EXTRA_RESPONSE_BODY, body)
                }
            } else {
                // A non-2xx answer is reported once and not retried, because it throws no
                // IOException.
                broadcastError(Exception("Server responded $code: $body"))
            }
        }
    }

    /**
     * Set only under the lock in finish(). Both cancel() and run() may reach finish(), and this
     * keeps it to one cancelled broadcast.
     */
    private var finished = false

    @Synchronized
    private fun finish() {
        if (finished) return
        finished = true
        UploadService.tasks.remove(uploadId)
        broadcast(UploadServiceBroadcastReceiver.STATUS_CANCELLED) {}
    }

    private fun broadcastError(e: Exception) {
        broadcast(UploadServiceBroadcastReceiver.STATUS_ERROR) {
            putExtra(UploadServiceBroadcastReceiver.EXTRA_EXCEPTION, e)
        }
    }

    private fun publishProgress(sent: Long, total: Long) {
        // With an unknown length (-1) or an empty body no progress is sent, which also avoids
        // dividing by zero.
        if (total <= 0) return
        // Whole percent, e.g. 2500 of 10000 bytes gives 25. A broadcast goes out only when the
        // value changes, so at most 101 per attempt.
        val progress = (sent * 100 / total).toInt()
        if (progress == lastProgress) return
        lastProgress = progress
        broadcast(UploadServiceBroadcastReceiver.STATUS_PROGRESS) {
            putExtra(UploadServiceBroadcastReceiver.EXTRA_PROGRESS, progress)
        }
    }

    private fun broadcast(status: String, extras: Intent.() -> Unit) {
        val intent = Intent(UploadServiceBroadcastReceiver.getAction(context))
        // Limits the broadcast to this app's own package.
        intent.setPackage(context.packageName)
        intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_STATUS, status)
        intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_UPLOAD_ID, uploadId)
        intent.extras()
        context.sendBroadcast(intent)
    }

    /** counts the bytes written to report progress */
    private inner class ProgressBody(private val body: RequestBody) : RequestBody() {

        override fun contentType(): MediaType? = body.contentType()

        // -1 makes OkHttp send the body chunked instead of with a Content-Length
        override fun contentLength(): Long = if (fixedLength) body.contentLength() else -1L

        override fun writeTo(sink: BufferedSink) {
            // The length comes from the wrapped body, so progress works even when the request is
            // sent chunked.
            val total = body.contentLength()
            val counting = object : ForwardingSink(sink) {
                var sent = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    // Checked on every write so a cancel stops the transfer mid-body. The
                    // IOException reaches run(), which sees the flag and reports a cancel.
                    if (cancelled) throw IOException("Canceled")
                    super.write(source, byteCount)
                    sent += byteCount
                    publishProgress(sent, total)
                }
            }
            val buffered = Okio.buffer(counting)
            body.writeTo(buffered)
            // Pushes the last buffered bytes through the counting sink, so the final progress
            // (100) is reported before writeTo returns.
            buffered.flush()
        }
    }
}
