/*
 * Checks that sensor problems reach the user through the view model state and the screen. One test
 * has no rotation-vector sensor and still opens every Home entry. One uses the magnetometer
 * fallback, whose reported accuracy turns a warning on and off. One checks that caster captures
 * are refused while moving or shaky, and that a broken hold restarts. casterLevelled must run
 * first in the last two, so that later poses are read against a zero taken from a held level pose.
 */
package com.jaltaren.align

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 11: sensor errors, the magnetometer warning and refused captures reach the user. */
@RunWith(AndroidJUnit4::class)
class SensorJobTest : AppTestBase() {
    /**
     * A getter, so each use reads the current state value rather than a copy taken when the test
     * began.
     */
    private val state get() = viewModel.uiState.value

    /**
     * The level pose is fed for 200 ms before the zero is set, so the baseline is taken while that
     * pose is live.
     */
    private fun casterLevelled() {
        click("Caster Angle")
        hold(pose(0f), millis = 200)
        click("SET ZERO LEVEL")
    }

    @Test
    @Sensors
    fun noRotationVectorSensorReachesTheStateAndEveryScreenStillOpens() {
        // Waited for rather than read at once; after that the error text and a false sensorReady
        // are checked together.
        eventually { state.sensorError != null }
        assertEquals("Device has no rotation-vector sensor (gyroscope required)", state.sensorError)
        assertFalse(state.sensorReady)
        // Each Home entry must still open its first screen without the sensor, and Cancel or Back
        // must return Home.
        click("Thrust Angle")
        assertTrue(shows("Set Level Baseline"))
        click("Cancel")
        click("Camber / Toe")
        assertTrue(shows("What do you want to measure?"))
        click("Back")
        click("Caster Angle")
        assertTrue(shows("Set Level Baseline"))
        click("Cancel")
        click("Calibration")
        assertTrue(shows("Level Calibration"))
        click("Back")
        assertTrue(shows("PocketAlign"))
    }

    @Test
    @Sensors(Sensor.TYPE_ROTATION_VECTOR)
    fun magnetometerBelowHighAccuracyWarns() {
        casterLevelled()
        val warning = "⚠ Magnetic interference"
        assertTrue(state.usesMagnetometer)
        // The fallback sensor starts at MEDIUM until it reports its accuracy.
        assertTrue(shows(warning, substring = true))
        val rv = sensors.getValue(Sensor.TYPE_ROTATION_VECTOR)
        sensorManager.listeners.forEach { it.onAccuracyChanged(rv, SensorManager.SENSOR_STATUS_ACCURACY_HIGH) }
        hold(pose(0f), millis = 100)
        assertFalse(shows(warning, substring = true))
        // Dropping back to LOW brings the warning back, so it follows the latest accuracy and does
        // not stay cleared after HIGH.
        sensorManager.listeners.forEach { it.onAccuracyChanged(rv, SensorManager.SENSOR_STATUS_ACCURACY_LOW) }
        hold(pose(0f), millis = 100)
        assertTrue(shows(warning, substring = true))
    }

    @Test
    fun movingOrShakyCapturesAreRefusedAndABrokenHoldRestarts() {
        casterLevelled()
        // A 1° wobble for 600 ms counts as moving; recordCasterStep is called on the UI thread
        // once idle and must return false.
        hold(pose(0f), millis = 600, wobbleDeg = 1f)
        compose.runOnIdle { assertFalse(viewModel.recordCasterStep()) }
        settle()
        assertTrue(shows("Hold still — the phone is moving"))
        // Steady enough for the gate (jitter under 0.2°) but past the 0.12° capture limit.
        click("Record")
        hold(pose(0f, 1f), millis = 4_000, wobbleDeg = 0.13f) { !state.armed }
        assertTrue(shows("Too shaky (±0.13°) — hold steadier"))
        // A refused capture leaves the caster step at index 0.
        assertEquals(0, state.casterStepIndex)
        click("Record")
        // Progress builds at a steady 2°, then a 30 ms jump to 6° drops it to 0 while the hold
        // stays armed, so it starts over instead of recording.
        hold(pose(2f), millis = 4_000) { state.captureProgress > 0.3f }
        hold(pose(6f), millis = 30)
        assertEquals(0f, state.captureProgress)
        assertTrue(state.armed)
        assertEquals(0, state.casterStepIndex)
    }
}
