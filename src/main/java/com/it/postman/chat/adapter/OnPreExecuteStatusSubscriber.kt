/*
 * Writes the downloading status for the task's row into the database and emits the integer the DAO
 * returns.
 */
package com.it.postman.chat.adapter

import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.utils.Constants

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class OnPreExecuteStatusSubscriber(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    ObservableOnSubscribe<Int> {
    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<Int>) {
        if (task.adapter.dbHelper == null) task.adapter.dbHelper =
            BaseDB.getInstance(task.adapter.context)
        // The DAO key here is task.rowId itself, not the id of the message that
        // containsRowPosition would select.
        it.onNext(
            task.adapter.dbHelper!!.messageDAO().updateStatus(
                task.rowId,
                Constants.STATUS_DOWNLOADING
            )
        )
    }
}
