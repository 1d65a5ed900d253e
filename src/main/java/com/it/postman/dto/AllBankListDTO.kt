/*
 * Gson model for a bank list response: a result array of banks, each with a name, code and
 * longcode, plus a message.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AllBankListDTO {
    inner class Bank {

        @SerializedName("name")
        @Expose
        var name: String = ""

        @SerializedName("code")
        @Expose
        var code: String = ""

        @SerializedName("longcode")
        @Expose
        var longcode: String = ""

    }
    /**
     * Stays null when the result key is missing.
     */
    @SerializedName("result")
    @Expose
    var bankList: List<Bank>? = null

    @SerializedName("message")
    var message = ""

}
