/*
 * Sends requests to the REST API through Retrofit and reports each outcome to one OnDataListener
 * as a LiveDataResult. updateData picks an ApiInterface call by the case string. getDataObservable
 * wraps that call in an RxJava Observable that enqueues it and emits a Result: the success body, a
 * Result parsed from the error body, or a synthetic status-500 Result on network failure. For
 * status 200, the Result is re-serialized with Gson and parsed by a DAO or into a DTO; any other
 * status is copied into a ResultDTO, and sendResult maps it to errorType, success and message.
 * Upload progress callbacks use the listener stored by the latest updateData call, so updateData
 * must run before progress is reported.
 */
package com.it.postman.data.updatedata

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.dao.UrlDAO
import com.it.postman.dao.UserDAO
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.retrofit.model.Result
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.dto.AllBankListDTO
import com.it.postman.dto.BankInfoDTO
import com.it.postman.dto.CardDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.util.ProgressRequestBody

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ProgressRequestBody.UploadCallbacks so upload progress and completion can be
 * forwarded as LiveDataResult objects to the listener set in updateData.
 */
class UpdateDataModel(): ProgressRequestBody.UploadCallbacks{

    /**
     * Set on each updateData call and read by the upload callbacks; a later call replaces it, so
     * progress goes to whichever listener was set last.
     */
    private var  dataListener: OnDataListener? = null

    /** Get local data observable  */
    @Volatile
    private var dataObservable: Observable<Result>? = null
    /**
     * One instance shared by onProgressUpdate and onFinish, so each report changes and re-sends
     * the same object; a listener that keeps a reference sees later changes.
     */
    private val progressResult = LiveDataResult()
    /**
     * Marks the shared result as successful but incomplete and carries the percentage; for
     * example, 40 gives success=true, isComplete=false, progress=40.
     */
    override fun onProgressUpdate(percentage: Int) {
        try {
            progressResult.success = true
            progressResult.isComplete = false
            progressResult.progress = percentage
            // If updateData has not run yet, dataListener is null, the !! throws, and the catch
            // below only prints the trace.
            this.dataListener!!.onFetchData(progressResult)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onError() {}

    /**
     * Flips isComplete to true on the same shared object and leaves the last progress value in
     * place.
     */
    override fun onFinish() {
        try {
            progressResult.success = true
            progressResult.isComplete = true
            this.dataListener!!.onFetchData(progressResult)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Wraps a Retrofit call in an Observable that enqueues it on subscribe and turns the outcome
     * into one emission: the parsed body on HTTP success, a Result built from the JSON error body
     * otherwise, or a status-500 Result when the call fails outright. An error body that cannot be
     * parsed as JSON leads to onError instead. No onComplete is sent, so subscribers in updateData
     * see just onNext or onError.
     */
    private fun getDataObservable(call: Call<Result>): Observable<Result> {

        // When the field holds no Observable, a new one is built for this call and returned
        // directly from the synchronized block.
        if (this.dataObservable == null) {
            // Locks on the UpdateDataViewModel class object while the Observable is created; the
            // network call itself starts later, when something subscribes.
            return synchronized(UpdateDataViewModel::class) {
                Observable.create(ObservableOnSubscribe<Result> { emitter ->
                    try {
                        // enqueue runs the request asynchronously; a Retrofit Call can be enqueued
                        // only once, so a second subscription to the same Observable throws and
                        // lands in the catch below.
                        call.enqueue(object : Callback<Result> {
                            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                                // A null response would throw here, outside the try that follows.
                                val responseBody: Result? = response!!.body()
                                try {
                                    // isSuccessful means an HTTP code in 200..299; a null body
                                    // then makes the !! throw, the outer catch only prints it, and
                                    // nothing is emitted.
                                    if (response.isSuccessful()) {
                                        emitter.onNext(responseBody!!)
                                    } else {
                                        // Keys missing from the error JSON leave the new Result's
                                        // defaults in place; for example, {"message":"Email
                                        // taken","status":409} emits a Result with statusCode 409,
                                        // which sendResult later maps to errorType 400.
                                        val errorBody = response.errorBody()
                                        // string() reads and consumes the body, so it can be read
                                        // only once.
                                        val errorResponse = errorBody!!.string()
                                        try {
                                            val result = Result()
                                            val errorJsonObject = JSONObject(errorResponse)
                                            if (errorJsonObject.has("message")) {
                                                result.message = errorJsonObject.getString("message")
                                            }
                                            if (errorJsonObject.has("status")) {
                                                result.statusCode = errorJsonObject.getInt("status")
                                            }
                                            // Emitted as a normal item, so non-2xx responses reach
                                            // the onNext handlers in updateData, not onError.
                                            emitter.onNext(result)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            // Unparseable error text is signalled as a bare
                                            // Throwable; every subscriber in updateData turns it
                                            // into errorType 404 with success false.
                                            emitter.onError(Throwable())
                                            emitter.isDisposed
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // Network-level failures such as timeouts or lost connections are
                            // logged and reported as a normal emission with status 500, which
                            // sendResult maps to errorType 404.
                            override fun onFailure(call: Call<Result>, t: Throwable) {
                                // Logs under the anonymous callback's class name, then prints the
                                // failed request through ApiClient.
                                val tag = javaClass.getName()
                                val request: Request = call.request()

                                ApiClient.printRequest(tag, request)
                                ApiClient.log(tag, "onFailure-----------------")
                                ApiClient.log(tag, "MESSAGE: " + t.message)
                                t.printStackTrace()
                                val result = Result()
                                result.message = "Whoops! Something is happen unexpectedly. Please try again."
                                result.statusCode = 500
                                emitter.onNext(result)
                            }
                        })
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                })
            }
        }

        return this.dataObservable!!
    }

    /**
     * Turns a parsed ResultDTO into the LiveDataResult the listener receives, choosing errorType
     * by statusCode; only 200 and 2 set success to true. For example, 409 gives errorType 400 with
     * the DTO attached, 500 gives errorType 404 with just the message, and 302 falls to the last
     * branch with errorType -1. requestType echoes the case so the listener can tell responses
     * apart.
     */
    private fun sendResult(result: ResultDTO, requestType: String = ""): LiveDataResult {
        val dataResult = LiveDataResult()
        dataResult.requestType = requestType
        // Not-found and server errors share errorType 404 and carry no result object.
        if (result.statusCode == 404 || result.statusCode == 500) {
            dataResult.errorType = 404
            dataResult.message = result.message
            return dataResult
        }  else if (result.statusCode == -1) {
            // -1 is passed through as its own errorType, the same value the fallback branch gives
            // unrecognized statuses.
            dataResult.errorType = -1
            dataResult.message = result.message
            return dataResult
        } else if (result.statusCode == 400 || result.statusCode == 204 || result.statusCode == 409 || result.statusCode == 400) {
            dataResult.result = result
            dataResult.errorType = 400
            dataResult.message = result.message
            return dataResult
        } else  if (result.statusCode == 200 || result.statusCode == 2) {
            dataResult.success = true
            dataResult.errorType = result.statusCode
            dataResult.result = result
            dataResult.message = result.message
        } else {
            dataResult.errorType = -1
            dataResult.message = result.message
            return dataResult
        }

        return dataResult

    }

    /**
     * Stores the listener, selects the ApiInterface call for case, and reports each handled
     * outcome as a LiveDataResult. Cases that need their own parsing subscribe inside their branch
     * and return early; the rest only yield a Call and share the subscription after the when. An
     * exception thrown while building the request, such as a missing map key hitting !!, is caught
     * at the end and printed without notifying the listener.
     */
    fun updateData(values: HashMap<String, String>, case: String, apiService: ApiInterface, listener: OnDataListener) {
        // Stored so the upload progress callbacks above reach the same listener.
        this.dataListener = listener
        // Used for the error and unmatched-case reports; success paths build fresh results through
        // sendResult.
        val dataResult = LiveDataResult()
        dataResult.requestType = case
        try {
            val call: Call<Result>
            // Branches that return early never assign call; only branches ending in a bare
            // ApiInterface call feed the shared subscription below.
            call = when (case) {
                "multi-part-upload-file" -> {
                    // Expects profile_image to be a local file path and type to be present; either
                    // key missing throws at !! and is caught by the outer catch.
                    val profileFilePath = values["profile_image"]!!
                    val file = File(profileFilePath)
                    val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
                    val profilePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
                    val param = values["type"]!!
                    // Both subscribeOn and observeOn use the io scheduler, so listener callbacks
                    // run on a background thread and must move to the main thread before touching
                    // views.
                    getDataObservable(apiService.addImage(param, profilePart))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            // The Result is re-serialized with Gson so the DAO can
                                            // parse the JSON text into its own ResultDTO shape.
                                            val parsedJson = Gson().toJson(it)
                                            listener.onFetchData(sendResult(UserDAO().imageUploadParse(parsedJson), case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "paystack-bankList" -> {
                    // The token is the call's only argument; on 200, the entire response is
                    // deserialized as AllBankListDTO.
                    getDataObservable(apiService.getBankList(values.get("token")!!))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = { it.printStackTrace()
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            // Maps the whole response JSON, not a nested field,
                                            // onto AllBankListDTO.
                                            result.data = Gson().fromJson(parsedJson, AllBankListDTO::class.java)
                                            listener.onFetchData(sendResult(result, case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "registration" -> {
                    // The whole values map is passed to the call; a 200 reply is parsed as a user
                    // by UserDAO.parseUser.
                    getDataObservable(apiService.userRegistration(values))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            listener.onFetchData(sendResult(UserDAO().parseUser(parsedJson), case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }


                "registration-temp" -> {
                    // Same flow as registration but through userRegistrationTemp; a 200 reply is
                    // also parsed as a user.
                    getDataObservable(apiService.userRegistrationTemp(values))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            listener.onFetchData(sendResult(UserDAO().parseUser(parsedJson), case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "login-social" -> {
                    // Social login and the login case below follow the registration flow: 200 is
                    // parsed by UserDAO.parseUser, and any other status goes through sendResult
                    // with its raw code.
                    getDataObservable(apiService.userSocialLogin(values))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            listener.onFetchData(sendResult(UserDAO().parseUser(parsedJson), case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "login" -> {
                    getDataObservable(apiService.login(values))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = { 
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            listener.onFetchData(sendResult(UserDAO().parseUser(parsedJson), case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "add-rating" -> {
                    // From here, most branches only choose a Call: each reads token from values,
                    // and passes the map itself, token included, as the request fields.
                    apiService.addRatings(values.get("token")!!,values)
                }

                "edit-profile" -> {
                    apiService.editProfile(values.get("token")!!, values)
                }

                "add-social-profile" -> {
                    apiService.addSocialProfile(values.get("token")!!, values)
                }

                "add-bankInfo" -> {
                    apiService.addBankInfo(values.get("token")!!, values)
                }

                "send-payment-request" -> {
                    apiService.sendPaymentRequest(values.get("token")!!, values)
                }

                "stripe-payment" -> {
                    apiService.stripePayment(values.get("token")!!, values)
                }

                "paystack-auth-charge" -> {
                    apiService.payStackAuthCharge(values.get("token")!!, values)
                }

                "unblock_user" -> {
                    apiService.unBlockUser(values.get("token")!!, values)
                }

                "block_user" -> {
                    apiService.blockUser(values.get("token")!!, values)
                }

                "/delete-chat" -> {
                    apiService.getDeleteChatHistory(values.get("token")!!, values)
                }

                "change-password" -> {
                    apiService.changePassword(values.get("token")!!, values)
                }

                "bank-info" -> {
                    // Unlike the shared subscription, only the nested result object of the
                    // response becomes BankInfoDTO.
                    getDataObservable(apiService.getBankInfo(values.get("token")!!))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            var json = JSONObject(parsedJson)
                                            // optJSONObject returns null instead of throwing when
                                            // result is absent or not an object.
                                            var result = json.optJSONObject("result").toString()
                                            var bankInfoDTO  = Gson().fromJson(result, BankInfoDTO::class.java)
                                            val resultDTO  = ResultDTO()
                                            resultDTO.statusCode = it.statusCode
                                            resultDTO.message = it.message
                                            resultDTO.data = bankInfoDTO
                                            listener.onFetchData(sendResult(resultDTO, case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "send-otp" -> {
                    // send-otp and new-password take no token argument; only the values map is
                    // passed.
                    apiService.sendOtp(values)
                }

                "new-password" -> {
                    apiService.updatePassword(values)
                }

                "forgot-password" -> {
                    // A 200 forgot-password reply is parsed through UserDAO.parseUser, like a
                    // login.
                    getDataObservable(apiService.forgotPassword(values))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = {
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            listener.onFetchData(sendResult(UserDAO().parseUser(parsedJson), case))
                                        } else {
                                            val result = ResultDTO()
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "add-card" -> {
                     // Card responses use the nested result object, read into CardDTO through a
                     // TypeToken.
                     getDataObservable(apiService.addCardStripe(values.get("token")!!, values))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribeBy(
                                    onError = { 
                                        dataResult.errorType = 404
                                        dataResult.success = false
                                        listener.onFetchData(dataResult)
                                    },
                                    onNext = {
                                        val result = ResultDTO()
                                        if (it.statusCode == 200) {
                                            val parsedJson = Gson().toJson(it)
                                            var json = JSONObject(parsedJson)
                                            var resultJson = json.optJSONObject("result").toString()
                                            var cardDTO  = Gson().fromJson<CardDTO>(resultJson, object : TypeToken<CardDTO>() {}.type)
                                               result.statusCode = it.statusCode
                                               result.message = it.message
                                               result.data = cardDTO
                                            listener.onFetchData(sendResult(result, case))
                                        } else {
                                            result.statusCode = it.statusCode
                                            result.message = it.message
                                            listener.onFetchData(sendResult(result, case))
                                        }
                                    }
                            )
                    return
                }

                "delete-card" -> {
                    apiService.deleteCardStripe(values.get("token")!!, values)
                }

                "support" -> {
                    apiService.support(values.get("token")!!, values)
                }

                "verify-paystack-payment" -> {
                    apiService.verifyPayment(values.get("token")!!, values)
                }

                "update-trip-status" -> {
                    apiService.updateTripStatus(values.get("token")!!, values)
                }

                "add-itinerary" -> {
                    apiService.addItinerary(values.get("token")!!, values)
                }

                "add-package" -> {
                    apiService.addPackage(values.get("token")!!, values)
                }

                "update-package" -> {
                    apiService.updatePackage(values.get("token")!!, values)
                }

                "delete-notification" -> {
                    apiService.deleteNotification(values.get("token")!!, values)
                }

                "update-package-status" -> {
                    apiService.updateOrderStatus(values.get("token")!!, values)
                }

                else -> {
                    // Unknown cases are reported at once with errorType 400 and no request is
                    // sent; the message is also copied into the nested result, so readers of
                    // either field see it.
                    dataResult.errorType = 400
                    dataResult.success = false
                    dataResult.message = "Update data case not matched by ".plus(case)
                    dataResult.result.message = dataResult.message
                    listener.onFetchData(dataResult)
                    return
                }
            }


            // Shared subscription for every branch that did not return: a 200 reply is parsed by
            // UrlDAO.parseCheck, and other statuses pass through sendResult unchanged. For
            // example, a 409 on add-rating arrives as a Result parsed from the error body and
            // reaches the listener with errorType 400 and the server's message.
            getDataObservable(call)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribeBy(
                            onError = {
                                dataResult.errorType = 404
                                dataResult.success = false
                                listener.onFetchData(dataResult)
                            },
                            onNext = {
                                if (it.statusCode == 200) {
                                    val parsedJson = Gson().toJson(it)
                                    listener.onFetchData(sendResult(UrlDAO().parseCheck(parsedJson), case))
                                } else {
                                    val result = ResultDTO()
                                    result.statusCode = it.statusCode
                                    result.message = it.message
                                    listener.onFetchData(sendResult(result, case))
                                }
                            }
                    )

        } catch (e: Exception) {
            // Reached for exceptions during request setup, such as a missing token key; the
            // listener gets no callback in that case.
            e.printStackTrace()
        }

    }


    /**
     * Single callback for upload progress, successes and every mapped error; requestType on
     * results built by updateData and sendResult tells which case they came from.
     */
    interface OnDataListener {
        fun onFetchData(result: LiveDataResult)
    }

    
}
