/*
 * Re-authenticates the stored session user with the saved login id and password, and refreshes
 * that user's device details before the request is sent. getData builds the login form and passes
 * the Retrofit call through getDataObservable, which turns it into an Observable. It subscribes on
 * IO threads; a parsed user with data replaces the session user and starts loadChatHistory, and a
 * 204 status clears the session user. loadChatHistory reads the newest stored message for that
 * user and starts LoadChatHistoryTask from it.
 */
package com.it.postman.tasks

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.dao.UserDAO
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.retrofit.model.Result
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.dto.UserDTO
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AutoLoginTask(var context: Context) {
    var appSession: AppSession = AppSession.getInstance(context)
    var utilities: Utilities = Utilities.getInstance(context)
    @Volatile
    private var dataObservable: Observable<Result>? = null

    fun getData() {
        val parameters = HashMap<String, String>()

        val user = appSession.user
        // With no stored user, no request is made and none of the fields below change.
        if (user != null) {
            // The session user object is updated in place, and these values then feed the form
            // fields below.
            user.appVersion = utilities.appVersion
            user.deviceKey = utilities.deviceId
            user.deviceInfo = utilities.deviceInfo.toString()
            user.deviceType = "android"
            user.notificationKey = appSession.fcmToken

            // The stored login id and password are resent as is, so this only works after they
            // were saved by an earlier login.
            parameters["user_type"] = "customer"
            parameters["email"] = appSession.loginId
            parameters["password"] = appSession.password
            parameters["device_key"] = user.deviceKey
            parameters["social_key"] = user.socialKey
            parameters["device_info"] = user.deviceInfo
            parameters["device_type"] = "android"
            parameters["notification_key"] = appSession.fcmToken


            val apiInterface = ApiClient.client.create(ApiInterface::class.java)
            val liveDataResult = LiveDataResult()
            try {
                // Subscribing and observing on Schedulers.io means both handlers below run on an
                // IO thread, not the main thread.
                getDataObservable(apiInterface.login(parameters)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeBy(
                    onError = {
                        liveDataResult.errorType = 3
                        liveDataResult.isSuccess = false
                    },
                    onNext = {
                        val json = Gson().toJson(it)
                        val userDAO = UserDAO()
                        val resultDTO = userDAO.parseUser(json)
                        if (resultDTO.data != null) {
                            // The Result is serialized back to JSON and parsed by UserDAO, and
                            // only a non-null data payload replaces the stored user.
                            appSession.user = resultDTO.data as UserDTO
                            appSession.loginId = user.email
                            appSession.password = appSession.password

                            // Runs after appSession.user is set, because loadChatHistory returns
                            // early when the session has no user.
                            loadChatHistory()
                        }
                        if (resultDTO.statusCode == 204) {
                            // This check runs even when data was stored above, so a 204 that
                            // carries data still ends with no session user.
                            appSession.user = null
                        }
                    }
                )
            } catch (e: Exception) {
                // Only exceptions thrown while building or subscribing land here; errors inside
                // the stream go to onError.
                e.printStackTrace()
            }
        }
    }

    /**
     * Each subscription enqueues the call once. A non-null successful body is emitted with onNext,
     * and every other outcome is emitted as a Throwable with no message.
     */
    private fun getDataObservable(call: Call<Result>): Observable<Result> {
        if (dataObservable == null) {
            return synchronized(AutoLoginTask::class) {
                Observable.create<Result> { emitter ->
                    try {
                        call.enqueue(object : Callback<Result> {
                            override fun onResponse(
                                call: Call<Result>,
                                response: Response<Result>
                            ) {
                                val result = response.body()
                                if (response.isSuccessful && result != null) {
                                    // A successful response with an empty body takes the error
                                    // path below.
                                    emitter.onNext(result)
                                } else {
                                    // HTTP errors and network failures both reach subscribers as
                                    // the same bare Throwable, so they cannot be told apart
                                    // downstream.
                                    emitter.onError(Throwable())
                                    emitter.isDisposed
                                }
                            }

                            // For a network or conversion failure, the request and the failure
                            // message are logged before the error is emitted.
                            override fun onFailure(call: Call<Result>, t: Throwable) {
                                ApiClient.printRequest(javaClass.name, call.request())
                                ApiClient.log(javaClass.name, "onFailure-----------------")
                                ApiClient.log(javaClass.name, "MESSAGE: " + t.message)
                                t.printStackTrace()
                                emitter.onError(Throwable())
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            return dataObservable!!
        }
    }

    /**
     * Looks up the newest stored message for the current user and passes its uuId to
     * LoadChatHistoryTask.getData, or an empty string when the lookup fails.
     */
    internal fun loadChatHistory() {
        var baseDB: BaseDB? = null
        try {
            if (appSession.user == null) {
                return
            }
            baseDB = BaseDB.getInstance(context)
            Observable.create(ObservableOnSubscribe<MessageDB> { emitter ->
                Log.e(javaClass.name, "load chat history = " + appSession.user!!.id)
                // baseDB is a captured var, so the lambda fetches the instance again if it is
                // still null when the subscription runs on the IO thread.
                if (baseDB == null) {
                    baseDB = BaseDB.getInstance(context)
                }
                // If null is emitted, the RxJava 2 emitter reports a NullPointerException to
                // onError, which also calls getData with an empty string.
                emitter.onNext(baseDB!!.messageDAO().getVeryLastMessage(appSession.user!!.id))
            }).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
                LoadChatHistoryTask(context).getData("")
            }, onNext = {
                if (it == null) {
                    LoadChatHistoryTask(context).getData("")
                } else {
                    LoadChatHistoryTask(context).getData(it.uuId)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
