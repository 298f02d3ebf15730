/*
 * Room database over three tables (parts, barcodes, pending operations) that stores enum columns
 * by name through Converters; get() builds one shared instance lazily.
 */
package ru.talterix.parts.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [PartLocal::class, BarcodeLocal::class, PendingOp::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
    abstract fun ops(): PendingOpDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "parts.db"
            )
                .fallbackToDestructiveMigration() // при смене схемы БД пересоздаётся
                .build().also { instance = it }
        }
    }
}
