/*
 * Handles one socket event on the details screen's handler by parsing the first argument as a
 * private message and possibly reloading job details.
 */
package com.it.postman.ui

import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.utils.NodeJSDAO

internal class EmitterMessageTask(private val listener: TrackPackageDetailsEmitterListener, private val args: Array<out Any>) : Runnable {

    override fun run() {
        try {
            val jobId = listener.details.getJobId()
            val message: MessageDB
            message = NodeJSDAO().parsePrivateMessages(args[0].toString())!!
            // Reload the details when the incoming message belongs to the current job
            if (message.fromImage == jobId)
                listener.details.getData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
