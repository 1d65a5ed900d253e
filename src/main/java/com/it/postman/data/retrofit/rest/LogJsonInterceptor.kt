/*
 * Reads each response body fully into a string, logs the request and then that body in numbered
 * chunks of at most 3000 characters, and returns a copy of the response rebuilt around the same
 * string, because reading consumed the original body stream.
 */
package com.it.postman.data.retrofit.rest

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class LogJsonInterceptor : Interceptor {
    internal var count = 1

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)

        val bodyString = response.body()!!.string()

        val customTAG = javaClass.name
        ApiClient.printRequest(customTAG,request)
        // Resetting here makes each response's chunks count from 1; the limit of ten then caps the
        // log at 30000 characters, e.g. 7500 characters give chunks 1, 2 and 3.
        count = 1
        logLargeString(bodyString)

        return response.newBuilder()
                .body(ResponseBody.create(response.body()!!.contentType(), bodyString))
                .build()
    }

    private fun logLargeString(str: String) {
        if(count>10){
            return
        }
        val customTAG = javaClass.name
        if (str.length > 3000) {
            ApiClient.log(customTAG, "${(count++)} response : ${str.substring(0, 3000)}");
            val newString = str.substring(3000)
            logLargeString(newString)
        } else {
            ApiClient.log(customTAG, "${(count++)} response : $str");
        }
    }
}
