/*
 * Parses JSON response strings into ResultDTO objects that carry a status code and a message, with
 * no result payload stored. Each method starts from statusCode -1 and a generic message and
 * overwrites both from status and message when the response is a JSON object. Otherwise it reports
 * -1 with the raw response appended. Exceptions are printed and turned into the same -1 failure
 * rather than thrown.
 */
package com.it.postman.dao

import android.text.TextUtils
import com.it.postman.dto.ResultDTO
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Class For Parsing Url Related Responses
 */

class UrlDAO {

    /**
     * Status comes from optInt, so an object without a status key, or with a non-numeric one,
     * yields 0, which differs from the -1 used for parse failures.
     */
    fun parseUrls(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        var jsonObject: JSONObject
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                jsonObject = JSONObject(response)
                resultDTO.statusCode = jsonObject.optInt("status")
                resultDTO.message = jsonObject.optString("message")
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
     * Reads the envelope the same way as parseUrls. error_response is not consulted here, so only
     * the message field reaches the caller.
     */
    fun parseCheck(response: String): ResultDTO {
        val resultDTO = ResultDTO()
        var jsonObject: JSONObject
        resultDTO.statusCode = -1
        resultDTO.message = "Whoops! Something is happen unexpectedly. Please try again."
        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                jsonObject = JSONObject(response)
                resultDTO.statusCode = jsonObject.optInt("status")
                resultDTO.message = jsonObject.optString("message")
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
     * Besides status and message, an error_response other than "", "{}" or "[]" replaces the
     * message, using the same rule as in PostmanDAO.
     */
    fun parseBankList(response: String): ResultDTO {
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
                jsonObject.has("result")
            } else {
                resultDTO.statusCode = -1
                resultDTO.message = "Whoops! Something is happen unexpectedly. Response is not in proper format.\nResponse : " + response
            }
        } catch (e: Exception) {
            // As in the other methods, the failure message embeds the full raw response after the
            // exception text.
            e.printStackTrace()
            resultDTO.statusCode = -1
            resultDTO.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" + e.message + "\nResponse : " + response
        }
        return resultDTO
    }
}
