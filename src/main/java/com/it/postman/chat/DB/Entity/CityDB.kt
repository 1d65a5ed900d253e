/*
 * Row for one city in city_list, linked to its state through state_id. The id default of 0 tells
 * Room to generate the key on insert, and coordinates are kept as strings.
 */
package com.it.postman.chat.DB.Entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "city_list")
data class CityDB(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,
    @ColumnInfo(name = "state_id")
    var stateId: String = "",
    @ColumnInfo(name = "city_id")
    var cityId: String = "",
    @ColumnInfo(name = "name")
    var name: String = "",
    @ColumnInfo(name = "latitude")
    var latitude: String = "",
    @ColumnInfo(name = "longitude")
    var longitude: String = "",
)
