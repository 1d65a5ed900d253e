/*
 * Builds one Retrofit instance on first use and reuses it for every later call, so the base URL,
 * the Gson converter and the OkHttp client with its LogJsonInterceptor are fixed once created.
 * printRequest sends a request's parts through log, which throws them away.
 */
package com.it.postman.data.retrofit.rest

import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object ApiClient {
    private var retrofit: Retrofit? = null
    val client: Retrofit
        @JvmName("clientValue") get() = getClient()
    fun getClient(): Retrofit {
        if (retrofit == null) {
            // The base URL comes from the postman.api.url system property, or else from the
            // literal with its placeholder removed so that it ends in a slash, which relative
            // paths need; the property is read only on this first build.
            retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("postman.api.url", "https://api.courier-app.example/baseurl".replace("baseurl", "")))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpClient.Builder().addInterceptor(LogJsonInterceptor()).build())

                    .build()
        }
        return retrofit!!
    }

    // logging output is disabled
    fun log(tag: String, message: String) {
    }

    fun printRequest(tag: String, request: Request) {
        try {
            log(tag, "URL: " + request.url())
            log(tag, "HEADERS: " + request.headers())
            log(tag, "METHOD: " + request.method())
            val body = request.body()
            val buffer = Buffer()
            // writeTo copies the body into the buffer; a request with no body leaves it empty and
            // logs a bare "BODY: ".
            body?.writeTo(buffer)
            log(tag, "BODY: " + buffer.readUtf8())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
