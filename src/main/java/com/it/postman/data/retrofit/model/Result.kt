/*
 * Gson envelope for server replies. result and errors stay untyped, and any field missing from the
 * JSON keeps its initial value, so statusCode reads -1 when no status arrives.
 */
package com.it.postman.data.retrofit.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Result {
    @SerializedName("result")
    @Expose
    var data: Any? = null

    @SerializedName("errors")
    @Expose
    var error: Any? = null

    @SerializedName("message")
    @Expose
    var message: String = ""

    @SerializedName("status")
    @Expose
    var statusCode = -1

    @SerializedName("image")
    @Expose
    var image: String = ""

    @SerializedName("open_request_count")
    @Expose
    var openRequestCount: String = ""
}
