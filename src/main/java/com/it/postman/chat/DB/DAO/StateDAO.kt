/*
 * Inserts, reads and clears states; getAllStatesByCountry returns the states whose country_id
 * matches, or an empty list when none do.
 */
package com.it.postman.chat.DB.DAO

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.it.postman.chat.DB.Entity.StateDB

@Dao
interface StateDAO {
    @Insert
    fun addAllStates(states: List<StateDB>): List<Long>

    @Query("SELECT * FROM state_list where country_id=:countryId")
    fun getAllStatesByCountry(countryId: String): List<StateDB>

    @Query("DELETE FROM state_list")
    fun deleteAllStates(): Int

}
