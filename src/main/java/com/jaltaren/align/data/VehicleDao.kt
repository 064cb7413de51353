/*
 * Room access to the vehicles table: the suspend calls write rows, and getAll streams the vehicles
 * newest-first by createdAt.
 */
package com.jaltaren.align.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface VehicleDao {

    /**
     * Returns the new row id; with REPLACE, a conflicting key replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vehicle: VehicleProfile): Long

    @Update
    suspend fun update(vehicle: VehicleProfile)

    @Delete
    suspend fun delete(vehicle: VehicleProfile)

    @Query("SELECT * FROM vehicles ORDER BY createdAt DESC")
    fun getAll(): Flow<List<VehicleProfile>>
}
