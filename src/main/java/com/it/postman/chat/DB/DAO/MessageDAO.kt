/*
 * Declares the queries on message_entity: inserts, paged and latest-message reads as RxJava
 * streams, unread counts, and updates and deletes keyed by friend, message id or timestamp.
 * Flowable results re-emit when Room sees the table change, while Maybe results read once and
 * complete empty when no row matches.
 */
package com.it.postman.chat.DB.DAO

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.it.postman.chat.DB.Entity.MessageDB
import io.reactivex.Flowable
import io.reactivex.Maybe

@Dao
interface MessageDAO {

    @Insert
    fun addAllMessage(message: List<MessageDB>): List<Long>

    @Insert
    fun addEntrySingle(message: MessageDB): Long

    /**
     * The parameter named limit is bound to OFFSET, so it counts rows to skip, not rows to return.
     */
    @Query("SELECT * FROM message_entity where friend_id=:friendId ORDER BY added_on DESC LIMIT :pageSize OFFSET :limit")
    fun getChatByTime(friendId: String, pageSize: Int, limit: Int): Flowable<List<MessageDB>>

    /**
     * Emits the latest message of the chat with the given friend whenever it changes.
     */
    @Query("SELECT * FROM message_entity where friend_id=:friendId ORDER BY added_on DESC LIMIT 1 ")
    fun getChatTrigger(friendId: String): Flowable<MessageDB>

    /**
     * Same row as getChatTrigger, but read once; with no messages for that friend the Maybe
     * completes without a value.
     */
    @Query("Select * from message_entity where friend_id=:friendId order by added_on desc LIMIT 1")
    fun getLastMessage(friendId: String): Maybe<MessageDB>

    @Query("Select * from message_entity order by added_on desc LIMIT 1")
    fun getLastAddedMessage(): Maybe<MessageDB>

    /**
     * Room maps only the first of up to 21 rows, which is the newest message sent by userId.
     */
    @Query("SELECT * FROM message_entity where sent_by=:userId order by added_on desc LIMIT 21")
    fun getVeryLastMessage(userId: String): MessageDB

    @Query("SELECT * FROM message_entity where sent_by=:userId and friend_id=:friendId and status =:status order by added_on ASC")
    fun getAllUnReadMessage(userId: String, friendId: String, status: String): List<MessageDB>

    /**
     * count always yields one row, so the Maybe emits 0 rather than completing empty when nothing
     * is unread.
     */
    @Query("select count(sent_by) from message_entity where sent_by=:friendId and status=:status")
    fun getUnreadCount(friendId: String, status: String): Maybe<Int>

    @Query("UPDATE message_entity SET status=:status WHERE message_id Like :id")
    fun updateStatus(id: String, status: String): Int

    @Query("UPDATE message_entity SET file_name=:fileName WHERE timestamp=:id")
    fun updateFileName(id: String, fileName: String): Int

    @Query("UPDATE message_entity SET file_path=:filePath WHERE timestamp=:id")
    fun updateFilePath(id: String, filePath: String)

    /**
     * Message rows are picked by their row ids, which the entity stores as added_on.
     */
    @Query("Delete from message_entity where added_on in(:ids)")
    fun deleteChatMessage(ids: Array<Long>): Int

    /**
     * friendId is a LIKE pattern, so % or _ in it widen the match; only rows still in status move
     * to newStatus.
     */
    @Query("UPDATE message_entity SET status=:newStatus WHERE friend_id Like :friendId and status=:status")
    fun updateReadStatus(friendId: String, status: String, newStatus: String)

    @Query("Delete from message_entity where  friend_id LIKE :userId")
    fun deleteChat(userId: String): Int

}
