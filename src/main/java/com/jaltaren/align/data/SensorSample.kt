package com.jaltaren.align.data

import com.jaltaren.align.core.math.Quaternion

/**
 * A single fused-orientation sample, already composed with the mount correction.
 *
 * @property quaternion orientation composed as `sensorQuaternion * mountCorrection`.
 * @property gyroMagRad gyroscope angular-rate magnitude at the time of the
 *   sample.
 * @property accuracy SensorManager accuracy constant (0..3).
 * @property usesMagnetometer true when the magnetometer feeds the fusion
 *   (TYPE_ROTATION_VECTOR).
 */
data class SensorSample(
    val quaternion: Quaternion,
    val gyroMagRad: Float,
    val accuracy: Int,
    val usesMagnetometer: Boolean,
    val timestamp: Long,
)
