package com.jaltaren.align

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.core.math.Vector3
import com.jaltaren.align.data.CalibrationRepository
import com.jaltaren.align.presentation.AlignmentViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

/**
 * Launches MainActivity under Robolectric with the shadow SensorManager standing in for the
 * phone's sensors, and feeds it rotation-vector samples as a phone would.
 */
abstract class AppTestBase {
    /** Sensor types the "phone" has; registered before the activity starts. */
    protected open val sensorTypes = listOf(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE)
    protected val sensors = mutableMapOf<Int, Sensor>()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val sensorManager get() = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private var clock = 1_000_000L

    @get:Rule(order = 0)
    val sensorRule = object : ExternalResource() {
        override fun before() {
            // The calibration DataStore is one per process: start every test uncalibrated.
            runBlocking { CalibrationRepository(context).clearAll() }
            sensorTypes.forEach { type ->
                sensors[type] = SensorBuilder.newBuilder().setType(type).build().also { sensorManager.addSensor(it) }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    protected val viewModel: AlignmentViewModel
        get() = ViewModelProvider(compose.activity)[AlignmentViewModel::class.java]

    protected fun click(text: String) {
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends [q] as rotation-vector events, one every 8 ms of wall time, for [millis] or until
     * [until] holds.
     */
    protected fun hold(q: Quaternion, millis: Long = 1_150, wobbleDeg: Float = 0f, until: () -> Boolean = { false }) {
        compose.waitUntil(5_000) { sensorManager.listeners.isNotEmpty() }
        val sensor = sensors[Sensor.TYPE_GAME_ROTATION_VECTOR] ?: sensors.getValue(Sensor.TYPE_ROTATION_VECTOR)
        val end = System.currentTimeMillis() + millis
        var i = 0
        while (System.currentTimeMillis() < end && !until()) {
            val sample = if (wobbleDeg == 0f) q else
                q * Quaternion.fromAxisAngle(Vector3(1f, 0f, 0f), if (i % 2 == 0) wobbleDeg else -wobbleDeg)
            clock += 5_000_000L
            sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, floatArrayOf(sample.x, sample.y, sample.z, sample.w))
                    .setTimestamp(clock).build()
            )
            shadowOf(Looper.getMainLooper()).idle()
            i++
            Thread.sleep(8)
        }
        compose.waitForIdle()
    }

    /** Arms a capture with the button [arm] and holds [q] steady until it is recorded. */
    protected fun capture(arm: String, q: Quaternion) {
        val tick = viewModel.uiState.value.captureTick
        click(arm)
        hold(q, millis = 5_000) { viewModel.uiState.value.captureTick > tick }
        check(viewModel.uiState.value.captureTick > tick) { "no capture: ${viewModel.uiState.value.captureError}" }
    }

    /** Orientation from a heading (about world Z), then a roll about the phone's forward (Y) axis. */
    protected fun pose(headingDeg: Float, rollDeg: Float = 0f, pitchDeg: Float = 0f): Quaternion =
        Quaternion.fromAxisAngle(Vector3(0f, 0f, 1f), headingDeg) *
            Quaternion.fromAxisAngle(Vector3(1f, 0f, 0f), pitchDeg) *
            Quaternion.fromAxisAngle(Vector3(0f, 1f, 0f), rollDeg)
}
