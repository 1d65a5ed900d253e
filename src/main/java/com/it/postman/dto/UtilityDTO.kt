/*
 * Holds one record exchanged as JSON through Gson, mapping snake_case keys such as track_lat or
 * total_time onto Kotlin properties whose defaults remain when a key is absent.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Calendar

class UtilityDTO {

    var isChecked = false

    @Expose
    @SerializedName("indexNo")
    var indexNo = 0

    /**
     * Set to the current epoch milliseconds when the object is constructed; it is also unexposed.
     */
    var dateTime=Calendar.getInstance().timeInMillis

    @Expose
    @SerializedName("image")
    var image = ""

    @Expose
    @SerializedName("track_long")
    var trackLong = 0.0

    @Expose
    @SerializedName("track_lat")
    var trackLat = 0.0

    @Expose
    @SerializedName("title")
    var title = ""

    @Expose
    @SerializedName("content")
    var content = ""

    @Expose
    @SerializedName("status")
    var status = ""

    @Expose
    @SerializedName("type")
    var type: String? = ""

    @Expose
    @SerializedName("value")
    var value: String? = ""

    @Expose
    @SerializedName("total_time")
    var totalTime: Long? = 0

    @Expose
    @SerializedName("created_at")
    var createdAt: String? = ""

    @Expose
    @SerializedName("timer_type")
    var timerType: String? = ""

    @Expose
    @SerializedName("end_time")
    var endTime: String? = ""

    @Expose
    @SerializedName("count")
    var count = 0

    @Expose
    @SerializedName("question")
    var question: String = ""

    @Expose
    @SerializedName("answer")
    var answer: String = ""

    @Expose
    @SerializedName("token")
    var token: String = ""

    @Expose
    @SerializedName("id")
    var id: Double? = 0.0
}
