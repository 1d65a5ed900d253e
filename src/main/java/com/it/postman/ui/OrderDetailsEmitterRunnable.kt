/*
 * Parses the first event argument as a private message and reloads OrderDetails when its fromImage
 * equals the screen's job id. A failed parse or a missing argument is printed and ignored.
 */
package com.it.postman.ui

import com.it.postman.chat.utils.NodeJSDAO

internal class OrderDetailsEmitterRunnable(
    private val listener: OrderDetailsEmitterListener,
    private val args: Array<out Any>
) : Runnable {
    override fun run() {
        try {
            val id = listener.orderDetails.getJobId()
            val messagedb = NodeJSDAO().parsePrivateMessages(args[0].toString())!!

            if (messagedb.fromImage == id) {
                listener.orderDetails.getData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
