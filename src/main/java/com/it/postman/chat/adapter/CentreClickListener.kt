package com.it.postman.chat.adapter

import android.view.View
import com.it.postman.chat.utils.Constants

/**
 * Click on the centre icon of a media message: starts or cancels its upload or download,
 * depending on the message status.
 */
class CentreClickListener(private val holder: ChatMessageAdapter.ViewHolder,
                          private val position: Int,
                          private val viewHolder: ChatMessageAdapter.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val adapter = holder.adapter
        if (position < 0 || position >= adapter.itemCount) {
            return
        }
        val message = adapter.getItem(position)
        when (message.status) {
            Constants.STATUS_WAIT_FOR_UPLOADING,
            Constants.STATUS_SENDING_FAILED,
            Constants.STATUS_UPLOADING_CANCELED -> adapter.attemptUploadImage(viewHolder, position)
            // Only an upload that has started (it has an id and a progress holder) can be cancelled.
            Constants.STATUS_START_UPLOADING -> if (adapter.uploadProgressHolders.containsKey(message.uploadId)) {
                holder.onCancelUploadClick(position)
            }
            Constants.STATUS_WAIT_FOR_DOWNLOAD,
            Constants.STATUS_DOWNLOAD_FAILED,
            Constants.STATUS_DOWNLOADING_CANCELED -> adapter.attemptDownloadImage(viewHolder, position)
            Constants.STATUS_DOWNLOADING -> holder.onCancelDownloadingClick(position)
        }
    }
}
