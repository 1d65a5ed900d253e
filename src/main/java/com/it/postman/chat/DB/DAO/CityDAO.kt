/*
 * Stores and reads the city list; rows are fetched per state_id, and deleteAllCities empties the
 * table and returns the removed row count.
 */
package com.it.postman.chat.DB.DAO

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.it.postman.chat.DB.Entity.CityDB

@Dao
interface CityDAO {
    @Insert
    fun addAllCities(cities: List<CityDB>): List<Long>

    @Query("SELECT * FROM city_list where state_id=:stateId")
    fun getAllCitiesByState(stateId: String): List<CityDB>

    @Query("DELETE FROM city_list")
    fun deleteAllCities(): Int

}
