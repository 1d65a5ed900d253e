/*
 * Marks the task's message as downloading in memory, and also on its view holder if the holder is
 * still bound.
 */
package com.it.postman.chat.adapter

import com.it.postman.chat.utils.Constants

internal class OnPreExecuteStatusUpdater(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    Function1<Int, Unit> {
    override fun invoke(integer: Int) {
        // This runs before the position check, so the in-memory status changes even when the
        // holder is unbound.
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].status =
            Constants.STATUS_DOWNLOADING
        // -1: the holder is no longer bound to an adapter position
        if (task.viewHolder.adapterPosition == -1) return
        task.viewHolder.setStatus(Constants.STATUS_DOWNLOADING)
    }
}
