/*
 * Maps one chat message to a row of the Room table message_entity. The row holds sender,
 * counterpart, job, text, file and upload fields as strings that default to empty, and the
 * companion holds integer codes for message kinds.
 */
package com.it.postman.chat.DB.Entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key is stored in column added_on and starts at 0, so Room lets SQLite assign the
 * next rowid on insert.
 */
@Entity(tableName = "message_entity")
data class MessageDB (

        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "added_on") var id:Long=0,
        @ColumnInfo(name = "sent_by") var userId:String="",
        var uuId:String="",
        var userName:String="",
        var userImage:String="",
        @ColumnInfo(name = "friend_id") var fromId:String="",
        var jobId:String="",

        var fromName:String="",
        var fromImage:String="",

        var  message:String="",

        @ColumnInfo(name = "file_path") var  filePath:String="",
        @ColumnInfo(name = "file_name") var fileName:String="",
        var userType:String="",
        var messageType:String="",
        var dateTime:String="",
        var uploadId:String="",
        var progress:String="",
        var status:String=""

) {

        /**
         * Body properties are still Room columns but fall outside the data class's equals,
         * hashCode and copy, so copy() resets them to their defaults.
         */
        var type: Int=0
    var statusCode: Int=0
        var sucess: String=""
        /** Copies of the row id, kept equal to it by the trigger that BaseDB creates. */
        @ColumnInfo(name = "message_id") var messageId: Long = 0
        var timestamp: Long = 0
        companion object {
                val TYPE_MESSAGE_LEFT: Int = 1
                val TYPE_MESSAGE_RIGHT: Int = 2

                val TYPE_LOAD_EARLIER: Int = 3
                val TYPE_TIME_LOG: Int = 4
                val TYPE_IMAGE_LEFT: Int = 5

                val TYPE_IMAGE_RIGHT: Int = 6
                val TYPE_PDF_RIGHT: Int = 7
                val TYPE_PDF_LEFT: Int = 8
                val TYPE_DOC_RIGHT: Int = 9
                val TYPE_DOC_LEFT: Int = 10

                val TYPE_NOTE: Int = 12

        }
}
