/*
 * Asks the chat view model to set the file path of the task's message, keyed by its id string, and
 * then emits Unit. If that call throws, nothing is emitted.
 */
package com.it.postman.chat.adapter

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class OnPostExecuteFilePathSubscriber(
    private val task: ChatMessageAdapter.TaskForDownloadImage,
    private val result: String

) : ObservableOnSubscribe<Unit> {

    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<Unit>) {
        task.adapter.chatViewModel.updateFilePath(
            task.adapter.mMessages[task.adapter.containsRowPosition(task.rowId)].id.toString(),
            result
        )
        it.onNext(Unit)
    }

}
