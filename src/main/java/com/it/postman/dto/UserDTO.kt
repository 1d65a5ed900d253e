/*
 * Holds one user record, including profile, address, device, rating and counter data. Fields
 * without @SerializedName are matched by their exact Kotlin names, unless the Gson instance sets a
 * naming policy. Each default applies when its key is missing from the JSON.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class UserDTO {

    var message = ""

    /**
     * -1 stays when no statusCode arrives, which sets it apart from any real status value.
     */
    var statusCode = -1

    var id = ""

    var firstName = ""

    var lastName = ""

    var email = ""

    var memberId = ""

    var password = ""

    var name = ""

    var userKey = ""

    var image = ""

    var verifyId = ""

    var verifyIdStatus = ""

    var isVerified = 0

    var facebookId = ""

    var linkedInId = ""

    var streetNo = ""

    var city = ""

    var state = ""

    var country = ""

    var stateId = ""

    var countryId = ""

    var location = ""

    var postalCode = ""

    /**
     * Both coordinates default to zero, so a missing location reads as 0.0, 0.0 rather than as
     * absent.
     */
    var latitude = 0.0

    var longitude = .0

    var userType = ""

    var about = ""

    var companyName = ""

    /**
     * This starts as an empty list, so callers can iterate it without a null check, unless the
     * JSON sends an explicit null.
     */
    var travelBy: ArrayList<TravelByDto> = arrayListOf()

    var busUserType = ""

    var socialKey = ""

    var socialType = ""

    var countryCode = ""

    var mobile = ""

    var mobileVerificationCode = ""

    var notificationKey = ""

    var notificationStatus = ""

    var deviceKey = ""

    var deviceType = ""

    var status = ""

    var appVersion = ""

    var deviceInfo = ""

    /**
     * A Long keeps large numeric timestamps from overflowing an Int.
     */
    var date = 0L

    var requestCount = 0

    var openRequestCount = 0

    var chatCount = 0

    var notificationCount = 0

    var token = ""

    var onlineStatus = ""

    var postmanTotalOrder = 0

    var postmanRatings = 0.0

    var postmanReview = 0

    var customerTotalOrder = 0

    var customerRatings = 0.0

    var customerReview = 0

    var bvnNumber = ""

    var bankId = ""

    var currency = ""

    /**
     * Unlike the other fields, this nested class maps from the snake_case key travel_type.
     */
    class TravelByDto {

        @Expose
        @SerializedName("travel_type")
        var travelType = ""

    }

}
