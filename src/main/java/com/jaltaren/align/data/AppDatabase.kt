/*
 * Room database at schema version 1 holding vehicle profiles and alignment sessions, giving one
 * DAO per entity and registering Converters for its columns.
 */
package com.jaltaren.align.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [VehicleProfile::class, AlignmentSession::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vehicleDao(): VehicleDao
    abstract fun sessionDao(): SessionDao
}
