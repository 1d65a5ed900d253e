/*
 * Writes the download-cancelled status for the message at a fixed adapter position into the
 * database and emits the integer the DAO returns to the subscriber.
 */
package com.it.postman.chat.adapter

import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.utils.Constants

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class CancelDownloadingSubscriber(
    private val holder: ChatMessageAdapter.ViewHolder,
    private val position: Int
) :
    ObservableOnSubscribe<Int> {

    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<Int>) {
        // The database handle is created on first use and kept on the adapter, so later calls
        // reuse it.
        if (holder.adapter.dbHelper == null) holder.adapter.dbHelper =
            BaseDB.getInstance(holder.adapter.context)
        it.onNext(
            holder.adapter.dbHelper!!.messageDAO().updateStatus(
                holder.adapter.mMessages[position].id.toString(),
                Constants.STATUS_DOWNLOADING_CANCELED
            )
        )
    }
}
