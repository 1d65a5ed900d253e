/*
 * Row for one country in country_list; an id of 0 lets Room assign the key, and the stripeBank
 * property is stored in the is_stripe_supported column as text.
 */
package com.it.postman.chat.DB.Entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "country_list")
data class CountryDB(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,
    @ColumnInfo(name = "country_id")
    var countryId: String = "",
    @ColumnInfo(name = "name")
    var name: String = "",
    @ColumnInfo(name = "code")
    var code: String = "",
    @ColumnInfo(name = "is_stripe_supported")
    var stripeBank: String = "",
)
