package com.it.postman.chat.upload

import android.content.Intent

/**
 * Notification settings of an upload. The values are only stored: uploads run without a
 * notification.
 */
class UploadNotificationConfig {

    private var iconResId = 0
    private var titleText = ""
    private var inProgressText = ""
    private var completedText = ""
    private var errorText = ""
    private var autoClearOnSuccess = false
    private var clickIntent: Intent? = null
    private var clearOnAction = false
    private var ringToneEnabled = false

    fun setIcon(icon: Int): UploadNotificationConfig {
        iconResId = icon
        return this
    }

    fun setTitle(title: String): UploadNotificationConfig {
        titleText = title
        return this
    }

    fun setInProgressMessage(message: String): UploadNotificationConfig {
        inProgressText = message
        return this
    }

    fun setCompletedMessage(message: String): UploadNotificationConfig {
        completedText = message
        return this
    }

    fun setErrorMessage(message: String): UploadNotificationConfig {
        errorText = message
        return this
    }

    fun setAutoClearOnSuccess(clear: Boolean): UploadNotificationConfig {
        autoClearOnSuccess = clear
        return this
    }

    fun setClickIntent(intent: Intent): UploadNotificationConfig {
        clickIntent = intent
        return this
    }

    fun setClearOnAction(clear: Boolean): UploadNotificationConfig {
        clearOnAction = clear
        return this
    }

    fun setRingToneEnabled(enabled: Boolean): UploadNotificationConfig {
        ringToneEnabled = enabled
        return this
    }
}
