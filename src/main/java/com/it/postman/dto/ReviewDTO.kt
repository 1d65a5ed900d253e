/*
 * Gson-mapped review with the reviewer's name, text, overall score and image; absent keys leave
 * empty or zero defaults.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReviewDTO {

    @Expose
    @SerializedName("first_name")
    var firstName: String = ""

    @Expose
    @SerializedName("last_name")
    var lastName: String = ""

    @Expose
    @SerializedName("about")
    var about: String = ""

    @Expose
    @SerializedName("overall")
    var overall: Double = 0.0

    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""

    @Expose
    @SerializedName("review")
    var review: String = ""

    /**
     * Neither field has Gson annotations, so statusCode stays -1 until assigned.
     */
    var message: String = ""
    var statusCode: Int = -1

    @Expose
    @SerializedName("image")
    var image: String = ""
}
