/*
 * Called with no argument, it logs the update and stores the result path as the filePath of the
 * task's in-memory message.
 */
package com.it.postman.chat.adapter

import android.util.Log

internal class OnPostExecuteCompleteLogger(
    private val task: ChatMessageAdapter.TaskForDownloadImage,
    private val result: String
) :
    Function0<Unit> {


    override fun invoke() {
        Log.i(task.javaClass.name, "file path updated on complete")
        task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].filePath =
            result
    }

}
