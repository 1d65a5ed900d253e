/*
 * Gson-mapped single rating entry with per-aspect Double scores, the ids linking it to users and a
 * package, and the reviewer's name and image. Absent keys leave zero or empty defaults.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RatingsDataDTO {

    @Expose
    @SerializedName("efficiency")
    var efficiency: Double = 0.0

    @Expose
    @SerializedName("from_id")
    var fromId: Int = 0

    @Expose
    @SerializedName("id")
    var id: Int = 0

    /**
     * Fed by the JSON key overall, so code reading rating gets the overall score.
     */
    @Expose
    @SerializedName("overall")
    var rating: Double = 0.0

    @Expose
    @SerializedName("package_id")
    var packageId: Int = 0

    @Expose
    @SerializedName("professionalism")
    var professionalism: Double = 0.0

    @Expose
    @SerializedName("quality")
    var quality: Double = 0.0

    @Expose
    @SerializedName("responsiveness")
    var responsiveness: Double = 0.0

    @Expose
    @SerializedName("to_id")
    var toId: Int = 0

    @Expose
    @SerializedName("review")
    var review: String = ""

    /**
     * Filled from created_at and kept as the raw string; nothing here parses it into a date.
     */
    @Expose
    @SerializedName("created_at")
    var dateTime: String = ""

    @Expose
    @SerializedName("first_name")
    var firstName: String = ""

    @Expose
    @SerializedName("last_name")
    var lastName: String = ""

    @Expose
    @SerializedName("image")
    var image: String = ""
}
