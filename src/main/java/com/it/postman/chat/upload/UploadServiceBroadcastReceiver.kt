package com.it.postman.chat.upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Receives the events of every upload started with MultipartUploadRequest (broadcast by the app
 * to itself) and calls the matching callback on the main thread. Subclasses override the callbacks.
 * register/unregister use the application context, so any context of the app may be passed, and
 * repeated register calls register once.
 */
open class UploadServiceBroadcastReceiver : BroadcastReceiver() {

    private var registered = false

    fun register(context: Context) {
        if (registered) return
        val filter = IntentFilter(getAction(context))
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(this, filter)
        }
        registered = true
    }

    fun unregister(context: Context?) {
        if (!registered || context == null) return
        registered = false
        try {
            context.applicationContext.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != getAction(context)) return
        val uploadId = intent.getStringExtra(EXTRA_UPLOAD_ID) ?: return
        when (intent.getStringExtra(EXTRA_STATUS)) {
            STATUS_PROGRESS -> onProgress(context, uploadId, intent.getIntExtra(EXTRA_PROGRESS, 0))
            STATUS_ERROR -> onError(context, uploadId,
                intent.getSerializableExtra(EXTRA_EXCEPTION) as? Exception ?: Exception("upload failed"))
            STATUS_COMPLETED -> onCompleted(context, uploadId,
                intent.getIntExtra(EXTRA_RESPONSE_CODE, 0), intent.getStringExtra(EXTRA_RESPONSE_BODY) ?: "")
            STATUS_CANCELLED -> onCancelled(context, uploadId)
        }
    }

    /** progress: 0..100 percent of the request body sent */
    open fun onProgress(context: Context, uploadId: String, progress: Int) {}

    /** network failure after all retries, or a non-2xx response (the exception message has the code and body) */
    open fun onError(context: Context, uploadId: String, exception: Exception) {}

    /** the server answered 2xx */
    open fun onCompleted(context: Context, uploadId: String, serverResponseCode: Int, serverResponseBody: String) {}

    /** stopped by UploadService.stopUpload / stopAllUploads */
    open fun onCancelled(context: Context, uploadId: String) {}

    companion object {
        internal const val EXTRA_STATUS = "status"
        internal const val EXTRA_UPLOAD_ID = "uploadId"
        internal const val EXTRA_PROGRESS = "progress"
        internal const val EXTRA_EXCEPTION = "exception"
        internal const val EXTRA_RESPONSE_CODE = "responseCode"
        internal const val EXTRA_RESPONSE_BODY = "responseBody"
        internal const val STATUS_PROGRESS = "progress"
        internal const val STATUS_ERROR = "error"
        internal const val STATUS_COMPLETED = "completed"
        internal const val STATUS_CANCELLED = "cancelled"

        internal fun getAction(context: Context): String = context.packageName + ".uploadservice.broadcast.status"
    }
}
