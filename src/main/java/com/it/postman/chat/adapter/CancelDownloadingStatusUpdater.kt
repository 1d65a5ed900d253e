package com.it.postman.chat.adapter

import com.it.postman.chat.utils.Constants

/**
 * Applies the cancellation in memory, drops the message's download task and shows the cancelled
 * state.
 */
internal class CancelDownloadingStatusUpdater(
    private val holder: ChatMessageAdapter.ViewHolder,
    private val position: Int
) :
    Function1<Int, Unit> {


    override fun invoke(integer: Int) {
        holder.adapter.mMessages[position].status =
            Constants.STATUS_DOWNLOADING_CANCELED
        // Download tasks are keyed by the message id as a string.
        val key = holder.adapter.mMessages[position].id.toString()
        if (holder.adapter.downloadTasks.containsKey(key))
            holder.adapter.downloadTasks.remove(key)
        holder.setStatus(Constants.STATUS_DOWNLOADING_CANCELED)
    }
}
