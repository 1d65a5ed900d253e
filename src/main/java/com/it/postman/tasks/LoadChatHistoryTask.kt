/*
 * Fetches a user's chat history from the server and replaces the locally stored chat with it.
 * getData builds the request from the session user, and getDataObservable wraps the Retrofit call
 * in an Observable that emits the response body. That body is re-serialized with Gson, parsed by
 * UserDAO into MessageDB rows and passed to addChatHistory. addChatHistory sets each row's status
 * and owner, deletes the user's stored chat and inserts the new rows on an IO thread.
 */
package com.it.postman.tasks

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson
import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.utils.Constants
import com.it.postman.dao.UserDAO
import com.it.postman.data.retrofit.model.Result
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.dto.UserDTO
import com.it.postman.util.AppSession
import com.it.postman.util.Utilities

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadChatHistoryTask {

    /**
     * getDataObservable returns a freshly built Observable while this is null, and otherwise
     * returns this instance whatever call is passed in.
     */
    @Volatile
    private var dataObservable: Observable<Result>? = null
    var appSession: AppSession
    var utilities: Utilities
    /**
     * Nullable, though the constructor always assigns the non-null argument; addChatHistory checks
     * it before opening the database.
     */
    private var context: Context?

    constructor(context: Context) {
        this.context = context
        appSession = AppSession.getInstance(context)
        utilities = Utilities.getInstance(context)
    }

    // make api call
    fun getData(uuid: String) {
        val apiInterface = ApiClient.getClient().create(ApiInterface::class.java)

        val data = HashMap<String, String>()
        val user: UserDTO? = appSession.user
        // Without a session user that has a non-empty id, the method returns without sending a
        // request. The token goes both as the first argument and inside the form map.
        if (user != null && !TextUtils.isEmpty(user.id)) {
            data["uuid"] = uuid
            data["token"] = user.token
            data["user_type"] = user.userType
            val call: Call<Result> = apiInterface.getChatHistory(data["token"]!!, data)
            val observable = getDataObservable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
            // Parsing and storing run on an IO thread. An error, including a non-success HTTP
            // status, ends the stream with no further action.
            observable.subscribeBy(
                onNext = { jsonResult ->
                    val json = Gson().toJson(jsonResult)
                    val resultDTO = UserDAO().parseChat(json, 1)
                    addChatHistory(resultDTO.list as ArrayList<MessageDB>)
                },
                onError = {

                }
            )

        }

    }

    // create observable to initiate request
    private fun getDataObservable(call: Call<Result>): Observable<Result> {
        // While dataObservable is null, a cold Observable is built under a class-level lock. It
        // enqueues the call only when subscribed, so each subscription needs a call that has not
        // yet been executed.
        if (dataObservable == null) {
            return synchronized(BaseUrlTask::class) {
                Observable.create<Result> { subscriber ->
                    call.enqueue(object : Callback<Result> {
                        override fun onFailure(call: Call<Result>, t: Throwable) {
                            ApiClient.printRequest(javaClass.name, call.request())
                            ApiClient.log(javaClass.name, "onFailure-----------------")
                            ApiClient.log(javaClass.name, "MESSAGE: ${t.message}")
                            subscriber.onError(Throwable())
                            t.printStackTrace()
                        }

                        // A successful status emits the body as one item and does not complete the
                        // stream. Any other status signals an error that carries no message or
                        // response detail.
                        override fun onResponse(call: Call<Result>?, response: Response<Result>) {
                            val jsonResult: Result? = response.body()
                            if (response.isSuccessful) {
                                subscriber.onNext(jsonResult!!)
                            } else {
                                subscriber.onError(Throwable())
                                if (!subscriber.isDisposed) {
                                }
                            }
                        }
                    })
                }

            }
        }
        return dataObservable!!
    }

    private fun addChatHistory(result: ArrayList<MessageDB>?) {
        try {

            if (result != null && context != null) {
                var baseDB: BaseDB? = BaseDB.getInstance(context!!)
                val tempMessageList = ArrayList<MessageDB>()
                // Walks the server list backwards, so rows are stored in reverse order: a response
                // [a, b, c] is saved as [c, b, a].
                for (index in result.indices.reversed()) {
                    val modelDB = result[index]
                    // Text messages count as already read. Every other type is marked to wait for
                    // its content to be downloaded.
                    if (modelDB.messageType == Constants.MESSAGE_TYPE_TEXT)
                        modelDB.status = Constants.STATUS_READ
                    else
                        modelDB.status = Constants.STATUS_WAIT_FOR_DOWNLOAD
                    // Messages whose sender matches the session user are tagged as the user's own
                    // and stored as live ones are (partner in friend_id, the user in sent_by); all
                    // others are tagged as the other side's.
                    if (modelDB.fromId == appSession.user!!.id) {
                        modelDB.fromId = modelDB.userId
                        modelDB.userId = appSession.user!!.id
                        modelDB.userType = Constants.USER_TYPE_ME
                    } else
                        modelDB.userType = Constants.USER_TYPE_OTHER
                    tempMessageList.add(modelDB)
                }

                if (tempMessageList.size == result.size) {
                    if (baseDB == null) {
                        baseDB = BaseDB.getInstance(context!!)
                    }
                    // Deletes the user's stored chat on the calling IO thread before the
                    // Observable below inserts the new rows.
                    baseDB!!.messageDAO().deleteChat(appSession.user!!.id)
                    val observable =
                        Observable.create<List<Long>> { subscriber ->

                            if (baseDB == null) {
                                baseDB = BaseDB.getInstance(context!!)
                            }
                            subscriber.onNext(
                                baseDB!!.messageDAO().addAllMessage(tempMessageList)
                            )

                        }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    // The insert returns one id per row. The count is logged on the main thread
                    // only when at least one row was added.
                    observable.subscribeBy(
                        onNext = {
                            if (it.isNotEmpty()) {
                                Log.i(
                                    javaClass.name,
                                    "add message with total " + it.size + " from service on else"
                                )
                            }
                        },
                        onError = {
                        }
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception during processing, such as a missing session user, is printed and
            // otherwise ignored.
            e.printStackTrace()
        }
    }


}
