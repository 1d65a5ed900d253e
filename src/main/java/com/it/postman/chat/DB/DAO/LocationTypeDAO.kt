/*
 * Inserts, reads and clears location types; since ids are generated, adding the same list twice
 * stores duplicates, so clear the table before reloading it.
 */
package com.it.postman.chat.DB.DAO

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.it.postman.chat.DB.Entity.LocationTypeDB

@Dao
interface LocationTypeDAO {
    @Insert
    fun addAllLocationTypes(locationTypes: List<LocationTypeDB>): List<Long>

    @Query("SELECT * FROM location_type_list")
    fun getAllLocationTypes(): List<LocationTypeDB>

    @Query("DELETE FROM location_type_list")
    fun deleteAllLocationTypes(): Int

}
