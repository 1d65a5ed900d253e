package com.it.postman.chat.adapter

import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.utils.Constants

/**
 * Applies the cancellation in memory, drops the position's progress entry and shows the cancelled
 * state.
 */
internal class CancelDownloadingStatusUpdater(
    private val holder: ChatMessageAdapter.ViewHolder,
    private val position: Int
) :
    Function1<Int, Unit> {


    override fun invoke(integer: Int) {
        (holder.adapter.mMessages[position] as MessageDB).status =
            Constants.STATUS_DOWNLOADING_CANCELED
        // Progress holders are keyed by position as a string, e.g. position 4 maps to "4".
        if (holder.adapter.downloadProgressHolders.containsKey(position.toString()))
            holder.adapter.downloadProgressHolders.remove(position.toString())
        holder.setStatus(Constants.STATUS_DOWNLOADING_CANCELED)
    }
}
