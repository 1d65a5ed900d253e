/*
 * Gson-mapped statistics response holding one Transaction block for the customer side and one for
 * the postman side, plus a message. Each Transaction pairs Int package counts with Double amounts
 * per state: earning, active, pending, complete and cancelled.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StaticsDTO {

    /**
     * Pre-built as an empty Transaction, so when the response omits this key, readers get zeros
     * instead of null.
     */
    @Expose
    @SerializedName("customer")
    var customerTransaction = Transaction()

    @Expose
    @SerializedName("postman")
    var postmanTransaction = Transaction()

    @Expose
    @SerializedName("message")
    var message: String = ""

    var statusCode: Int = -1

    /**
     * Counts are Int and money values are Double, so mixing a count with an amount widens the
     * result to Double.
     */
    class Transaction {
        @Expose
        @SerializedName("earning_package")
        var earningPackage: Int = 0

        @Expose
        @SerializedName("active_package")
        var activePackage: Int = 0

        @Expose
        @SerializedName("pending_package")
        var pendingPackage: Int = 0

        @Expose
        @SerializedName("active_amount")
        var activeAmount: Double = 0.0

        @Expose
        @SerializedName("earning_amount")
        var earningAmount: Double = 0.0

        @Expose
        @SerializedName("cancel_package")
        var cancelPackage: Int = 0

        @Expose
        @SerializedName("complete_package")
        var completePackage: Int = 0

        @Expose
        @SerializedName("complete_amount")
        var completeAmount: Double = 0.0

        @Expose
        @SerializedName("personal_balance")
        var personalBalance: Double = 0.0

        @Expose
        @SerializedName("cancelled_amount")
        var cancelledAmount: Double = 0.0
    }
}
