package com.it.postman.chat.upload

import android.app.Service
import android.content.Intent
import android.os.IBinder
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the running uploads. Uploads run on a plain executor; the Service class only exists so it
 * can be declared in the manifest, it does no work itself.
 */
class UploadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {

        internal val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        internal val executor: ExecutorService = Executors.newFixedThreadPool(3)

        internal val tasks = ConcurrentHashMap<String, UploadTask>()

        @JvmStatic
        fun stopUpload(uploadId: String) {
            tasks[uploadId]?.cancel()
        }

        @JvmStatic
        fun stopAllUploads() {
            for (task in tasks.values) {
                task.cancel()
            }
        }
    }
}
