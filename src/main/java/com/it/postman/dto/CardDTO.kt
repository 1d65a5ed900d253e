/*
 * Gson model for a saved payment card. It holds the reusable flag, authorization code, id, bin,
 * last four digits, expiry, channel, type, bank, country, brand and signature, plus a status code
 * and message.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CardDTO {

    @Expose
    @SerializedName("reusable")
    var reusable: Boolean = false
        /**
         * Only this class can assign reusable through the private setter; Gson writes the backing
         * field directly.
         */
        private set

    @Expose
    @SerializedName("authorization_code")
    val authorizationCode: String = ""

    @Expose
    @SerializedName("id")
    val id: String = ""

    @Expose
    @SerializedName("bin")
    val bin: String = ""

    @Expose
    @SerializedName("last4")
    val last4: String = ""

    @Expose
    @SerializedName("exp_month")
    val expMonth: String = ""

    @Expose
    @SerializedName("exp_year")
    val expYear: String = ""

    @Expose
    @SerializedName("channel")
    val channel: String = ""

    @Expose
    @SerializedName("card_type")
    val cardType: String = ""

    @Expose
    @SerializedName("bank")
    val bank: String = ""

    @Expose
    @SerializedName("country_code")
    val countryCode: String = ""

    @Expose
    @SerializedName("brand")
    val brand: String = ""

    @Expose
    @SerializedName("signature")
    val signature: String = ""

    /**
     * Has no annotations, unlike the card fields, and stays -1 until set.
     */
    var statusCode = -1

    @SerializedName("message")
    @Expose
    var message = ""

}
