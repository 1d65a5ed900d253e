/*
 * Logs at error level that the status became downloaded for the task's rowId, then sets that
 * status on the matching in-memory message; the integer argument is not used.
 */
package com.it.postman.chat.adapter

import android.util.Log

import com.it.postman.chat.utils.Constants

internal class OnPostExecuteStatusLogger(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    Function1<Int, Unit> {

    override fun invoke(integer: Int) {
        Log.e(
            task.javaClass.name,
            "message status is change to " + Constants.STATUS_DOWNLOADED + " for rowId " + task.rowId
        )
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].status =
            Constants.STATUS_DOWNLOADED

    }
}
