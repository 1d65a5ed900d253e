/*
 * Stateless holder whose nested interface reports percentage, error and completion.
 */
package com.it.postman.util

/** Upload progress callbacks. */
class ProgressRequestBody {
    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
        fun onFinish()
    }
}
