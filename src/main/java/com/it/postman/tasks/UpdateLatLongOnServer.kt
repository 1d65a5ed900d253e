/*
 * Sends the device's tracked latitude and longitude to the server. sendData packs the token and
 * coordinates into a form map. It then gets an Observable from getDataObservable, which enqueues
 * the Retrofit call on subscription, and subscribes to it on an IO thread. The response body is
 * ignored; only a failure is noted, on a local LiveDataResult.
 */
package com.it.postman.tasks

import android.content.Context

import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.retrofit.model.Result
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateLatLongOnServer {

    /**
     * getDataObservable returns a new Observable while this is null, and otherwise returns this
     * instance regardless of the call.
     */
    @Volatile
    private var dataObservable: Observable<Result>? = null
    var appSession: AppSession
    var utilities: Utilities
    var context: Context

    constructor(context: Context) {
        this.context = context
        appSession = AppSession.getInstance(context)
        utilities = Utilities.getInstance(context)
    }

    // make api call
    fun sendData(token: String, lat: String, long: String) {

        // An empty token ends the method before any request is built.
        if (token.isEmpty()) return

        val data = HashMap<String, String>()
        data["token"] = token
        data["track_lat"] = lat
        data["track_long"] = long

        val apiInterface = ApiClient.getClient().create(ApiInterface::class.java)

        val result = LiveDataResult()

        try {
            // The token goes both as the first argument and inside the map. The try catches
            // exceptions thrown while building or subscribing; network failures arrive through
            // onError instead.
            val call: Call<Result> = apiInterface.updateTrackLatLong(data["token"]!!, data)
            val observable = getDataObservable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
            // On failure, sets errorType to 3 and success to false on the local result.
            observable.subscribeBy(
                onNext = { },
                onError = {
                    result.errorType = 3
                    result.success = false
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // create observable to initiate request
    private fun getDataObservable(call: Call<Result>): Observable<Result> {
        // While dataObservable is null, a new cold Observable is returned under a class-level
        // lock. The call is enqueued at subscription time, and an exception thrown by enqueue is
        // printed instead of reaching the subscriber.
        if (dataObservable == null) {
            return synchronized(UpdateLatLongOnServer::class) {
                Observable.create<Result> { subscriber ->
                    try {
                        call.enqueue(object : Callback<Result> {
                            override fun onFailure(call: Call<Result>, t: Throwable) {
                                ApiClient.printRequest(javaClass.name, call.request())
                                ApiClient.log(javaClass.name, "onFailure-----------------")
                                ApiClient.log(javaClass.name, "MESSAGE: ${t.message}")
                                t.printStackTrace()
                                subscriber.onError(Throwable())
                            }

                            // Success emits the body as one item, and other statuses send a bare
                            // Throwable. The response is dereferenced as non-null.
                            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                                val jsonResult: Result? = response!!.body()
                                if (response.isSuccessful) {
                                    subscriber.onNext(jsonResult!!)
                                } else {
                                    subscriber.onError(Throwable())
                                    if (!subscriber.isDisposed) {
                                    }
                                }
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return dataObservable!!
    }
}
