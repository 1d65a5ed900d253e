/*
 * Builds one process-wide Room database holding chat messages plus country, state, city and
 * location-type lists, and hands out one DAO per table. Callers go through getInstance, which
 * creates the database from the application context on first call and returns the cached instance
 * afterwards.
 */
package com.it.postman.chat.DB

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.it.postman.chat.DB.DAO.CityDAO
import com.it.postman.chat.DB.DAO.CountryDAO
import com.it.postman.chat.DB.DAO.LocationTypeDAO
import com.it.postman.chat.DB.DAO.MessageDAO
import com.it.postman.chat.DB.DAO.StateDAO
import com.it.postman.chat.DB.Entity.CityDB
import com.it.postman.chat.DB.Entity.CountryDB
import com.it.postman.chat.DB.Entity.LocationTypeDB
import com.it.postman.chat.DB.Entity.MessageDB
import com.it.postman.chat.DB.Entity.StateDB

/**
 * Raising the version without a migration path wipes every table, because the builder allows
 * destructive migration.
 */
@Database(
    entities = [MessageDB::class, CountryDB::class, CityDB::class, StateDB::class, LocationTypeDB::class],
    version = 8, exportSchema = false
)
abstract class BaseDB : RoomDatabase() {
    abstract fun messageDAO(): MessageDAO
    abstract fun countryDAO(): CountryDAO
    abstract fun cityDAO(): CityDAO
    abstract fun stateDAO(): StateDAO
    abstract fun locationTypeDAO(): LocationTypeDAO
    companion object {
        private var INSTANCE: BaseDB? = null
        fun getInstance(context: Context): BaseDB? {
            if (INSTANCE == null) {
                synchronized(BaseDB::class.java) {
                    INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        BaseDB::class.java, "newPostman.db"
                    )
                        .fallbackToDestructiveMigration()
                        .addCallback(object : RoomDatabase.Callback() {
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                // Room runs onCreate only when the database is first created.
                                // After each insert into message_entity, this trigger copies the
                                // new row's added_on into message_id and timestamp, so a row
                                // inserted with added_on 42 ends up with message_id 42 and
                                // timestamp 42.
                                db.execSQL("CREATE TRIGGER message_ids AFTER INSERT ON message_entity BEGIN " +
                                        "UPDATE message_entity SET message_id = NEW.added_on, timestamp = NEW.added_on WHERE added_on = NEW.added_on; END")
                            }
                        })
                        .build()
                }
            }
            return INSTANCE
        }

    }
}
