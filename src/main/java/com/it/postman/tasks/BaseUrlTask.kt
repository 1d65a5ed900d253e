/*
 * Fetches the server's URL set, stores it in AppSession.urls, and then starts LoadAddressDataTask.
 * A DialogProgress can be shown while the request runs. getData shows the dialog and subscribes to
 * the Observable built by getDataObservable, which wraps the Retrofit call. The dialog is
 * dismissed on success, on an HTTP error or on a failure, and each error path tries to dismiss it
 * both in the callback and in onError.
 */
package com.it.postman.tasks

import android.content.Context
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.dialog.DialogProgress
import com.it.postman.dto.UrlDTO
import com.it.postman.util.AppSession
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * isProgressDialog decides whether getData creates a dialog, and the same flag gates every dismiss
 * below.
 */
class BaseUrlTask(private var context: Context, internal var isProgressDialog: Boolean) {
    @Volatile
    private var dataObservable: Observable<UrlDTO>? = null
    internal var dialogProgress: DialogProgress? = null

    fun getData() {
        val apiInterface = ApiClient.client.create(ApiInterface::class.java)
        // The dialog is created and shown on the calling thread before the request starts.
        if (isProgressDialog) {
            dialogProgress = DialogProgress(context)
            dialogProgress!!.show()
        }
        // Observing on Schedulers.io means the handlers below, including the dialog dismissals,
        // run on an IO thread.
        getDataObservable(apiInterface.getBaseUrl()).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribeBy(
            onError = {
                if (isProgressDialog && dialogProgress != null && dialogProgress!!.isShowing) {
                    dialogProgress!!.dismiss()
                }
            },onNext = {
                val appSession = AppSession.getInstance(context)
                appSession.urls = it
                LoadAddressDataTask(context).getData()
                if (isProgressDialog && dialogProgress != null && dialogProgress!!.isShowing) {
                    // The URLs are saved before LoadAddressDataTask starts, and the dialog closes
                    // only after that call returns.
                    dialogProgress!!.dismiss()
                }
            }
        )
    }

    /**
     * Each subscription enqueues the call. The body is emitted on a successful response, and
     * errors or failures emit a Throwable with no message and close the dialog right there.
     */
    private fun getDataObservable(call: Call<UrlDTO>): Observable<UrlDTO> {
        if (dataObservable == null) {
            return synchronized(BaseUrlTask::class) {
                Observable.create<UrlDTO> { emitter ->
                    call.enqueue(object : Callback<UrlDTO?> {
                        override fun onResponse(
                            call: Call<UrlDTO?>,
                            response: Response<UrlDTO?>
                        ) {
                            val result = response.body()
                            if (response.isSuccessful) {
                                emitter.onNext(result!!)
                            } else {
                                emitter.onError(Throwable())
                                emitter.isDisposed
                                // The dialog may already be closed here before onError runs, and
                                // the isShowing check there stops a second dismiss.
                                if (isProgressDialog && dialogProgress != null && dialogProgress!!.isShowing) {
                                    dialogProgress!!.dismiss()
                                }
                            }
                        }

                        // The request and the failure message are logged, then the error is
                        // emitted and the dialog is closed.
                        override fun onFailure(call: Call<UrlDTO?>, t: Throwable) {
                            ApiClient.printRequest(javaClass.name, call.request())
                            ApiClient.log(javaClass.name, "onFailure-----------------")
                            ApiClient.log(javaClass.name, "MESSAGE: " + t.message)
                            emitter.onError(Throwable())
                            if (isProgressDialog && dialogProgress != null && dialogProgress!!.isShowing) dialogProgress!!.dismiss()
                            t.printStackTrace()
                        }
                    })
                }
            }
        } else {
            return dataObservable!!
        }
    }
}
