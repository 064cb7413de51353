/*
 * Room entity for the vehicles table; id 0 lets Room assign the key, and createdAt defaults to
 * creation time.
 */
package com.jaltaren.align.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicles")
data class VehicleProfile(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
