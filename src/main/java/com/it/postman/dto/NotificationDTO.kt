/*
 * Gson-mapped notification record: each annotated property binds one snake_case JSON key to a
 * String, and a property whose key is absent keeps its empty default.
 */
package com.it.postman.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotificationDTO {

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("user_to_id")
    var userToId: String = ""

    @Expose
    @SerializedName("title")
    var title: String = ""

    @Expose
    @SerializedName("user_from_id")
    var userFromId: String = ""

    @Expose
    @SerializedName("package_id")
    var packageId: String = ""

    @Expose
    @SerializedName("type")
    var type: String = ""

    @Expose
    @SerializedName("status")
    var status: String = ""

    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""

    @Expose
    @SerializedName("notification_count")
    var notificationCount: String = ""

    @Expose
    @SerializedName("message")
    var message: String = ""

    var statusCode: Int = -1

    var isSelected: Boolean = false

}
