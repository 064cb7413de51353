package com.jaltaren.align

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.core.math.Vector3
import com.jaltaren.align.data.CalibrationRepository
import com.jaltaren.align.presentation.AlignmentViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

/**
 * Launches MainActivity under Robolectric with the shadow SensorManager standing in for the
 * phone's sensors, and feeds it rotation-vector samples as a phone would.
 */
abstract class AppTestBase {
    protected val sensors = mutableMapOf<Int, Sensor>()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val sensorManager get() = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private var clock = 1_000_000L

    /** The sensor types a test's phone has, in place of the game rotation vector and gyroscope. */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class Sensors(vararg val types: Int)

    @get:Rule(order = 0)
    val sensorRule = object : ExternalResource() {
        private var types = listOf<Int>()

        override fun apply(base: Statement, description: Description): Statement {
            types = description.getAnnotation(Sensors::class.java)?.types?.toList()
                ?: listOf(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE)
            return super.apply(base, description)
        }

        override fun before() {
            // The calibration DataStore is one per process: start every test uncalibrated.
            runBlocking { CalibrationRepository(context).clearAll() }
            types.forEach { type ->
                sensors[type] = SensorBuilder.newBuilder().setType(type).build().also { sensorManager.addSensor(it) }
            }
        }
    }

    /**
     * A standard test dispatcher for effects resumes a click's coroutine on the main thread after
     * its IO work (the exports toast there), where the default unconfined one stays on the IO thread.
     */
    private val effects = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = effects)

    /** Runs the main looper, pending effects and recomposition until the screen is idle. */
    protected fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        effects.scheduler.advanceUntilIdle()
        compose.waitForIdle()
        effects.scheduler.advanceUntilIdle()
        compose.waitForIdle()
    }

    protected val viewModel: AlignmentViewModel
        get() = ViewModelProvider(compose.activity)[AlignmentViewModel::class.java]

    protected fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo would spin here: the scroll it waits for runs on the effects dispatcher,
        // which only settle() advances. A node below the fold has its click action run directly.
        if (node.isDisplayed()) node.performClick() else node.performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends [q] as rotation-vector events, one every 8 ms of wall time, for [millis] or until
     * [until] holds.
     */
    protected fun hold(q: Quaternion, millis: Long = 1_150, wobbleDeg: Float = 0f, until: () -> Boolean = { false }) {
        eventually { sensorManager.listeners.isNotEmpty() }
        val sensor = sensors[Sensor.TYPE_GAME_ROTATION_VECTOR] ?: sensors.getValue(Sensor.TYPE_ROTATION_VECTOR)
        // Moving the phone to a new pose turns the gyroscope, as a hand would, then it rests.
        if (q != lastPose) sensors[Sensor.TYPE_GYROSCOPE]?.let { gyro(it, 0.5f); lastPose = q }
        val end = System.currentTimeMillis() + millis
        var i = 0
        while (System.currentTimeMillis() < end && !until()) {
            if (i == 1) sensors[Sensor.TYPE_GYROSCOPE]?.let { gyro(it, 0f) }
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
        settle()
    }

    private var lastPose: Quaternion? = null

    private fun gyro(sensor: Sensor, rate: Float) = sensorManager.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, floatArrayOf(rate, 0f, 0f)).setTimestamp(clock).build()
    )

    /**
     * Waits for [cond] while running the main looper: DataStore runs an edit's transform on the
     * caller's (main) dispatcher.
     */
    protected fun eventually(millis: Long = 5_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $millis ms" }
            settle()
            Thread.sleep(10)
        }
    }

    /** Finishes a caster sweep from Home: straight, then steered [left] and [right] degrees. */
    protected fun sweep(straightRoll: Float = 0.5f, left: Float = 20f, right: Float = -20f) {
        click("Caster Angle")
        assertTrue(shows("Set Level Baseline"))
        hold(pose(0f), millis = 200)
        click("SET ZERO LEVEL")
        listOf(pose(0f, straightRoll), pose(left, 2.2f), pose(right, -1.2f)).forEachIndexed { i, q ->
            assertTrue(shows("Step ${i + 1} of 3"))
            capture("Record", q)
        }
        eventually { shows("Alignment Results") }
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
