/*
 * For each Unit it receives, it logs the update and stores the result path as the filePath of the
 * task's in-memory message.
 */
package com.it.postman.chat.adapter

import android.util.Log

internal class OnPostExecuteFilePathLogger(
    private val task: ChatMessageAdapter.TaskForDownloadImage,
    private val result: String
) :
    Function1<Unit, Unit> {
    override fun invoke(p1: Unit) {
        Log.i(task.javaClass.name, "file path updated on next")
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].filePath =
            result
    }

}
