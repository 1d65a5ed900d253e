/*
 * Gson model for the about-contact response: message, website, email, phone number, street address
 * and map coordinates.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AboutDTO {


    var statusCode = -1

    @SerializedName("message")
    var message = ""

    @SerializedName("website")
    @Expose
    var website = ""

    @SerializedName("email")
    @Expose
    var email = ""

    /**
     * The JSON key phone_number fills mobile.
     */
    @SerializedName("phone_number")
    @Expose
    var mobile = ""

    @SerializedName("address")
    @Expose
    var address = ""


    @SerializedName("latitude")
    @Expose
    var latitude = 0.0

    @SerializedName("longitude")
    @Expose
    var longitude = 0.0


}
