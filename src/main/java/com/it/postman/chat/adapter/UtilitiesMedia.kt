package com.it.postman.chat.adapter

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log

/**
 * Tells the media scanner about a file written by the app, so the gallery lists it.
 */
class UtilitiesMedia private constructor() {

    fun mediaScan(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null) { scannedPath, uri ->
            Log.i(javaClass.name, "scanned $scannedPath -> $uri")
        }
    }

    companion object {
        private var instance: UtilitiesMedia? = null

        fun getInstance(): UtilitiesMedia {
            if (instance == null) {
                instance = UtilitiesMedia()
            }
            return instance!!
        }
    }
}
