/*
 * Turns JSON text from the chat server into ResultDTO, UserDTO, MessageDB or a three-slot string
 * array for the chat code. Most parsers first use JSONTokener to check that the text is an object,
 * then parse it again with JSONObject and copy only the keys that are present. When an exception
 * is thrown, the parser prints it and returns null, except the upload parser, which returns its
 * array. parseResponse passes the "result" field as a string to parseUserInfo, and
 * parseMessageResponse passes it to parsePrivateMessages, so nested objects are parsed twice.
 * Times are stored as epoch milliseconds, and the current time is used when DateUtilsApp.parseDate
 * gives null.
 */
package com.it.postman.chat.utils

import android.util.Log
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.dto.ResultDTO
import com.it.postman.dto.UserDTO
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Date

class NodeJSDAO {
    /**
     * Returns null when the text is not a JSON object or cannot be parsed. Otherwise it always
     * returns a ResultDTO, even if the nested user data cannot be read.
     */
    fun parseResponse(json: String): ResultDTO? {
        try {
            val jsonTokener = JSONTokener(json)
            if (jsonTokener.nextValue() is JSONObject) {
                val resultDTO = ResultDTO()
                val jsonObject = JSONObject(json)
                // optInt gives 0 when "success" is missing or not numeric. A numeric string such
                // as "1" becomes 1.
                resultDTO.setStatusCode(jsonObject.optInt("success"))
                // optString gives "" when "result" is missing. parseUserInfo then fails inside its
                // own try and returns null, so the data is null. An object value comes back as its
                // JSON text and is parsed again.
                val userString = jsonObject.optString("result")
                val userDTO = parseUserInfo(userString)
                resultDTO.setData(userDTO)
                return resultDTO
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }


    /**
     * Unlike the other parsers it skips the tokener check, so a JSON array or a plain value makes
     * the JSONObject constructor throw, and null is returned.
     */
    fun parseLoginResponse(json: String): ResultDTO? {
        try {
            // Throws if the input is not a JSON object
            val jsonObject = JSONObject(json)
            val resultDTO = ResultDTO()
            resultDTO.setStatusCode(jsonObject.optInt("success"))
            // Defaults to "" when "msg" is missing, so a parsed login result never has a null
            // message from this line.
            val message = jsonObject.optString("msg")
            resultDTO.setMessage(message)
            return resultDTO
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
    /**
     * Builds a chat message from a flat object, keyed by the Constants names. Fields whose keys
     * are absent keep the defaults of MessageDB.
     */
    fun parsePrivateMessages(json: String): MessageDB? {
        try {
            val jsonTokener = JSONTokener(json)
            if (jsonTokener.nextValue() is JSONObject) {
                val jsonObject = JSONObject(json)
                val messageDB = MessageDB()
                // Sets the receive time as the default timestamp. The time keys below replace it
                // when present.
                messageDB.dateTime = Date().getTime().toString() + ""
                if (jsonObject.has(Constants.PN_TO_ID)) {
                    messageDB.userId = (jsonObject.getString(Constants.PN_TO_ID))
                }
                if (jsonObject.has(Constants.PN_TO_NAME)) {
                    messageDB.userName = (jsonObject.getString(Constants.PN_TO_NAME))
                }
                if (jsonObject.has(Constants.PN_FROM_ID)) {
                    messageDB.fromId = (jsonObject.getString(Constants.PN_FROM_ID))
                }
                if (jsonObject.has(Constants.PN_JOB_ID)) {
                    messageDB.jobId = (jsonObject.getString(Constants.PN_JOB_ID))
                }
                if (jsonObject.has(Constants.PN_FROM_NAME)) {
                    messageDB.fromName = (jsonObject.getString(Constants.PN_FROM_NAME))
                }
                if (jsonObject.has(Constants.PN_MESSAGE_TYPE)) {
                    messageDB.messageType = (jsonObject.getString(Constants.PN_MESSAGE_TYPE))
                }
                // The message type set just above decides where the PN_MESSAGE value goes. Text
                // messages store it as the message body, and every other type stores it as
                // fileName.
                if (messageDB.messageType == Constants.MESSAGE_TYPE_TEXT) {
                    if (jsonObject.has(Constants.PN_MESSAGE)) {
                        messageDB.message = (jsonObject.getString(Constants.PN_MESSAGE))
                    }
                } else {
                    if (jsonObject.has(Constants.PN_MESSAGE)) {
                        messageDB.fileName = (jsonObject.getString(Constants.PN_MESSAGE))
                    }
                }
                if (jsonObject.has(Constants.PN_PROFILE_IMAGE)) {
                    messageDB.fromImage = (jsonObject.getString(Constants.PN_PROFILE_IMAGE))
                }
                if (jsonObject.has(Constants.PN_UUID)) {
                    messageDB.uuId = (jsonObject.getString(Constants.PN_UUID))
                }
                // "id" fills fromImage only when no profile image key exists, so PN_PROFILE_IMAGE
                // always takes priority.
                if (jsonObject.has("id") && !jsonObject.has(Constants.PN_PROFILE_IMAGE)) {
                    messageDB.fromImage = (jsonObject.getString("id"))
                }
                // PN_CURRENT_TIME wins over PN_DATE_TIME when both exist. A value that parseDate
                // cannot read becomes the current time instead of leaving the default.
                if (jsonObject.has(Constants.PN_CURRENT_TIME)) {
                    var date: Date? = DateUtilsApp.parseDate((jsonObject.getString(Constants.PN_CURRENT_TIME)))
                    if (date == null) {
                        date = Date()
                    }
                    Log.i(this.javaClass.getName(), date.toString() + "")
                    messageDB.dateTime = date.getTime().toString() + ""
                } else if (jsonObject.has(Constants.PN_DATE_TIME)) {
                    var date: Date? = DateUtilsApp.parseDate((jsonObject.getString(Constants.PN_DATE_TIME)))
                    if (date == null) {
                        date = Date()
                    }
                    Log.i(this.javaClass.getName(), date.toString() + "")
                    messageDB.dateTime = date.getTime().toString() + ""
                }

                if (jsonObject.has(Constants.PN_MESSAGE_TYPE)) {
                    messageDB.messageType = (jsonObject.getString(Constants.PN_MESSAGE_TYPE))
                }

                return messageDB
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Only text that is not a JSON object, or a parse failure, gives null. A missing or unreadable
     * "result" still gives an empty MessageDB that carries the status.
     */
    fun parseMessageResponse(json: String): MessageDB? {
        try {
            val jsonTokener = JSONTokener(json)
            if (jsonTokener.nextValue() is JSONObject) {
                var result: MessageDB? = null
                val jsonObject = JSONObject(json)
                // The status is kept as a string, unlike parseResponse, which reads it as an int.
                val status = jsonObject.optString("success")
                if (jsonObject.has("result")) {
                    val messageString = jsonObject.optString("result")
                    result = parsePrivateMessages(messageString)
                }
                if (result == null) {
                    result = MessageDB()
                }
                // The status is set after the fallback, so callers can always read sucess on a
                // non-null return.
                result!!.sucess = status

                return result
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Used both directly and through parseResponse, for objects that name the user key either "id"
     * or "user_id".
     */
    fun parseUserInfo(json: String): UserDTO? {
        try {
            val jsonTokener = JSONTokener(json)
            if (jsonTokener.nextValue() is JSONObject) {
                val jsonObject = JSONObject(json)
                val userDTO = UserDTO()
                if (jsonObject.has("id")) {
                    // "id" wins over "user_id". If both are missing, optString leaves the id as
                    // "".
                    userDTO.id = (jsonObject.optString("id"))
                } else {
                    userDTO.id = (jsonObject.optString("user_id"))
                }
                if (jsonObject.has("full_name")) {
                    userDTO.name = (jsonObject.optString("full_name"))
                }
                if (jsonObject.has("online_status")) {
                    userDTO.onlineStatus = (jsonObject.optString("online_status"))
                }
                if (jsonObject.has("profile_image")) {
                    userDTO.image = (jsonObject.optString("profile_image"))
                }
                // A last_seen value that parseDate cannot read becomes the current time, so it
                // reads as just seen.
                if (jsonObject.has("last_seen")) {
                    var date: Date? = DateUtilsApp.parseDate((jsonObject.getString("last_seen")))
                    if (date == null) {
                        date = Date()
                    }
                    Log.i(this.javaClass.getName(), date.toString() + "")
                    userDTO.date = date.getTime()
                }

                return userDTO
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Reads a presence update into a MessageDB. fromId holds the user, and type holds the numeric
     * online status.
     */
    fun parseOnlineStatus(json: String): MessageDB? {
        try {
            val jsonTokener = JSONTokener(json)
            if (jsonTokener.nextValue() is JSONObject) {
                val jsonObject = JSONObject(json)
                val message = MessageDB()
                message.dateTime = Date().getTime().toString() + ""
                if (jsonObject.has("user_id")) {
                    message.fromId = (jsonObject.getString("user_id"))
                }
                if (jsonObject.has("online_status")) {
                    // getInt accepts numbers and numeric strings. Any other value throws, and the
                    // whole update is dropped as null.
                    message.type = (jsonObject.getInt("online_status"))
                }
                if (jsonObject.has("msg")) {
                    message.message = (jsonObject.getString("msg"))
                }
                if (jsonObject.has("last_seen")) {
                    val date: Date? = DateUtilsApp.parseDate((jsonObject.getString("last_seen")))
                    message.dateTime = (date ?: Date()).getTime().toString() + ""
                }

                return message
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Never returns null. Slot 0 holds success, slot 1 the file name and slot 2 the file size, and
     * each slot stays null when its key is absent.
     */
    fun parseUploadResponse(json: String): Array<String?> {
        Log.e(this.javaClass.getName(), "json parse upload image : " + json)
        var result: Array<String?> = arrayOfNulls(3)
        try {
            val jsonTokener = JSONTokener(json)
            val nextValue = jsonTokener.nextValue()
            if (nextValue is JSONObject) {
                val jsonObject = JSONObject(json)
                if (jsonObject.has("success")) {
                    result[0] = (jsonObject.getString("success"))
                }
                if (jsonObject.has("file_name")) {
                    result[1] = (jsonObject.getString("file_name"))
                }
                if (jsonObject.has("file_size")) {
                    result[2] = (jsonObject.getString("file_size"))
                }
            } else {
                // Non-object input such as an array yields three nulls. If an exception is thrown,
                // the slots filled so far are still returned.
                result = arrayOfNulls(3)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }
}
