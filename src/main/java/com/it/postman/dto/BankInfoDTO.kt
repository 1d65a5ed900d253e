/*
 * Gson model for one user's saved bank details. It holds the payout gateway type, the account and
 * routing numbers, the holder's identity fields, and an address with country, state and city ids.
 * It also carries provider ids, statuses and timestamps. Every field is exposed under its
 * snake_case key, and unset strings default to empty.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BankInfoDTO {

    /**
     * These ids are numeric, while bankId, countryId, stateId and cityId are kept as strings.
     */
    @SerializedName("id")
    @Expose
    var id = 0

    @SerializedName("user_id")
    @Expose
    var userId = 0

    @SerializedName("bank_id")
    @Expose
    var bankId = ""

    @SerializedName("payment_getway_type")
    @Expose
    var paymentGetwayType = ""

    @SerializedName("bank_name")
    @Expose
    var bankName = ""

    @SerializedName("first_name")
    @Expose
    var firstName = ""

    @SerializedName("last_name")
    @Expose
    var lastName = ""

    @SerializedName("email")
    @Expose
    var email = ""

    @SerializedName("mobile_number")
    @Expose
    var mobileNumber = ""

    @SerializedName("date_of_birth")
    @Expose
    var dateOfBirth = ""

    @SerializedName("account_number")
    @Expose
    var accountNumber = ""

    @SerializedName("ssn_number")
    @Expose
    var ssnNumber = ""

    @SerializedName("routing_number")
    @Expose
    var routingNumber = ""

    @SerializedName("country")
    @Expose
    var country = ""

    @SerializedName("state")
    @Expose
    var state = ""

    @SerializedName("city")
    @Expose
    var city = ""

    @SerializedName("country_id")
    @Expose
    var countryId = ""

    /**
     * The key is upper-case BVN_number, and Gson matches keys case-sensitively.
     */
    @SerializedName("BVN_number")
    @Expose
    var BVNNumber = ""

    @SerializedName("passport")
    @Expose
    var passport = ""

    @SerializedName("state_id")
    @Expose
    var stateId = ""

    @SerializedName("city_id")
    @Expose
    var cityId = ""

    @SerializedName("postal_code")
    @Expose
    var postalCode = ""

    @SerializedName("address_line_1")
    @Expose
    var addressLine1 = ""

    @SerializedName("address_line_2")
    @Expose
    var addressLine2 = ""

    /**
     * These Any? fields take whatever JSON type arrives: Gson yields strings, Doubles for numbers,
     * maps or lists. Readers must check the type before casting.
     */
    @SerializedName("braintree_customer_id")
    @Expose
    var braintreeCustomerId: Any? = null

    @SerializedName("braintree_bank_id")
    @Expose
    var braintreeBankId: Any? = null

    @SerializedName("status")
    @Expose
    var status: Any? = null

    @SerializedName("bank_status")
    @Expose
    var bankStatus: Any? = null

    /**
     * createdAt defaults to an empty string, while updatedAt and deletedAt below stay null when
     * absent.
     */
    @SerializedName("created_at")
    @Expose
    var createdAt = ""

    @SerializedName("updated_at")
    @Expose
    var updatedAt: Any? = null

    @SerializedName("deleted_at")
    @Expose
    var deletedAt: Any? = null
}
