/*
 * Room row for the state_list table, linking a state's id, name and code to a country_id, with the
 * row id assigned on insert.
 */
package com.it.postman.chat.DB.Entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "state_list")

data class StateDB (

        @PrimaryKey(autoGenerate = true)
        var id:Long=0,
        @ColumnInfo(name = "country_id") var countryId:String="",
        var stateId:String="",
        var name:String="",
        var code:String=""

) {
}
