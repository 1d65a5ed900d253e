/*
 * Lets screens read and change chat messages by forwarding each call to the message DAO of the
 * shared database, adding the status constants the queries need.
 */
package com.it.postman.chat.DB

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.utils.Constants
import io.reactivex.Flowable
import io.reactivex.Maybe

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Fetched once per view model through the application; every method below dereferences it with
     * !!.
     */
    var baseDB: BaseDB? = BaseDB.getInstance(application)

    /**
     * The offset argument is the row offset: pageSize 20 with offset 40 returns the third page of
     * 20, newest first.
     */
    fun getChatByUser(friendId: String, pageSize: Int, offset: Int): Flowable<List<MessageDB>> {
        return baseDB!!.messageDAO().getChatByTime(friendId, pageSize, offset)
    }

    fun getChatTrigger(friendId: String): Flowable<MessageDB> {
        return baseDB!!.messageDAO().getChatTrigger(friendId)
    }

    /**
     * Runs synchronously and returns the row id Room assigns; Room rejects this call on the main
     * thread because the builder does not allow main-thread queries.
     */
    fun addMessage(messageDB: MessageDB): Long {
        return baseDB!!.messageDAO().addEntrySingle(messageDB)
    }

    fun getLastMessageByUser(userId: String): Maybe<MessageDB> {
        return baseDB!!.messageDAO().getLastMessage(userId)
    }

    fun getLastAddedMessage(): Maybe<MessageDB> {
        return baseDB!!.messageDAO().getLastAddedMessage()
    }

    /**
     * Counts unread messages whose sender is userId, not all messages in the chat with that user.
     */
    fun getUnreadMessageCountByUser(userId: String): Maybe<Int> {
        return baseDB!!.messageDAO().getUnreadCount(userId, Constants.STATUS_UNREAD)
    }

    fun updateReadStatus(friendId: String) {
        baseDB!!.messageDAO().updateReadStatus(friendId, Constants.STATUS_UNREAD, Constants.STATUS_READ)
    }

    /**
     * The message id passed here is matched against the message timestamp column.
     */
    fun updateFilePath(messageId: String, filePath: String) {
        baseDB!!.messageDAO().updateFilePath(messageId, filePath)
    }

}
