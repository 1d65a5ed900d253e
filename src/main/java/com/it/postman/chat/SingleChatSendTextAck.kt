package com.it.postman.chat

import com.it.postman.chat.utils.NodeJSDAO
import io.socket.client.Ack

/**
 * Ack for a sent text message; the parsed reply changes no state here.
 */
internal class SingleChatSendTextAck : Ack {

    override fun call(vararg args: Any?) {
        try {
            // An unparsable or missing reply is caught and only logged.
            val messageDB = NodeJSDAO().parseMessageResponse(args[0].toString())
            if (messageDB != null) {
                // the success flag is checked but its result is not used
                messageDB.sucess.equals("1", true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
