/*
 * Room entity for one saved alignment session, kept in the sessions table and tied to a vehicle
 * profile so that deleting the profile also deletes its sessions.
 */
package com.jaltaren.align.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sessions",
    foreignKeys = [ForeignKey(VehicleProfile::class, parentColumns = ["id"],
        childColumns = ["vehicleId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("vehicleId")],
)
data class AlignmentSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long? = null,
    val timestamp: Long,
    val mode: String,
    val rawMeasurements: String,
    val resultJson: String,
)
