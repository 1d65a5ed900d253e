/*
 * Sets the task's message to download-failed in the in-memory list; the integer passed in is not
 * used.
 */
package com.it.postman.chat.adapter

import com.it.postman.chat.utils.Constants

internal class OnCancelledStatusUpdater(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    Function1<Int, Unit> {

    override fun invoke(integer: Int) {
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].status =
            Constants.STATUS_DOWNLOAD_FAILED
    }
}
