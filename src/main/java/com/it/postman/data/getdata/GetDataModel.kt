/*
 * Fetches server data by a string case name: getData picks the ApiInterface call for that case,
 * wraps it with getDataObservable into an Observable of Result, and subscribes on an io thread. On
 * a 200 response, each handler builds a ResultDTO in one of two ways: through a PostmanDAO, UrlDAO
 * or UserDAO parser, or by re-serializing the Result with Gson and reading its "result" node into
 * a DTO or DTO list. For any other status it copies the status and message. Every outcome goes
 * through sendResult, which maps the status code to a LiveDataResult tagged with the case name,
 * and then to the OnDataListener. The listener usually runs on an io thread, so the receiver must
 * move any UI work to the main thread itself.
 */
package com.it.postman.data.getdata

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.postman.BaseFragment
import com.it.postman.dao.PostmanDAO
import com.it.postman.dao.UrlDAO
import com.it.postman.dao.UserDAO
import com.it.postman.data.retrofit.model.LiveDataResult
import com.it.postman.data.retrofit.model.Result
import com.it.postman.data.retrofit.rest.ApiClient
import com.it.postman.data.retrofit.rest.ApiInterface
import com.it.postman.dto.AboutDTO
import com.it.postman.dto.CardDTO
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.StaticsDTO
import com.it.postman.dto.UtilityDTO
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each getData call issues at most one request and reports through the listener passed to it; the
 * two fields below are the only state kept between calls.
 */
class GetDataModel : BaseFragment() {

    @Volatile
    private var dataObservable: Observable<Result>? = null
    /**
     * Set to the listener of the most recent getData call.
     */
    private var dataListener: OnDataListener? = null

    // Wraps the Retrofit call in an Observable that emits a Result for success, HTTP errors and failures
    private fun getDataObservable(call: Call<Result>): Observable<Result> {
        // A new Observable is built only while the field is null; otherwise the stored instance is
        // returned as is and the call argument is not used.
        if (dataObservable == null) {
            // Locks on the GetDataViewModel class object, so building runs under a lock shared
            // with any other code that synchronizes on that same class.
            return synchronized(GetDataViewModel::class) {
                    // Observable.create is lazy: this block, and so the network request, runs only
                    // when something subscribes. A Retrofit Call can be enqueued only once, so
                    // each returned Observable supports a single subscription.
                    Observable.create<Result> { emitter ->

                        try {
                            // enqueue sends the request asynchronously and returns at once; one of
                            // the two callbacks later runs and emits the Result.
                            call.enqueue(object : Callback<Result> {
                                override fun onFailure(call: Call<Result>, t: Throwable) {
                                    // The tag is the name of this anonymous callback class and
                                    // groups the request dump and the failure lines in the log.
                                    val tag = javaClass.name
                                    ApiClient.printRequest(tag, call.request()!!)
                                    ApiClient.log(
                                        tag,
                                        "onFailure-----------------"
                                    )
                                    ApiClient.log(
                                        tag,
                                        "MESSAGE: " + t.message
                                    )
                                    // Transport failures, such as no network or a timeout, get a
                                    // fixed user message and status 500, which sendResult later
                                    // maps to errorType 404.
                                    val failureResult = Result()
                                    failureResult.message = "Whoops! Something is happen unexpectedly. Please try again."
                                    failureResult.statusCode = 500
                                    emitter.onNext(failureResult)
                                }

                                override fun onResponse(
                                    call: Call<Result>,
                                    response: Response<Result>
                                ) {
                                    // Read before the branch; for a non-2xx response it is null
                                    // and the error body is used instead.
                                    val data = response.body()

                                    try {
                                        if (response.isSuccessful) {
                                            // If a 2xx response has no body, data is null and the
                                            // !! throws. The outer catch logs it and no Result is
                                            // emitted for this request, so the listener is not
                                            // called.
                                            emitter.onNext(data!!)
                                        } else {
                                            // A response body can be read only once, so its text
                                            // is kept here for the JSON parse. When the parse
                                            // works, the server's own message and status replace
                                            // the HTTP ones.
                                            val errorBody = response.errorBody()!!.string()
                                            try {
                                                val errorResult = Result()
                                                // Example: a body {"message":"Token
                                                // expired","status":401} gives message Token expired
                                                // and statusCode 401; a key that is absent leaves
                                                // that field at the Result default.
                                                val jObjError = JSONObject(errorBody)
                                                if (jObjError.has("message")) {
                                                    errorResult.message = jObjError.getString("message")
                                                }
                                                if (jObjError.has("status")) {
                                                    errorResult.statusCode = jObjError.getInt("status")
                                                }
                                                emitter.onNext(errorResult)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                // A non-JSON error body, such as an HTML error page,
                                                // makes JSONObject throw, so the HTTP reason phrase
                                                // and code are used. For example, a 502 gives
                                                // statusCode 502 and, in sendResult, errorType -1.
                                                val fallbackResult = Result()
                                                fallbackResult.message = response.message()
                                                fallbackResult.statusCode = response.code()
                                                emitter.onNext(fallbackResult)
                                                emitter.isDisposed
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                        } catch (e: Exception) {
                            // Catches exceptions from enqueue itself, such as a Call that was
                            // already enqueued; they are only logged and nothing is emitted.
                            e.printStackTrace()
                        }

                    }
            }
        }
        return dataObservable!!
    }

    /**
     * Maps a ResultDTO status code to the LiveDataResult the listener sees. Only 200 sets success,
     * and the DTO is attached as result only for 200 and for the 400, 204 and 409 group.
     * requestType is empty when no case name is passed.
     */
    private fun sendResult(result: ResultDTO, requestType:String=""): LiveDataResult {
        val liveDataResult = LiveDataResult()
        liveDataResult.requestType = requestType
        // Not-found and server failures share errorType 404; the transport failure built in
        // getDataObservable with status 500 lands here too.
        if (result.statusCode == 404 || result.statusCode == 500) {
            liveDataResult.errorType = 404
            liveDataResult.message = result.message
        } else if (result.statusCode == -1) {
            liveDataResult.errorType = -1
            liveDataResult.message = result.message
        } else if (result.statusCode == 400 || result.statusCode == 204 || result.statusCode == 409) {
            liveDataResult.result = result
            liveDataResult.errorType = 400
            liveDataResult.message = result.message
        } else if (result.statusCode == 200) {
            liveDataResult.success = true
            liveDataResult.result = result
            liveDataResult.message = result.message

        } else {
            liveDataResult.errorType = -1
            liveDataResult.message = result.message
        }

        return liveDataResult

    }

    /**
     * Dispatches one request by case name and passes the whole values map to the API method. Most
     * cases also read values["token"]!!, while faq, page and about do not. If the token is
     * missing, the !! throws while the call is built, and the outer catch reports errorType 404.
     */
    fun getData(
        values: HashMap<String, String>,
        case: String,
        apiService: ApiInterface,
        listener: OnDataListener
    ) {

        dataListener = listener

        var datalist: Observable<Result>
        // Prepared up front with requestType set to case, so both the unmatched-case branch and
        // the outer catch can report with it.
        var fallbackResult = LiveDataResult()
        fallbackResult.requestType=case
        // The try covers only the synchronous part: choosing and building the call, then
        // subscribing. The subscribeBy handlers run later on an io thread, so an exception inside
        // them never reaches this catch.
        try {
            when (case) {
                "postman-detail" -> {
                    // subscribeOn starts the request from an io thread. observeOn delivers the
                    // Result to the handler on an io thread too, whatever thread Retrofit calls
                    // back on, so the listener runs off the main thread.
                    datalist = getDataObservable(apiService.getPostmanDetails(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    // A 200 is re-serialized to JSON for PostmanDAO.parsePostman, and the status
                    // of the DTO it returns decides the outcome in sendResult. This branch has no
                    // try, so if the parser throws, the listener is not called.
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            val json = Gson().toJson(result)
                            val postmanDAO = PostmanDAO()
                            listener.onFetchData(sendResult(postmanDAO.parsePostman(json), case))
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }


                "braintree-payment" -> {
                    // The verification response is parsed by UrlDAO.parseCheck; a parse exception
                    // is reported as status 409, which sendResult turns into errorType 400 with
                    // the server message.
                    datalist = getDataObservable(apiService.getBraintreePaymentVerification(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val urlDAO = UrlDAO()
                                listener.onFetchData(sendResult(urlDAO.parseCheck(json), case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }

                "trip-status", "package-status", "faq", "shipping-cost" -> {
                    // These four cases share one handler that reads the "result" array into
                    // UtilityDTO items. The inner else cannot be reached from here, but it lets
                    // Kotlin see datalist as assigned on every path.
                    when (case) {
                        "trip-status" -> {
                            datalist = getDataObservable(apiService.getMyTripStatus(values["token"]!!,values))
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        }
                        "package-status" -> {
                            datalist = getDataObservable(apiService.getMyPackageStatus(values["token"]!!,values))
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        }
                        "faq" -> {
                            // faq is sent without a token argument, so it works without
                            // values["token"].
                            datalist = getDataObservable(apiService.getFaqList(values))
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        }
                        "shipping-cost" -> {
                            datalist = getDataObservable(apiService.getShippingCost(values["token"]!!,values))
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        }
                        else -> {
                            datalist = getDataObservable(apiService.getMyPackageStatus(values["token"]!!,values))
                                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        }
                    }

                    // Example: a 200 whose "result" holds three items gives success true and a
                    // three-element list. A parse exception becomes 409, which gives errorType
                    // 400.
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                // TypeToken keeps the generic ArrayList<UtilityDTO> type that Gson
                                // needs to build the list elements; the JSON round trip exposes
                                // the "result" node of the serialized Result.
                                val type = object : TypeToken<ArrayList<UtilityDTO?>?>() {}.type
                                val dtoList: ArrayList<UtilityDTO> = Gson().fromJson(JSONObject(json).optJSONArray("result").toString(), type)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                // The list is stored under the Any element type that
                                // ResultDTO.list expects.
                                dto.list = dtoList as ArrayList<Any>
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }


                "nearby-postman" -> {
                    // Uses the same endpoint as nearby-trip; the two cases differ only in parsing,
                    // which here is parsePostman.
                    datalist = getDataObservable(apiService.getNearByTrip(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            val json = Gson().toJson(result)
                            val postmanDAO = PostmanDAO()
                            listener.onFetchData(sendResult(postmanDAO.parsePostman(json), case))
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "nearby-trip" -> {
                    // Parsed with parseTrips instead of the parsePostman used by nearby-postman.
                    datalist = getDataObservable(apiService.getNearByTrip(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            val json = Gson().toJson(result)
                            val postmanDAO = PostmanDAO()
                            listener.onFetchData(sendResult(postmanDAO.parseTrips(json), case))
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "trip-detail" -> {
                    datalist = getDataObservable(apiService.tripDetail(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        // Unlike the other trip cases, the try wraps both branches and the catch
                        // keeps result.statusCode. So a parse failure on a 200 still reaches
                        // sendResult as 200: success true, but without parsed trips.
                        try {
                            if (result.statusCode == 200) {
                                val json = Gson().toJson(result)
                                val postmanDAO = PostmanDAO()
                                listener.onFetchData(sendResult(postmanDAO.parseTrips(json), case))
                            } else {
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }

                    }
                }

                "trip-list" -> {
                    datalist = getDataObservable(apiService.getMyTrip(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        // No try here: if parseTrips throws on a 200, the listener is not called
                        // for this request.
                        if (result.statusCode == 200) {
                            val json = Gson().toJson(result)
                            val postmanDAO = PostmanDAO()
                            listener.onFetchData(sendResult(postmanDAO.parseTrips(json), case))
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }

                "package-list", "requests-list","open-requests-list" -> {

                   // Three list endpoints share PostmanDAO.parsePackage; only the call differs,
                   // and threading is applied once after the choice.
                   var packageObservable:Observable<Result>
                    when (case) {
                        "requests-list" -> {
                            packageObservable = getDataObservable(
                                apiService.getRequestList(
                                    values["token"]!!,
                                    values
                                )
                            )
                        }
                        "open-requests-list" -> {
                            packageObservable = getDataObservable(
                                apiService.getOpenRequestList(
                                    values["token"]!!,
                                    values
                                )
                            )
                        }
                        else -> {
                            packageObservable = getDataObservable(
                                apiService.getMyPackageList(
                                    values["token"]!!,
                                    values
                                )
                            )
                        }
                    }
                    // Threading is applied here rather than inside each branch; it behaves the
                    // same as the other cases.
                    datalist = packageObservable.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val postmanDAO = PostmanDAO()
                                listener.onFetchData(sendResult(postmanDAO.parsePackage(json), case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "statistics" -> {
                    datalist = getDataObservable(apiService.getStatics(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        // Reads the "result" object into a single StaticsDTO placed in dto.data
                        // instead of dto.list; a parse exception gives 409 and errorType 400.
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val staticsDTO:StaticsDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(),
                                    StaticsDTO::class.java)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.data =staticsDTO
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }

                "card-list" -> {
                    datalist = getDataObservable(apiService.getCardListStripe(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        // Same list flow as the utility cases, with CardDTO items taken from the
                        // top-level "result" array.
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val type = object : TypeToken<ArrayList<CardDTO?>?>() {}.type
                                val dtoList: ArrayList<CardDTO> = Gson().fromJson(JSONObject(json).optJSONArray("result").toString(), type)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.list = dtoList as ArrayList<Any>
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }

                "paystack/user/card-list" -> {
                    datalist = getDataObservable(apiService.getPaystackCardList(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val type = object : TypeToken<ArrayList<CardDTO?>?>() {}.type
                                // Here the cards sit one level deeper, under result.card_list, so
                                // the top-level array read used by card-list does not fit this
                                // response.
                                val dtoList: ArrayList<CardDTO> = Gson().fromJson(JSONObject(json).optJSONObject("result").optJSONArray("card_list").toString(), type)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.list = dtoList as ArrayList<Any>
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }


                "notification-list" -> {
                    datalist = getDataObservable(apiService.getNotificationList(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        // UserDAO.parseNotification builds the DTO; a parse exception is reported
                        // as 409, so the receiver gets errorType 400 with the server message.
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val userDAO = UserDAO()
                                listener.onFetchData(sendResult(userDAO.parseNotification(json), case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }

                "package-details" -> {
                    datalist = getDataObservable(apiService.getOrderDetails(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                // The "result" object becomes one OrderDTO in dto.data; a parse
                                // exception gives 409 and errorType 400.
                                val orderDTO:OrderDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(),
                                    OrderDTO::class.java)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.data = orderDTO
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "review-by-you", "ratings-review" -> {
                    // ratings-review calls getReviewAboutList and review-by-you calls
                    // getReviewList; both responses are parsed by parseReviewByYou.
                    var call =
                        if (case == "ratings-review") {
                            apiService.getReviewAboutList(values["token"]!!,values)
                        } else {
                            apiService.getReviewList(values["token"]!!,values)
                        }
                    datalist = getDataObservable(call)
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val userDAO = UserDAO()
                                listener.onFetchData(sendResult(userDAO.parseReviewByYou(json), case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // This catch keeps result.statusCode, so a 200 whose parse fails
                                // is still reported with success true and the unparsed DTO.
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "track-lat-long", "braintree-user-token" -> {
                    // Both cases read a single UtilityDTO from "result" into dto.data; only the
                    // endpoint differs.
                    var call =
                        if (case == "track-lat-long") {
                            apiService.getPostmanLocation(values["token"]!!,values)
                        } else {
                            apiService.getBrainTreeToken(values["token"]!!,values)
                        }
                    datalist = getDataObservable(call)
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val utilityDTO:UtilityDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(),
                                    UtilityDTO::class.java)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.data = utilityDTO
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "page" -> {
                    // Sent without a token, like faq and about.
                    datalist = getDataObservable(apiService.getPrivacy(values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val utilityDTO:UtilityDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(),
                                    UtilityDTO::class.java)
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.data = utilityDTO
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // The catch keeps the 200 status, so a parse failure still reports
                                // success true, with no data set.
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            val dto = ResultDTO()
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "user-chat-list" -> {
                    datalist = getDataObservable(apiService.getChatUserList(values["token"]!!,values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val userDAO = UserDAO()
                                // UserDAO.parseChatUser builds the DTO; a parse exception becomes
                                // 409 and errorType 400.
                                listener.onFetchData(sendResult(userDAO.parseChatUser(json), case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                dto.statusCode = 409
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }

                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                "about" -> {
                    // Sent without a token; the "result" object becomes one AboutDTO in dto.data.
                    datalist = getDataObservable(apiService.aboutUs(values))
                        .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    datalist.subscribeBy { result ->
                        val dto = ResultDTO()
                        if (result.statusCode == 200) {
                            try {
                                val json = Gson().toJson(result)
                                val aboutDTO:AboutDTO = Gson().fromJson(JSONObject(json).optJSONObject("result").toString(),
                                    AboutDTO::class.java)

                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                dto.data = aboutDTO
                                listener.onFetchData(sendResult(dto, case))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // As with page, a parse failure keeps the 200 status and reports
                                // success true without data.
                                dto.statusCode = result.statusCode
                                dto.message = result.message
                                listener.onFetchData(sendResult(dto, case))
                            }
                        } else {
                            dto.statusCode = result.statusCode
                            dto.message = result.message
                            listener.onFetchData(sendResult(dto, case))
                        }
                    }
                }
                else -> {
                    // An unknown case sends no request and reports errorType 400 at once, on the
                    // caller's thread. For example, case "faqs" gives the message Get data case
                    // not matched by faqs.
                    fallbackResult.errorType = 400
                    fallbackResult.success = false
                    fallbackResult.message = "Get data case not matched by $case"
                    // Also copies the message into the nested result object of the LiveDataResult.
                    fallbackResult.result!!.message = fallbackResult.message
                    listener.onFetchData(fallbackResult)
                }
            }
        } catch (e: Exception) {
            // Reached for exceptions raised while building or subscribing, such as a missing
            // token. It reports errorType 404 on the caller's thread, without setting a message.
            e.printStackTrace()
            fallbackResult.errorType = 404
            fallbackResult.success = false
            listener.onFetchData(fallbackResult)
        }

    }

    /**
     * One callback for every outcome. It runs on an io thread for request results, and on the
     * thread that called getData for an unmatched case or a synchronous error.
     */
    interface OnDataListener {
        fun onFetchData(result: LiveDataResult)
    }
}
