/*
 * Inserts, reads and clears the country list; addAllCountries returns the new row ids in the order
 * of the input list.
 */
package com.it.postman.chat.DB.DAO

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.it.postman.chat.DB.Entity.CountryDB

@Dao
interface CountryDAO {
    @Insert
    fun addAllCountries(countries: List<CountryDB>): List<Long>

    @Query("SELECT * FROM country_list")
    fun getAllCountries(): List<CountryDB>

    @Query("DELETE FROM country_list")
    fun deleteAllCountries(): Int

}
