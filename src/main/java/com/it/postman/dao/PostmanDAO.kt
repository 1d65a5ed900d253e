/*
 * Turns raw JSON response strings into ResultDTO objects for three kinds of payload: postman
 * records, trips and packages (OrderDTO). Each public parse method reads the envelope fields
 * status and message, lets a meaningful error_response replace the message, then looks at result.
 * An object there goes to a single-item parser, and an array goes to a list parser that feeds each
 * element through that same single-item parser. The single-item parsers map the object with Gson
 * and mark success with statusCode 200, which the public methods check before storing the item.
 * Failures are not thrown to the caller; they come back as statusCode -1, with the stack trace
 * printed and the raw response in the message.
 */
package com.it.postman.dao

import android.text.TextUtils
import com.google.gson.Gson
import com.it.postman.dto.OrderDTO
import com.it.postman.dto.PostmanDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.TripDTO
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Class For Parsing Postman, Trip And Package Responses
 */

class PostmanDAO {

    /**
     * Starts from -1 and a generic message so that non-object input keeps a failure state; both
     * values are overwritten as soon as a JSON object is recognised. If the object has no status
     * key, optInt gives 0 rather than -1.
     */
    fun parsePostman(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        var jsonObject: JSONObject
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            // Peeking with JSONTokener tells an object from a top-level array or plain value
            // without building it. Empty or malformed input throws here and lands in the catch
            // below.
            if (JSONTokener(response).nextValue() is JSONObject) {
                jsonObject = JSONObject(response)
                resultDTO.statusCode = jsonObject.optInt("status")
                resultDTO.message = jsonObject.optString("message")
                if (jsonObject.has("error_response")) {
                    val errorResponse = jsonObject.optString("error_response")
                    // An error_response that is "", "{}" or "[]" counts as absent, so only a real
                    // payload such as {"error_response":"Invalid token"} replaces the message read
                    // from the message key.
                    if (!TextUtils.isEmpty(errorResponse) && !errorResponse.equals("{}", ignoreCase = true)
                        && !errorResponse.equals("[]", ignoreCase = true)
                    ) {
                        resultDTO.message = jsonObject.optString("error_response")
                    }
                }
                if (jsonObject.has("result")) {
                    // optString on a nested object or array returns its JSON text, which is
                    // tokenised again here to choose between the single and list paths. A result
                    // that is a string, number or boolean matches neither branch, so the envelope
                    // status and message stay and no data is set.
                    if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONObject) {
                        val data = jsonObject.optString("result")
                        val postmanDTO: PostmanDTO = parseSinglePostman(data)
                        // On success the envelope status is kept; on a mapping failure the item's
                        // -1 and its error message overwrite the envelope values.
                        if (postmanDTO.statusCode == 200) {
                            resultDTO.setData(postmanDTO)
                        } else {
                            resultDTO.statusCode = postmanDTO.statusCode
                            resultDTO.message = postmanDTO.message
                        }
                    } else if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONArray) {
                        val data = jsonObject.optString("result")
                        val postmanList: ArrayList<PostmanDTO> = parsePostmanList(data)
                        // An empty array, or one whose first element is not an object, yields an
                        // empty list; status becomes 400 while the envelope message is kept.
                        if (!postmanList.isEmpty()) {
                            resultDTO.setData(postmanList)
                        } else {
                            resultDTO.statusCode = 400
                        }
                    }
                }
            } else {
                resultDTO.statusCode = -1
                resultDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + response
            }
        } catch (e: Exception) {
            // The message appends the exception text and the whole raw response, so it can be
            // long.
            e.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + response
        }
        return resultDTO
    }

    /**
     * Maps one JSON object onto PostmanDTO with Gson and sets 200 only after the mapping succeeds.
     * The 200 is written onto the Gson-created instance, replacing the default built first.
     * Non-object input or a Gson failure returns that default instance with -1 and a message that
     * holds the raw text.
     */
    private fun parseSinglePostman(userInfo: String): PostmanDTO {
        var postmanDTO = PostmanDTO()
        postmanDTO.statusCode = -1
        postmanDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                postmanDTO = Gson().fromJson(userInfo, PostmanDTO::class.java)
                postmanDTO.statusCode = 200
            } else {
                postmanDTO.statusCode = -1
                postmanDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + userInfo
            }
        } catch (e: Exception) {
            e.printStackTrace()
            postmanDTO.statusCode = -1
            postmanDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + userInfo
        }
        return postmanDTO
    }

    /**
     * Builds the list in array order. Elements whose Gson mapping fails are still added with
     * statusCode -1, so a caller cannot treat every entry as valid. A non-object element makes the
     * cast throw ClassCastException, which ends the loop, and the entries added before it are
     * returned; for example [{...},{...},5] gives two items.
     */
    private fun parsePostmanList(userInfo: String): ArrayList<PostmanDTO> {
        val postmanList = ArrayList<PostmanDTO>()
        try {
            val jsonArray = JSONArray(userInfo)
            if (jsonArray.length() != 0) {
                var i = 0
                val l = jsonArray.length()
                while (i < l) {
                    val itemJson = jsonArray.get(i) as JSONObject
                    postmanList.add(parseSinglePostman(itemJson.toString()))
                    i++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return postmanList
    }

    /**
     * Follows the same flow as parsePostman, but for TripDTO. A non-empty trip list is stored
     * through resultDTO.list rather than setData, unlike the postman path.
     */
    fun parseTrips(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        var jsonObject: JSONObject
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                jsonObject = JSONObject(response)
                resultDTO.statusCode = jsonObject.optInt("status")
                resultDTO.message = jsonObject.optString("message")
                if (jsonObject.has("error_response")) {
                    val errorResponse = jsonObject.optString("error_response")
                    if (!TextUtils.isEmpty(errorResponse) && !errorResponse.equals("{}", ignoreCase = true)
                        && !errorResponse.equals("[]", ignoreCase = true)
                    ) {
                        resultDTO.message = jsonObject.optString("error_response")
                    }
                }
                if (jsonObject.has("result")) {
                    if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONObject) {
                        val data = jsonObject.optString("result")
                        val tripDTO: TripDTO = parseSingleTrip(data)
                        if (tripDTO.statusCode == 200) {
                            resultDTO.setData(tripDTO)
                        } else {
                            resultDTO.statusCode = tripDTO.statusCode
                            resultDTO.message = tripDTO.message
                        }
                    } else if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONArray) {
                        val data = jsonObject.optString("result")
                        val tripList: ArrayList<TripDTO> = parseTripList(data)
                        if (!tripList.isEmpty()) {
                            // The cast to ArrayList<Any> is unchecked. It succeeds at runtime
                            // because generic type arguments are erased, and the list built by
                            // parseTripList is assigned as is.
                            resultDTO.list = tripList as ArrayList<Any>
                        } else {
                            resultDTO.statusCode = 400
                        }
                    }
                }
            } else {
                resultDTO.statusCode = -1
                resultDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + response
        }
        return resultDTO
    }

    /**
     * Maps one trip object with Gson. The 200 marker is what parseTrips checks; any non-object or
     * failed input keeps -1 and a message that embeds the raw text.
     */
    private fun parseSingleTrip(userInfo: String): TripDTO {
        var tripDTO = TripDTO()
        tripDTO.statusCode = -1
        tripDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                tripDTO = Gson().fromJson(userInfo, TripDTO::class.java)
                tripDTO.statusCode = 200
            } else {
                tripDTO.statusCode = -1
                tripDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + userInfo
            }
        } catch (e: Exception) {
            e.printStackTrace()
            tripDTO.statusCode = -1
            tripDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + userInfo
        }
        return tripDTO
    }

    /**
     * Has the same partial-result behaviour as parsePostmanList. Failed items stay in the list
     * with -1, and a non-object element stops the loop, keeping the earlier entries.
     */
    private fun parseTripList(userInfo: String): ArrayList<TripDTO> {
        val tripList = ArrayList<TripDTO>()
        try {
            val jsonArray = JSONArray(userInfo)
            if (jsonArray.length() != 0) {
                var i = 0
                val l = jsonArray.length()
                while (i < l) {
                    val itemJson = jsonArray.get(i) as JSONObject
                    tripList.add(parseSingleTrip(itemJson.toString()))
                    i++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return tripList
    }


    /**
     * Follows the same flow as parseTrips, for OrderDTO items. It also copies open_request_count
     * into count, which is 0 when the key is missing or not numeric.
     */
    fun parsePackage(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        var jsonObject: JSONObject
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                jsonObject = JSONObject(response)
                resultDTO.statusCode = jsonObject.optInt("status")
                resultDTO.message = jsonObject.optString("message")
                resultDTO.count = jsonObject.optInt("open_request_count")
                if (jsonObject.has("error_response")) {
                    val errorResponse = jsonObject.optString("error_response")
                    if (!TextUtils.isEmpty(errorResponse) && !errorResponse.equals("{}", ignoreCase = true)
                        && !errorResponse.equals("[]", ignoreCase = true)
                    ) {
                        resultDTO.message = jsonObject.optString("error_response")
                    }
                }
                if (jsonObject.has("result")) {
                    if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONObject) {
                        val data = jsonObject.optString("result")
                        val orderDTO: OrderDTO = parseSinglePackage(data)
                        if (orderDTO.statusCode == 200) {
                            resultDTO.setData(orderDTO)
                        } else {
                            resultDTO.statusCode = orderDTO.statusCode
                            resultDTO.message = orderDTO.message
                        }
                    } else if (JSONTokener(jsonObject.optString("result")).nextValue() is JSONArray) {
                        val data = jsonObject.optString("result")
                        val packageList: ArrayList<OrderDTO> = parsePackageList(data)
                        if (!packageList.isEmpty()) {
                            resultDTO.list = packageList as ArrayList<Any>
                        } else {
                            resultDTO.statusCode = 400
                        }
                    }
                }
            } else {
                resultDTO.statusCode = -1
                resultDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + response
        }
        return resultDTO
    }

    /**
     * Gson errors are caught by the inner handler without a stack trace being printed. The outer
     * catch is therefore reached only when tokenising the input fails, for example on an empty
     * string.
     */
    private fun parseSinglePackage(response: String): OrderDTO {
        var orderDTO = OrderDTO()
        orderDTO.statusCode = -1
        orderDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                try {
                    orderDTO = Gson().fromJson(response, OrderDTO::class.java)
                    orderDTO.statusCode = 200
                } catch (e: Exception) {
                    orderDTO.statusCode = -1
                    orderDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + response
                }
            } else {
                orderDTO.statusCode = -1
                orderDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            orderDTO.statusCode = -1
            orderDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + response
        }
        return orderDTO
    }

    /**
     * Partial lists and failed items behave as in parsePostmanList, with each element routed
     * through parseSinglePackage.
     */
    private fun parsePackageList(userInfo: String): ArrayList<OrderDTO> {
        val packageList = ArrayList<OrderDTO>()
        try {
            val jsonArray = JSONArray(userInfo)
            if (jsonArray.length() != 0) {
                var i = 0
                val l = jsonArray.length()
                while (i < l) {
                    val itemJson = jsonArray.get(i) as JSONObject
                    packageList.add(parseSinglePackage(itemJson.toString()))
                    i++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return packageList
    }
}
