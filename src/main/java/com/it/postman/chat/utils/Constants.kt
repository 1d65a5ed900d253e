/*
 * Plain string constants grouped by prefix: socket event names, two package-qualified receiver
 * names and the upload method, chat kinds, PN_ payload keys, message kinds, row owners, message
 * and transfer statuses, and two typing timings.
 */
package com.it.postman.chat.utils

/** Socket.io event names, payload keys and local values shared by the chat code and its server. */
object Constants {
    const val CHAT_LOGIN = "login"
    /**
     * The constant is named DISCONNECT, but the event it sends is "logout"; the server sees only
     * the value.
     */
    const val DISCONNECT = "logout"
    const val CHAT_PRIVATE_MESSAGE = "privateMessage"
    const val CHAT_PRIVATE_TYPING = "startPrivateTyping"
    const val CHAT_STOP_PRIVATE_TYPING = "stopPrivateTyping"
    const val CHAT_GET_USER_DETAIL = "getUserDetail"
    const val CHAT_CHANGE_USER_ONLINE_STATUS = "changeUserOnlineStatus"

    const val CHAT_MESSAGE_RECEIVER = "com.it.postman.CHAT_MESSAGE_RECEIVER"
    const val CHAT_MESSAGE_RECEIVER_LIST = "com.it.postman.CHAT_MESSAGE_RECEIVER_LIST"
    const val CHAT_METHOD_UPLOAD = "upload"

    const val CHAT_TYPE_USER = "user"
    const val CHAT_TYPE_GROUP = "group"

    /**
     * PN_ keys are snake_case field names of payloads, while the event names above are camelCase.
     */
    const val PN_TOKEN = "token"
    const val PN_USER_ID = "user_id"
    const val PN_USER_NAME = "user_name"
    const val PN_USER_TYPE = "user_type"
    const val PN_NOTIFICATION_ID = "notification_id"
    const val PN_FROM_ID = "from_id"
    const val PN_FROM_NAME = "from_name"
    const val PN_TO_ID = "to_id"
    const val PN_TO_NAME = "to_name"
    const val PN_JOB_ID = "job_id"
    const val PN_CHAT_TYPE = "chat_type"
    const val PN_UUID = "uuid"
    const val PN_MESSAGE = "message"
    const val PN_MESSAGE_TYPE = "msg_type"
    const val PN_PROFILE_IMAGE = "profile_image"
    const val PN_CURRENT_TIME = "current_time"
    const val PN_DATE_TIME = "date_time"
    const val PN_FILE = "file"
    const val PN_FILE_NAME = "file_name"

    const val MESSAGE_TYPE_TEXT = "text"
    const val MESSAGE_TYPE_IMAGE = "image"
    const val MESSAGE_TYPE_PDF = "pdf"
    const val MESSAGE_TYPE_DOC = "doc"
    /**
     * A val, not a const, because a List cannot be a compile-time constant; it holds one entry,
     * "image".
     */
    val MESSAGE_TYPE_IMAGE_TYPES = listOf(MESSAGE_TYPE_IMAGE)

    const val USER_TYPE_ME = "me"
    const val USER_TYPE_OTHER = "other"

    /**
     * Statuses are plain strings, so a mistyped literal in a comparison still compiles but never
     * matches; use these constants instead.
     */
    const val STATUS_READ = "read"
    const val STATUS_UNREAD = "unread"
    const val STATUS_SENT = "sent"
    const val STATUS_SENDING_FAILED = "sending_failed"
    const val STATUS_START_UPLOADING = "start_uploading"
    const val STATUS_UPLOADED = "uploaded"
    const val STATUS_UPLOADING_CANCELED = "uploading_canceled"
    const val STATUS_WAIT_FOR_UPLOADING = "wait_for_uploading"
    const val STATUS_WAIT_FOR_DOWNLOAD = "wait_for_download"
    const val STATUS_DOWNLOADING = "downloading"
    const val STATUS_DOWNLOADED = "downloaded"
    const val STATUS_DOWNLOAD_FAILED = "download_failed"
    const val STATUS_DOWNLOADING_CANCELED = "downloading_canceled"

    /**
     * Long values (the L suffix), so they go straight into calls that take a Long delay.
     */
    const val TYPING_TIMER_LENGTH = 600L
    const val TYPING_SCROLL_LENGTH = 100L
}
