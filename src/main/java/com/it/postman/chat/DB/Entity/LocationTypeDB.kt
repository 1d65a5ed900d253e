/*
 * Row in location_type_list holding only a generated id and a name; an id of 0 leaves key
 * generation to Room.
 */
package com.it.postman.chat.DB.Entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_type_list")
data class LocationTypeDB(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,
    @ColumnInfo(name = "name")
    var name: String = "",
)
