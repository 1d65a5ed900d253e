/*
 * Writes the download-failed status for the task's message into the database and emits the integer
 * the DAO returns.
 */
package com.it.postman.chat.adapter

import com.it.postman.chat.DB.BaseDB
import com.it.postman.chat.utils.Constants

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class OnPostExecuteFailedSubscriber(private val task: ChatMessageAdapter.TaskForDownloadImage) :
    ObservableOnSubscribe<Int> {
    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<Int>) {
        // The database handle is created on first use and kept on the adapter, so other
        // subscribers reuse it.
        if (task.adapter.dbHelper == null) task.adapter.dbHelper =
            BaseDB.getInstance(task.adapter.context)
        it.onNext(
            task.adapter.dbHelper!!.messageDAO().updateStatus(
                task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].id.toString(),
                Constants.STATUS_DOWNLOAD_FAILED
            )
        )
    }
}
