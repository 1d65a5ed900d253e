/*
 * Holds one server response with app links, share texts, image paths and the lookup lists used for
 * pickers, filled in by Gson through the @SerializedName keys. Each string field starts as an
 * empty string and each list starts as null, so a key missing from the JSON leaves that default in
 * place. The nested classes describe the items inside those lists.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UrlDTO {
    @SerializedName("message")
    var message = ""

    @SerializedName("base_url")
    var baseUrl = ""

    @Expose
    @SerializedName("chat_url")
    var chatUrl = ""

    @Expose
    @SerializedName("chat_image")
    var chatImage = ""

    /**
     * Despite the boolean-style name, this holds the JSON value as a string; callers compare text,
     * not true or false.
     */
    @Expose
    @SerializedName("isAddressUpdated")
    var isAddressUpdated = ""

    /**
     * The JSON key "user" fills a field named userImage, and the following image fields follow the
     * same pattern, so search by the key when you are matching them against the API.
     */
    @SerializedName("user")
    var userImage = ""

    @SerializedName("verify_id")
    var idImage = ""

    @SerializedName("passport")
    var passportImage = ""

    @SerializedName("ticket")
    var ticketImage = ""

    @SerializedName("package")
    var packageImage = ""

    @Expose
    @SerializedName("share_msg")
    var shareMsg = ""

    @Expose
    @SerializedName("share_link_android")
    var shareLinkAndroid = ""

    @Expose
    @SerializedName("share_link_ios")
    var shareLinkIos = ""

    /**
     * DisputeTopic is reused for doc_type, wallet_duration and dispute_topic because each item
     * carries only a "topic" string.
     */
    @Expose
    @SerializedName("doc_type")
    var docTypeChat: List<DisputeTopic>? = null

    @Expose
    @SerializedName("business_type")
    var businessType: List<UtilityDTO>? = null

    @Expose
    @SerializedName("splash_msg")
    var welcomeSlide: List<WelcomeSlide>? = null

    @Expose
    @SerializedName("package_type")
    var packageType: List<UtilityDTO>? = null

    @Expose
    @SerializedName("weight")
    var weight: List<UtilityDTO>? = null

    @Expose
    @SerializedName("wallet_duration")
    var walletDuration: List<DisputeTopic>? = null

    @Expose
    @SerializedName("dispute_topic")
    var disputeTopic: List<DisputeTopic>? = null

    /**
     * Both the list and its elements may be null, so check each entry before reading it.
     */
    @Expose
    @SerializedName("currency")
    var currencyList: List<Currency?>? = null

    inner class Currency() {

        @Expose
        @SerializedName("currency")
        var currency = ""


        @Expose
        @SerializedName("country")
        var country = ""

    }

    inner class WelcomeSlide() {
        @Expose
        @SerializedName("image")
        var image = ""

        @Expose
        @SerializedName("title")
        var title = ""

        /**
         * The JSON "description" is stored as content.
         */
        @Expose
        @SerializedName("description")
        var content = ""
    }

    inner class DisputeTopic() {

        @Expose
        @SerializedName("topic")
        var content: String? = null
    }

    inner class QuestionOption {

        @Expose
        @SerializedName("content")
        var content: String? = null
    }

}
