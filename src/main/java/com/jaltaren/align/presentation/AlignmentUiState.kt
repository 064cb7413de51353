package com.jaltaren.align.presentation

import com.jaltaren.align.core.math.AlignmentCalculator
import com.jaltaren.align.domain.ManualMode

/**
 * Every field has a default, so AlignmentUiState() is the state before any reading: sensor not
 * ready and still settling, nothing armed, no results, step indices at 0. Accuracy starts at
 * SENSOR_STATUS_ACCURACY_HIGH and both result flags start true, so until they are set the state
 * reports high accuracy and a result with toe and camber.
 */
data class AlignmentUiState(
    val liveCamber: Float = 0f,
    val liveEdgeCamber: Float = 0f,
    val tiltX: Float = 0f,
    val tiltY: Float = 0f,
    val currentStepIndex: Int = 0,
    val casterStepIndex: Int = 0,
    val isComplete: Boolean = false,
    val sensorReady: Boolean = false,
    val sensorError: String? = null,
    val finalResult: AlignmentCalculator.AlignmentResult? = null,
    val casterResult: AlignmentCalculator.CasterResult? = null,
    val driftWarnings: List<String> = emptyList(),
    val levelBaselineSet: Boolean = false,
    val manualStepIndex: Int = 0,
    val uprightTilt: Float = 0f,
    // ── measurement reliability ──
    val isStable: Boolean = false,
    val liveJitterDeg: Float = 0f,
    val sensorAccuracy: Int = android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
    val usesMagnetometer: Boolean = false,
    val sensorSettling: Boolean = true,
    val captureError: String? = null,
    /** Spread (deg) of the angles in the last captured average. */
    val lastSigmaDeg: Float = 0f,
    val closureResidualDeg: Float = 0f,
    /** Measured steer readings of the left and right forks. */
    val measuredSteerLeft: Float = 0f,
    val measuredSteerRight: Float = 0f,
    val calibrationSaved: Boolean = false,
    // ── capture arming ──
    val armed: Boolean = false,
    val captureProgress: Float = 0f,
    /** Capture counter for the UI. */
    val captureTick: Int = 0,
    // ── manual mode ──
    val manualMode: ManualMode = ManualMode.TOE_AND_CAMBER,
    val manualModeSelected: Boolean = false,
    /** Whether the finished result included a toe measurement. */
    val resultHasToe: Boolean = true,
    /** Whether the finished result included a camber measurement. */
    val resultHasCamber: Boolean = true,
)
