package com.jaltaren.align.data

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.jaltaren.align.core.math.Quaternion
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Wraps the Android rotation-vector sensors as a cold Flow.
 *
 * TYPE_GAME_ROTATION_VECTOR is preferred; TYPE_ROTATION_VECTOR (which uses the
 * magnetometer) is the fallback. Fusion is the OS's job; we just observe it.
 */
@Singleton
class SensorRepository @Inject constructor(
    private val sensorManager: SensorManager,
) {

    /** True when the device exposes TYPE_GAME_ROTATION_VECTOR (gyro-fused). */
    fun hasGameRotationVector(): Boolean =
        sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null

    /**
     * Observe orientation samples at SENSOR_DELAY_GAME rate.
     *
     * @param mountCorrection fixed phone-to-mount quaternion, composed
     *   `rPhysical = rRaw * mountCorrection` at the source.
     */
    fun getSensorFlow(mountCorrection: Quaternion): Flow<SensorSample> = callbackFlow {
        // Closing with the error before returning delivers it to collectors, and satisfies
        // callbackFlow's need for a closed channel when the block ends without awaitClose.
        val gameRv = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        val rotationVector = gameRv ?: sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        if (rotationVector == null) {
            close(IllegalStateException("Device has no rotation-vector sensor (gyroscope required)"))
            return@callbackFlow
        }

        val usesMagnetometer = gameRv == null
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val correction = mountCorrection.normalize()

        // Last-known values, merged into every orientation sample.
        var latestGyroMag = 0f
        // Orientation accuracy is reported separately from the event; default until it arrives.
        var latestAccuracy = if (usesMagnetometer) SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                             else SensorManager.SENSOR_STATUS_ACCURACY_HIGH

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                when (event.sensor.type) {
                    Sensor.TYPE_GYROSCOPE -> {
                        // values are rad/s; magnitude is rotation rate.
                        val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
                        latestGyroMag = sqrt(x * x + y * y + z * z)
                    }
                    Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                        val v = event.values
                        val qx = v[0]; val qy = v[1]; val qz = v[2]
                        // Some devices report only x, y and z. The clamp keeps rounding, such as
                        // x²+y²+z² = 1.0000001, from producing NaN.
                        val qw = if (v.size > 3) {
                            v[3]
                        } else {
                            // qw omitted — reconstruct from the unit-norm constraint.
                            sqrt((1f - qx * qx - qy * qy - qz * qz).coerceAtLeast(0f))
                        }
                        // Android orders the values x, y, z, w, but Quaternion takes w first.
                        val raw = Quaternion(qw, qx, qy, qz).normalize()
                        // Order matters: the correction sits on the right, and swapping the
                        // product gives a different orientation.
                        val physical = (raw * correction).normalize()
                        // trySend never suspends the sensor callback, so samples are dropped while
                        // the buffer is full.
                        trySend(
                            SensorSample(
                                quaternion = physical,
                                gyroMagRad = latestGyroMag,
                                accuracy = latestAccuracy,
                                usesMagnetometer = usesMagnetometer,
                                timestamp = event.timestamp,
                            )
                        )
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // Only TYPE_ROTATION_VECTOR updates accuracy, so with the game vector the HIGH
                // default stays.
                if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR) latestAccuracy = accuracy
            }
        }

        sensorManager.registerListener(listener, rotationVector, SensorManager.SENSOR_DELAY_GAME)
        // The gyroscope is optional, and without it gyroMagRad stays 0. One listener serves both
        // sensors, dispatched on sensor type.
        gyro?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }

        // Unregistering the shared listener removes both registrations when collection stops.
        awaitClose { sensorManager.unregisterListener(listener) }
    }
}
