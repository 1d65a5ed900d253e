/*
 * Gson-mapped courier profile whose annotated properties bind JSON keys to fields. The nested
 * SocialProfile holds linked account fields, and ratingsData carries RatingsDataDTO entries.
 * Scalars start empty or zero, while the list and object properties stay null when the response
 * omits them.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PostmanDTO {

    @Expose
    @SerializedName("image")
    var image: String = ""

    @Expose
    @SerializedName("member_id")
    var memberId: String = ""

    @Expose
    @SerializedName("first_name")
    var firstName: String = ""

    @Expose
    @SerializedName("last_name")
    var lastName: String = ""

    /**
     * This key is camelCase, unlike the snake_case keys around it, so the JSON must use exactly
     * companyName for this to fill.
     */
    @Expose
    @SerializedName("companyName")
    var companyName: String = ""

    @Expose
    @SerializedName("about")
    var about: String = ""

    /**
     * Filled from courier_rating_count, so the property name and the JSON key differ.
     */
    @Expose
    @SerializedName("courier_rating_count")
    var reviewCount: Int = 0

    @Expose
    @SerializedName("completed_deliveries")
    var completedDeliveries: Int = 0

    @Expose
    @SerializedName("ratingsData")
    var ratingsData: List<RatingsDataDTO>? = null

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("travel_type")
    var travelType: List<UserDTO.TravelByDto>? = null

    @Expose
    @SerializedName("social_profile")
    var socialProfile : SocialProfile? = null

    @Expose
    @SerializedName("courier_average_rating")
    var totalRating : Double = 0.0

    var statusCode: Int = -1

    @Expose
    @SerializedName("message")
    var message: String = ""

    class SocialProfile{

        /**
         * Bound to the upper-case key ID; Gson matches names case-sensitively, so a key spelled id
         * would not fill this.
         */
        @Expose
        @SerializedName("ID")
        var iD: String = ""

        @Expose
        @SerializedName("google")
        var google: String = ""


        @Expose
        @SerializedName("facebook")
        var facebook: String = ""


        @Expose
        @SerializedName("linked_in")
        var linkedIn: String = ""

        @Expose
        @SerializedName("mobile_number")
        var mobileNumber: String = ""

    }
}
