/*
 * Stores a mount-correction rotation as four float components in the calibration DataStore and
 * exposes it as flows. Saving normalizes the quaternion before writing it. Reading rebuilds it,
 * normalizes it again, and falls back to identity when nothing is stored. Only the W component's
 * presence decides whether a calibration exists.
 */
package com.jaltaren.align.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import com.jaltaren.align.core.math.Quaternion
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class CalibrationRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val MOUNT_W = floatPreferencesKey("mount_w")
    private val MOUNT_X = floatPreferencesKey("mount_x")
    private val MOUNT_Y = floatPreferencesKey("mount_y")
    private val MOUNT_Z = floatPreferencesKey("mount_z")

    // Without a stored W component no calibration exists, so the identity rotation is used.
    val mountCorrection: Flow<Quaternion> = context.calibrationDataStore.data.map { prefs ->
        val w = prefs[MOUNT_W] ?: return@map Quaternion.IDENTITY
        // Missing X, Y or Z read as zero, and normalize rescales the result back to unit length.
        Quaternion(
            w = w,
            x = prefs[MOUNT_X] ?: 0f,
            y = prefs[MOUNT_Y] ?: 0f,
            z = prefs[MOUNT_Z] ?: 0f,
        ).normalize()
    }

    /**
     * Uses the same W-only test as mountCorrection's identity fallback.
     */
    val isCalibrated: Flow<Boolean> = context.calibrationDataStore.data.map { prefs ->
        prefs[MOUNT_W] != null
    }

    suspend fun saveMountCorrection(q: Quaternion) {
        // Normalizing before the write means stored values already form a unit rotation.
        val n = q.normalize()
        context.calibrationDataStore.edit { prefs ->
            prefs[MOUNT_W] = n.w
            prefs[MOUNT_X] = n.x
            prefs[MOUNT_Y] = n.y
            prefs[MOUNT_Z] = n.z
        }
    }

    suspend fun clearAll() {
        // Removes every key in the calibration store, not only the four mount components.
        context.calibrationDataStore.edit { it.clear() }
    }
}
