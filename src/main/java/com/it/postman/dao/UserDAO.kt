/*
 * Turns raw server response strings into ResultDTO objects for user profiles, image uploads,
 * notifications, reviews, chat partner lists and chat history. Each public parse method follows
 * one pattern: start from status -1 with a generic failure message, accept only a JSON object,
 * copy its status and message, let a non-empty error_response replace the message, then hand the
 * result value to a private helper. Helpers that build single items report success through their
 * own statusCode, which the caller copies on failure. List helpers swallow errors and return
 * whatever they built. Parsing exceptions never escape: they are printed and turned into status
 * -1, with the raw response appended to the message.
 */
package com.it.postman.dao

import android.text.TextUtils
import com.google.gson.Gson
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.utils.Constants
import com.it.postman.chat.utils.DateUtilsApp
import com.it.postman.dto.NotificationDTO
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.ReviewDTO
import com.it.postman.dto.UserDTO
import com.it.postman.util.Utilities
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Holds no fields, so one instance can serve any number of calls; each method builds its own JSON
 * or Gson objects.
 */
class UserDAO{
    /**
     * Returns the server status and message, with data holding a UserDTO only when parseUserInfo
     * reports 200. Otherwise the helper's -1 and error text replace the server's values, so a
     * response with status 200 but a malformed result still ends as -1.
     */
    fun parseUser(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            // JSONTokener.nextValue reads only the first value, so a body that is a JSON array,
            // string or number takes the else branch instead of throwing; text that is not valid
            // JSON throws and lands in the catch.
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)

                // optInt and optString never throw: a missing status becomes 0 and a missing
                // message becomes an empty string.
                resultDTO.statusCode = json.optInt("status")
                resultDTO.message = json.optString("message")

                if (json.has("error_response")) {
                    // The server's error_response replaces message only when it holds real text;
                    // an empty string, an empty object {} or an empty array [] leaves message as
                    // it is. Example: error_response "Invalid token" replaces message "Failed".
                    if (!TextUtils.isEmpty(json.optString("error_response")) && !json.optString("error_response").equals("{}", ignoreCase = true) && !json.optString("error_response").equals("[]", ignoreCase = true)) {
                        resultDTO.message = json.optString("error_response")
                    }
                }

                if (json.has("result")) {

                    // The result object is passed on as text and parsed a second time by
                    // parseUserInfo, which returns a UserDTO carrying its own status.
                    val result = parseUserInfo(json.optString("result"))
                    if (result.statusCode == 200) resultDTO.data = result else {
                        resultDTO.statusCode = result.statusCode
                        resultDTO.message = result.message
                    }
                }
            } else {
                resultDTO.statusCode = -1
                // The raw response is appended so the message shows the text that could not be
                // read.
                resultDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return resultDTO
    }

    /**
     * Maps one user JSON object onto a new UserDTO. statusCode becomes 200 only at the last step,
     * so an exception part way through, such as a travel_by value that is not an array of objects,
     * leaves -1 and an error message that parseUser copies to its caller.
     */
    private fun parseUserInfo(userInfo: String): UserDTO {
        val userDTO = UserDTO()
        userDTO.statusCode = -1
        userDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                val json = JSONObject(userInfo)

                // Keys read with optString and no has check always get a value, which is an empty
                // string when the key is absent.
                userDTO.id = json.optString("id")
                userDTO.userKey = json.optString("user_id")
                userDTO.token = json.optString("token")
                userDTO.email = json.optString("email")
                userDTO.mobile = json.optString("mobile_number")
                userDTO.countryCode = json.optString("country_code")
                // Names are stripped of spaces and control characters (anything at or below ' ')
                // before Utilities.upperCaseFirst. The full name joins the two parts with one
                // space, so two missing names give a name of a single space.
                userDTO.firstName = Utilities.upperCaseFirst(json.optString("first_name").trim { it <= ' ' })
                userDTO.lastName = Utilities.upperCaseFirst(json.optString("last_name").trim { it <= ' ' })
                userDTO.name = userDTO.firstName + " " + userDTO.lastName
                userDTO.image = json.optString("image")
                userDTO.userType = json.optString("user_type")

                userDTO.city = json.optString("city")
                userDTO.state = json.optString("state")
                userDTO.location = json.optString("location")
                userDTO.country = json.optString("country")
                userDTO.stateId = json.optString("stateId")
                userDTO.countryId = json.optString("countryId")
                userDTO.about = json.optString("about")

                userDTO.streetNo = json.optString("apt_floor")
                userDTO.postalCode = json.optString("postal_code")

                // Fields guarded by has keep whatever UserDTO starts with when the key is absent,
                // unlike the unguarded reads above, which are overwritten with an empty string.
                if (json.has("verify_id_status"))
                    userDTO.verifyIdStatus = json.optString("verify_id_status")
                if (json.has("facebook_id"))
                    userDTO.facebookId = json.optString("facebook_id")
                if (json.has("linkedIn_id"))
                    userDTO.linkedInId = json.optString("linkedIn_id")
                if (json.has("verify_id"))
                    userDTO.verifyId = json.optString("verify_id")
                if (json.has("status"))
                    userDTO.status = json.optString("status")
                if (json.has("social_key"))
                    userDTO.socialKey = json.optString("social_key")
                if (json.has("companyName"))
                    userDTO.companyName = json.optString("companyName")
                if (json.has("bus_user_type"))
                    userDTO.busUserType = json.optString("bus_user_type")
                if (json.has("bank_id"))
                    userDTO.bankId = json.optString("bank_id")
                if (json.has("member_id"))
                    userDTO.memberId = json.optString("member_id")
                if (json.has("BVN_number")){
                    userDTO.bvnNumber = json.optString("BVN_number")
                }

                // These two counts are read without a has check and become 0 when absent.
                userDTO.requestCount = json.optInt("request_count")
                userDTO.openRequestCount = json.optInt("open_request_count")
                if (json.has("chat_count"))
                    userDTO.chatCount = json.optInt("chat_count")
                if(json.has("notification_count"))
                    userDTO.notificationCount = json.optInt("notification_count")
                if(json.has("notification_status"))
                    userDTO.notificationStatus = json.optString("notification_status")

                if (json.has("customer_rating_count"))
                    userDTO.customerReview = json.optInt("customer_rating_count")
                if (json.has("customer_average_rating"))
                    // Because of these guards, an absent rating keeps the UserDTO default instead
                    // of NaN, which optDouble returns for a missing or non-numeric key.
                    userDTO.customerRatings = json.optDouble("customer_average_rating")
                if (json.has("total_customer_package"))
                    userDTO.customerTotalOrder = json.optInt("total_customer_package")

                if (json.has("courier_rating_count"))
                    userDTO.postmanReview = json.optInt("courier_rating_count")
                if (json.has("courier_average_rating"))
                    userDTO.postmanRatings = json.optDouble("courier_average_rating")
                if (json.has("total_postman_package"))
                    userDTO.postmanTotalOrder = json.optInt("total_postman_package")


                // optJSONArray yields null when travel_by is not an array, so length() throws and
                // the whole user parse ends in the catch. Each element must also be an object, or
                // the cast throws the same way. Entries are appended to travelBy, so its contents
                // start from whatever list UserDTO holds.
                if (json.has("travel_by")) {
                    val jsonArray = json.optJSONArray("travel_by")
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        val jsonObject = jsonArray.get(i) as JSONObject
                        val data = UserDTO.TravelByDto()
                        data.travelType = jsonObject.optString("travel_type")
                        userDTO.travelBy.add(data)
                    }
                }
                // social_profile is read after facebook_id and linkedIn_id, so a matching entry
                // here overwrites those values, and when several entries share a social_type the
                // last one wins. Types other than facebook and linked_in are ignored.
                if (json.has("social_profile")) {
                    val jsonArray = json.optJSONArray("social_profile")
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        val jsonObject = jsonArray.get(i) as JSONObject
                        if (jsonObject.optString("social_type") == "facebook") {
                            userDTO.facebookId = jsonObject.optString("social_link")
                        } else if (jsonObject.optString("social_type") == "linked_in") {
                            userDTO.linkedInId = jsonObject.optString("social_link")
                        }
                    }
                }
                // Unguarded, so a missing latitude or longitude becomes NaN, not 0.
                userDTO.latitude = json.optDouble("latitude")
                userDTO.longitude = json.optDouble("longitude")
                userDTO.deviceKey = json.optString("device_key")
                userDTO.notificationKey = json.optString("notification_key")
                userDTO.mobileVerificationCode = json.optString("mobile_verification_code")
                userDTO.currency = json.optString("currency")
                // Reached only when every read above succeeded; parseUser treats exactly 200 as
                // success.
                userDTO.statusCode = 200
            } else {
                userDTO.statusCode = -1
                userDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + userInfo
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            userDTO.statusCode = -1
            userDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + userInfo
        }

        return userDTO
    }

    /**
     * Reads the upload response the same way as parseUser, then takes the stored file name from
     * result.image. A result that is not an object makes optJSONObject return null and the call on
     * it throw, so the response ends as status -1. A result object without image leaves fileName
     * untouched, while status and message stay as the server sent them.
     */
    fun imageUploadParse(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)
                resultDTO.statusCode = json.optInt("status")
                resultDTO.message = json.optString("message")

                if (json.has("error_response")) {
                    if (!TextUtils.isEmpty(json.optString("error_response")) && !json.optString("error_response").equals("{}", ignoreCase = true) && !json.optString("error_response").equals("[]", ignoreCase = true)) {
                        resultDTO.message = json.optString("error_response")
                    }
                }

                if (json.has("result") && json.optJSONObject("result").has("image"))
                    resultDTO.fileName = json.optJSONObject("result").optString("image")

            } else {
                resultDTO.statusCode = -1
                resultDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return resultDTO
    }

    /**
     * Accepts a result that is either one notification object or an array of them, deciding by the
     * first token. An object goes to data if it parses. A non-empty array goes to list, while an
     * array that yields no items forces status 400 over the server's value. Any other result
     * value, such as a plain string, is ignored and the server status stands.
     */
    fun parseNotification(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)

                resultDTO.statusCode = json.optInt("status")
                resultDTO.message = json.optString("message")

                if (json.has("error_response")) {
                    if (!TextUtils.isEmpty(json.optString("error_response")) && !json.optString("error_response").equals("{}", ignoreCase = true) && !json.optString("error_response").equals("[]", ignoreCase = true)) {
                        resultDTO.message = json.optString("error_response")
                    }
                }

                if (json.has("result")) {

                    if (JSONTokener(json.optString("result")).nextValue() is JSONObject) {
                        val result =
                            parseSingleNotification(json.optString("result"))
                        if (result.statusCode == 200)
                            resultDTO.data = result
                        else {
                            resultDTO.statusCode = result.statusCode
                            resultDTO.message = result.message
                        }
                    } else if (JSONTokener(json.optString("result")).nextValue() is JSONArray) {
                        val result =
                            parseNotificationList(json.optString("result"))
                        if (result.isNotEmpty()) {
                            // The unchecked cast succeeds at runtime because generic element types
                            // are erased; it only lets the list be assigned to ResultDTO.list.
                            resultDTO.list = result as ArrayList<Any>
                        } else
                            resultDTO.statusCode = 400
                    }

                }

            } else {
                resultDTO.statusCode = -1
                resultDTO.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message =
                "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return resultDTO
    }

    /**
     * Lets Gson fill a NotificationDTO from the object text, then sets status 200 on that returned
     * instance. The DTO built on the first line is returned only on failure: a non-object value or
     * a Gson exception leaves it at -1, with the reason in message.
     */
    private fun parseSingleNotification(userInfo: String): NotificationDTO {
        val notificationDTO = NotificationDTO()
        notificationDTO.statusCode = -1
        notificationDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                val gson = Gson()
                return gson.fromJson(userInfo, NotificationDTO::class.java).also {
                    it.statusCode = 200
                }
            } else {
                notificationDTO.statusCode = -1
                notificationDTO.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + userInfo
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            notificationDTO.statusCode = -1
            notificationDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + userInfo
        }

        return notificationDTO
    }

    /**
     * Each element is turned back into text and parsed on its own. An element that is not an
     * object throws in the cast, which ends the loop, and the list keeps the items before it, so
     * [obj, 5, obj] yields one entry. Items that Gson could not read are still added, with status
     * -1.
     */
    private fun parseNotificationList(userInfo: String): ArrayList<NotificationDTO> {
        val list: ArrayList<NotificationDTO> = ArrayList()
        try {
            val json = JSONArray(userInfo)
            if (json.length() != 0)
                for (i in 0 until json.length()) {
                    val obj = json[i] as JSONObject
                    list.add(parseSingleNotification(obj.toString()))
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Follows the same flow as parseNotification, but for ReviewDTO: an object result becomes
     * data, a non-empty array becomes list, and an array that yields nothing forces status 400.
     */
    fun parseReviewByYou(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)

                resultDTO.statusCode = json.optInt("status")
                resultDTO.message = json.optString("message")

                if (json.has("error_response")) {
                    if (!TextUtils.isEmpty(json.optString("error_response")) && !json.optString("error_response").equals("{}", ignoreCase = true) && !json.optString("error_response").equals("[]", ignoreCase = true)) {
                        resultDTO.message = json.optString("error_response")
                    }
                }

                if (json.has("result")) {

                    if (JSONTokener(json.optString("result")).nextValue() is JSONObject) {
                        val result =
                            parseSingleReviewByYou(json.optString("result"))
                        if (result.statusCode == 200)
                            resultDTO.data = result
                        else {
                            resultDTO.statusCode = result.statusCode
                            resultDTO.message = result.message
                        }
                    } else if (JSONTokener(json.optString("result")).nextValue() is JSONArray) {
                        val result =
                            parseReviewByYouList(json.optString("result"))
                        if (result.isNotEmpty()) {
                            resultDTO.list = result as ArrayList<Any>
                        } else
                            resultDTO.statusCode = 400
                    }

                }

            } else {
                resultDTO.statusCode = -1
                resultDTO.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message =
                "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return resultDTO
    }

    /**
     * Gson maps the object into a ReviewDTO marked 200. On a non-object value or a Gson exception,
     * the placeholder DTO with status -1 and the reason is returned instead.
     */
    private fun parseSingleReviewByYou(userInfo: String): ReviewDTO {
        val reviewDTO = ReviewDTO()
        reviewDTO.statusCode = -1
        reviewDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {
                val gson = Gson()
                return gson.fromJson(userInfo, ReviewDTO::class.java).also {
                    it.statusCode = 200
                }
            } else {
                reviewDTO.statusCode = -1
                reviewDTO.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + userInfo
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            reviewDTO.statusCode = -1
            reviewDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + userInfo
        }

        return reviewDTO
    }

    /**
     * Behaves like parseNotificationList: the first non-object element stops the loop, keeping the
     * reviews parsed before it.
     */
    private fun parseReviewByYouList(userInfo: String): ArrayList<ReviewDTO> {
        val list: ArrayList<ReviewDTO> = ArrayList()
        try {
            val json = JSONArray(userInfo)
            if (json.length() != 0)
                for (i in 0 until json.length()) {
                    val obj = json[i] as JSONObject
                    list.add(parseSingleReviewByYou(obj.toString()))
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * An object result is expected to hold chat_list and block_list, which go to list and subList;
     * unlike the array case, empty lists here do not change the status. A bare array result goes
     * to list, with status 400 when it parses to nothing.
     */
    fun parseChatUser(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)

                resultDTO.statusCode = json.optInt("status")
                resultDTO.message = json.optString("message")

                if (json.has("error_response")) {
                    if (!TextUtils.isEmpty(json.optString("error_response")) && !json.optString("error_response").equals("{}", ignoreCase = true) && !json.optString("error_response").equals("[]", ignoreCase = true)) {
                        resultDTO.message = json.optString("error_response")
                    }
                }

                if (json.has("result")) {

                    if (JSONTokener(json.optString("result")).nextValue() is JSONObject) {

                        // An absent chat_list or block_list gives an empty string, which
                        // JSONTokener rejects with an exception, so the whole response falls to
                        // the catch with status -1. A value that is present but not an array just
                        // leaves that list unset.
                        if (JSONTokener(json.optJSONObject("result").optString("chat_list")).nextValue() is JSONArray)
                            resultDTO.list = parseChatUserList(json.optJSONObject("result").optString("chat_list")) as ArrayList<Any>
                        if (JSONTokener(json.optJSONObject("result").optString("block_list")).nextValue() is JSONArray)
                            resultDTO.subList = parseChatUserList(json.optJSONObject("result").optString("block_list")) as ArrayList<Any>

                    } else if (JSONTokener(json.optString("result")).nextValue() is JSONArray) {
                        val result = parseChatUserList(json.optString("result"))
                        if (result.isNotEmpty()) {
                            resultDTO.list = result as ArrayList<Any>
                        } else
                            resultDTO.statusCode = 400
                    }

                }

            } else {
                resultDTO.statusCode = -1
                resultDTO.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message =
                "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return resultDTO
    }

    /**
     * Copies the chat partner fields that are present into a MessageDB: first_name goes to
     * userName and last_name goes to fromName, both trimmed. Unlike the Gson-based single parsers,
     * statusCode is not raised to 200 on success, and parseChatUserList adds the entry whatever
     * its status.
     */
    private fun parseSingleChatUser(response: String): MessageDB {
        val message = MessageDB()
        message.statusCode = -1
        message.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)

                if (json.has("first_name"))
                    message.userName = Utilities.upperCaseFirst(json.optString("first_name").trim { it <= ' ' })
                if (json.has("last_name"))
                    message.fromName = Utilities.upperCaseFirst(json.optString("last_name").trim { it <= ' ' })
                if (json.has("image"))
                    message.userImage = json.optString("image")
                if (json.has("msg_type"))
                    message.messageType = json.optString("msg_type")
                if (json.has("first_name"))
                    message.userType = json.optString("user_type")
                // id is kept as the text the server sent, whereas parseChatDTO converts it through
                // optInt.
                if (json.has("id"))
                    message.userId = json.optString("id")
                if (json.has("status"))
                    message.status = json.optString("status")
                if (json.has("datetime"))
                    message.dateTime = json.optString("datetime")
            } else {
                message.statusCode = -1
                message.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            message.statusCode = -1
            message.message =
                "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return message
    }

    /**
     * Stops at the first element that is not an object and returns the entries built so far; input
     * that is not a valid array yields an empty list rather than an error.
     */
    private fun parseChatUserList(userInfo: String): ArrayList<MessageDB> {
        val list: ArrayList<MessageDB> = ArrayList()
        try {
            val json = JSONArray(userInfo)
            if (json.length() != 0)
                for (i in 0 until json.length()) {
                    val obj = json[i] as JSONObject
                    list.add(parseSingleChatUser(obj.toString()))
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * When type is 1, result must be an array of message history entries, which are stored in
     * list. Any other type expects an object with chat_list and block_list, which go to list and
     * subList. In that case a non-object result makes optJSONObject return null and the call on it
     * throw, ending with status -1.
     */
    fun parseChat(response: String, type: Int = 0): ResultDTO {
        val resultDTO = ResultDTO()
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val json = JSONObject(response)

                resultDTO.statusCode = json.optInt("status")
                resultDTO.message = json.optString("message")

                if (json.has("error_response")) {
                    if (!TextUtils.isEmpty(json.optString("error_response")) && !json.optString("error_response").equals("{}", ignoreCase = true) && !json.optString("error_response").equals("[]", ignoreCase = true)) {
                        resultDTO.message = json.optString("error_response")
                    }
                }

                if (json.has("result")) {

                    if (type == 1) {
                        resultDTO.list = parseChatList(json.optString("result"), type)
                    } else {
                        // The text comparison skips only a list written exactly as []. An absent
                        // key gives an empty string, which parseChatList turns into an empty list,
                        // so list is still set.
                        if (json.optJSONObject("result").optString("chat_list") != "[]")
                            resultDTO.list = parseChatList(json.optJSONObject("result").optString("chat_list"))
                        if (json.optJSONObject("result").optString("block_list") != "[]")
                            resultDTO.subList = parseChatList(json.optJSONObject("result").optString("block_list"))
                    }

                }

            } else {
                resultDTO.statusCode = -1
                resultDTO.message =
                    "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : $response"
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message =
                "Whoops! Something is happen unexpectedly. Exception in data parsing.\n" + ex.message + "\nResponse : " + response
        }

        return resultDTO
    }

    /**
     * Returns an empty list unless events is a JSON array. getString gives each element's JSON
     * text, which the history parser or the summary parser, chosen by type, reads again. An
     * exception stops the loop and keeps the entries already added.
     */
    private fun parseChatList(events: String, type: Int = 0): ArrayList<Any> {
        val eventsList = ArrayList<Any>()


        try {
            if (JSONTokener(events).nextValue() is JSONArray) {

                val eventsJsonArray: JSONArray = JSONArray(events)

                if (type == 1) {
                    for (i in 0 until eventsJsonArray.length()) {
                        val string = eventsJsonArray.getString(i)

                        eventsList.add(parseChatHistoryDTO(string))
                    }
                } else {
                    for (i in 0 until eventsJsonArray.length()) {
                        val string = eventsJsonArray.getString(i)
                        eventsList.add(parseChatDTO(string))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return eventsList
    }

    /**
     * Builds a conversation summary. Errors are only printed, so a failed parse returns a
     * MessageDB holding whatever was set before the failure.
     */
    private fun parseChatDTO(userInfo: String): MessageDB {
        var message = MessageDB()
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {

                val json = JSONObject(userInfo)

                // optInt turns a missing or non-numeric id into 0, so userId becomes "0"; a
                // numeric string such as "42" becomes "42".
                message.userId = json.optInt("id").toString()
                // Names are not trimmed here, and a missing last name still leaves a trailing
                // space after the first name.
                message.userName = Utilities.upperCaseFirst(json.optString("first_name")) + " " + Utilities.upperCaseFirst(json.optString("last_name"))
                message.userImage = json.optString("image")
                message.message = json.optString("last_message")
                message.dateTime = json.optString("datetime")

            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }

        return message
    }

    /**
     * Maps one stored message into a MessageDB. from_name fills userName, while to_id and to_image
     * fill userId and userImage; from_id fills fromId and to_name fills fromName. Errors are only
     * printed, so the entry is returned as filled so far.
     */
    private fun parseChatHistoryDTO(userInfo: String): MessageDB {
        var message = MessageDB()
        try {
            if (JSONTokener(userInfo).nextValue() is JSONObject) {

                val json = JSONObject(userInfo)

                if (json.has("uuid"))
                    message.uuId = json.optString("uuid")

                if (json.has("from_name"))
                    message.userName = Utilities.upperCaseFirst(json.optString("from_name"))
                if (json.has("to_image"))
                    message.userImage = json.optString("to_image")
                if (json.has("to_id"))
                    message.userId = json.optString("to_id")
                if (json.has("from_id"))
                    message.fromId = json.optString("from_id")
                if (json.has("to_name"))
                    message.fromName = Utilities.upperCaseFirst(json.optString("to_name"))
                // msg_type must be read before message, because the branch below chooses the
                // target field from it.
                if (json.has("msg_type"))
                    message.messageType = json.optString("msg_type")
                if (json.has("message")) {
                    // Text messages put their body in message, and every other type stores it in
                    // fileName. The read uses Constants.PN_MESSAGE as the key; getString throws if
                    // that key is missing, and the catch then returns a partly filled entry.
                    if (message.messageType == Constants.MESSAGE_TYPE_TEXT)
                        message.message = json.getString(Constants.PN_MESSAGE)
                    else
                        message.fileName = json.getString(Constants.PN_MESSAGE)

                }
                // Entries without is_sent are treated as unread.
                if (json.has("is_sent")) {
                    message.status = json.optString("is_sent")
                } else {
                    message.status = Constants.STATUS_UNREAD
                }

                var date = Date()

                if (json.has(Constants.PN_DATE_TIME)) {
                    // an unparsable date falls back to the current time
                    date = DateUtilsApp.parseDate(json.getString(Constants.PN_DATE_TIME)) ?: Date()
                    // dateTime holds epoch milliseconds as text, so a parsed Date whose time is
                    // 5000 gives "5000". Without the date key, dateTime is left as MessageDB sets
                    // it.
                    message.dateTime = date.time.toString() + ""
                }

            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }

        return message
    }

}
