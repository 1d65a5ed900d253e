package com.it.postman.data.retrofit.model

import com.it.postman.dto.ResultDTO

/**
 * Single result type posted to observers for every request, keyed by requestType.
 */
class LiveDataResult {
    var isSuccess = false
    /** Property form of isSuccess for the callers that write `success`. */
    var success: Boolean
        @JvmName("successValue") get() = isSuccess
        @JvmName("successValue") set(value) { isSuccess = value }
    var isComplete = false
    var errorType = 0
    var requestType: String=""
    var progress = 0
    var message: String=""
    var result: ResultDTO = ResultDTO()
}
