/*
 * Handles the socket reply to a user-info request. A reply counts only when it parses and has
 * statusCode 1; its data is then stored as the chat's UserDTO. A missing name or image is filled
 * from that user. The online status goes into the shared status field, and the status views show
 * either "online" or a last-seen time. Any parse or cast failure is caught and printed.
 */
package com.it.postman.chat

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import com.it.postman.R
import com.it.postman.chat.SingleChat.Companion.ivStatus
import com.it.postman.chat.SingleChat.Companion.status
import com.it.postman.chat.SingleChat.Companion.tvStatus
import com.it.postman.chat.utils.NodeJSDAO
import com.it.postman.dto.UserDTO
import com.it.postman.util.DateUtilsApp
import io.socket.client.Ack
import java.util.Date

internal class SingleChatUserInfoAck (private val singleChat: SingleChat) : Ack {

    override fun call(vararg args: Any?) {
        try {
            val resultDTO = NodeJSDAO().parseResponse(args[0].toString())
            if (resultDTO != null && resultDTO.statusCode == 1) {
                // If data holds another type, this cast throws, and the catch below absorbs the
                // exception.
                singleChat.userDTO = resultDTO.data as UserDTO
                if (singleChat.userDTO != null) {

                    // If either field is empty, both are replaced from the server user, so a name
                    // that was already set is overwritten as well.
                    if (TextUtils.isEmpty(singleChat.name) ||
                        TextUtils.isEmpty(singleChat.image)) {

                        singleChat.image = singleChat.userDTO!!.image
                        singleChat.name = singleChat.userDTO!!.name
                        singleChat.setValues()
                    }

                    status = singleChat.userDTO!!.onlineStatus
                    // Views may only change on the main thread, so the update is posted to the
                    // main looper.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        // status is read when the post runs, so it shows the most recently stored
                        // value.
                        if (status == "1") {
                            tvStatus!!.text = singleChat.resources.getString(R.string.online)
                            ivStatus!!.visibility = View.VISIBLE
                        } else {
                            ivStatus!!.visibility = View.GONE
                            tvStatus!!.text =
                                "last seen ${DateUtilsApp.getDateDifference(Date(singleChat.userDTO!!.date).time)}"
                        }
                        singleChat.setValues()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
