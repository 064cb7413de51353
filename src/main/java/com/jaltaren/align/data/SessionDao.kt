/*
 * Room access to the sessions table: the suspend calls write rows, and both queries return Flows
 * of newest-first lists that emit again whenever the table changes.
 */
package com.jaltaren.align.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {

    /**
     * A session whose primary key already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: AlignmentSession)

    @Delete
    suspend fun delete(session: AlignmentSession)

    @Query("SELECT * FROM sessions ORDER BY timestamp DESC")
    fun getAll(): Flow<List<AlignmentSession>>

    @Query("SELECT * FROM sessions WHERE vehicleId = :vehicleId ORDER BY timestamp DESC")
    fun getForVehicle(vehicleId: Long): Flow<List<AlignmentSession>>
}
