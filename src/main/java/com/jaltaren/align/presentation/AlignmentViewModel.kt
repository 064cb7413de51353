/*
 * Turns a live stream of phone orientation samples into wheel-alignment results for three
 * workflows: thrust (four wheels plus a closing front-left reading), caster (straight, left-steer
 * and right-steer readings), and manual toe and/or camber. Each sample goes into a rolling buffer
 * and through a stability gate. If a capture is armed and the device stays still long enough, the
 * sample fires that workflow's record function. Recording averages recent orientations with a
 * robust mean, stores the result at the workflow's current step index, and computes a result into
 * the UI state when the last step is done. Capture, arming, the level baseline and the last
 * result's measurements are shared fields that the reset functions clear in different
 * combinations.
 */
package com.jaltaren.align.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.jaltaren.align.core.math.AlignmentCalculator
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.core.math.QuaternionMean
import com.jaltaren.align.core.math.Vector3
import com.jaltaren.align.data.AppDatabase
import com.jaltaren.align.data.CalibrationRepository
import com.jaltaren.align.data.ManualMeasurement
import com.jaltaren.align.data.SensorRepository
import com.jaltaren.align.data.SensorSample
import com.jaltaren.align.data.WheelMeasurement
import com.jaltaren.align.data.AlignmentSession
import com.jaltaren.align.domain.AlignmentStep
import com.jaltaren.align.domain.ManualAlignWorkflow
import com.jaltaren.align.domain.ManualMode
import com.jaltaren.align.domain.ManualReadingType
import com.jaltaren.align.domain.ThrustAlignWorkflow
import com.jaltaren.align.domain.WheelPosition

import javax.inject.Inject

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.sqrt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All session data lives in memory here; only saveSession writes to the database, and calibration
 * is persisted through the repository.
 */
class AlignmentViewModel @Inject constructor(
    private val sensorRepo: SensorRepository,
    private val calibrationRepo: CalibrationRepository,
    private val db: AppDatabase
) : ViewModel() {

    /**
     * Every change goes through update with copy, so fields not named in a call keep their
     * previous values.
     */
    private val _uiState = MutableStateFlow(AlignmentUiState())
    val uiState: StateFlow<AlignmentUiState> = _uiState.asStateFlow()

    /**
     * Slot i holds the reading for thrust workflow step i. Re-recording after previousStep
     * overwrites a slot instead of appending.
     */
    private val measurements = mutableListOf<WheelMeasurement>()
    /**
     * Filled in capture order: straight ahead, left steer, right steer. It is capped at three
     * entries.
     */
    private val casterMeasurements = mutableListOf<WheelMeasurement>()

    val workflow = ThrustAlignWorkflow()
    /**
     * This is replaced by setManualMode, which is why the setter is private.
     */
    var manualWorkflow = ManualAlignWorkflow()
        private set
    /**
     * Each index names the next step to record and is also the write slot in its measurement list.
     */
    private var currentWorkflowIndex = 0
    private var manualWorkflowIndex = 0

    private val manualMeasurements = mutableListOf<ManualMeasurement>()

    /**
     * A snapshot of the readings behind the most recent result. It stays empty until a result is
     * computed and is emptied again by restartWorkflow.
     */
    private var lastResultMeasurements: List<WheelMeasurement> = emptyList()

    /**
     * A rolling window of the newest samples. The stability gate reads the last stableWindow
     * samples and capture reads the last captureWindow.
     */
    private val buffer = ArrayDeque<SensorSample>()
    /**
     * The device Z axis captured by zeroBubbleLevel. Only computeManualResult reads it, as the
     * mounting tilt reference.
     */
    private var levelBaseline: Vector3? = null
    private var currentQuaternion: Quaternion? = null

    /**
     * Window sizes count samples, not time, so their duration depends on the sensor rate; bufMax
     * must be at least captureWindow for a capture to see its full window.
     */
    private val bufMax = 140
    private val stableWindow = 55
    /**
     * Stability needs the gyro magnitude under 0.035 in the sample's radian unit and the
     * orientation scatter under 0.20°.
     */
    private val gyroStableRad = 0.035f
    private val jitterStableDeg = 0.20f

    /**
     * A capture needs at least 30 of the last 90 samples and a robust scatter of no more than
     * 0.12°.
     */
    private val captureWindow = 90
    private val minCaptureSamples = 30
    private val maxCaptureSigmaDeg = 0.12f

    /**
     * Closing-reading drift above this adds a warning to the thrust result but does not block it.
     */
    private val closureWarnDeg = 0.30f

    /**
     * While armed, a capture fires only after the stability and angle conditions have held without
     * a break since armStableSinceMs.
     */
    private var armedMode: CaptureMode? = null
    private var armStableSinceMs: Long? = null
    private var armRequirePlumb = false
    private var armRequireLevel = false
    private val armHoldMs = 700L
    /**
     * The plumb check limits roll alone; the level check limits the combined pitch and roll tilt.
     */
    private val plumbCaptureDeg = 0.5f
    private val levelCaptureDeg = 0.4f

    /**
     * Prefers the snapshot of the last result and otherwise returns a copy of the thrust readings
     * taken so far.
     */
    val currentMeasurements: List<WheelMeasurement>
        get() = lastResultMeasurements.ifEmpty { measurements.toList() }

    /**
     * Latched true by the first stable window and never set back to false.
     */
    private var everStable = false

    private val gson = Gson()

    /**
     * Once catch handles an error, this collection finishes, so sensorReady stays false until the
     * ViewModel is recreated.
     */
    init {
        // Live sensor stream with the stored mount correction applied; it
        // re-subscribes whenever the correction changes.
        calibrationRepo.mountCorrection
            .flatMapLatest { correction -> sensorRepo.getSensorFlow(correction) }
            .onEach { sample ->
                onSample(sample)
            }
            .catch { e -> _uiState.update { it.copy(sensorReady = false, sensorError = e.message ?: "Sensor error") } }
            .launchIn(viewModelScope)
    }

    /**
     * Runs once per sample: buffer it, derive tilt, judge stability, advance the armed hold,
     * publish the live state, and fire a capture if the hold finished.
     */
    private fun onSample(sample: SensorSample) {
        currentQuaternion = sample.quaternion
        buffer.addLast(sample)
        // Trims from the front so the buffer keeps only the newest bufMax samples.
        while (buffer.size > bufMax) buffer.removeFirst()

        // The rotation matrix is read as a flat array of nine values; elements 6 and 7 give pitch
        // and roll through asin.
        val R = sample.quaternion.toRotationMatrix()
        val pitch = degOfAsin(R[6])
        val roll = degOfAsin(R[7])

        // Stability gate: a full window, low gyro rate and low orientation jitter.
        val win = buffer.takeLast(stableWindow)
        // An empty window yields Float.MAX_VALUE, which fails the gyro test.
        val maxGyro = win.maxOfOrNull { it.gyroMagRad } ?: Float.MAX_VALUE
        // With fewer than two samples, the scatter is set to 999 so the jitter test fails.
        val wobble = if (win.size >= 2) {
            val qs = win.map { it.quaternion }
            QuaternionMean.angularStdDevDeg(qs, QuaternionMean.average(qs))
        } else 999f
        // All three conditions must hold, so 54 perfectly still samples still count as unstable.
        val stable = win.size >= stableWindow &&
            maxGyro < gyroStableRad &&
            wobble < jitterStableDeg
        // The calibration hint shows until the first stable reading.
        if (stable) everStable = true
        // With requireLevel, pitch 0.3° and roll 0.3° give sqrt(0.18) ≈ 0.42°, which is over 0.4°,
        // so the hold cannot progress.
        val requiredAngleOk = when {
            armRequirePlumb -> abs(roll) < plumbCaptureDeg
            armRequireLevel -> sqrt(pitch * pitch + roll * roll) < levelCaptureDeg
            else -> true
        }

        var armProgress = 0f
        var fire: CaptureMode? = null

        // Copied to a local so the smart cast to non-null holds within this block.
        val armed = armedMode
        if (armed != null) {
            // Any unstable or off-angle sample restarts the hold timer, so the hold must be
            // continuous.
            if (!stable || !requiredAngleOk) {
                armStableSinceMs = null
            } else {
                val now = System.currentTimeMillis()
                if (armStableSinceMs == null) armStableSinceMs = now
                // On the first qualifying sample, held is 0 because the start time was just set to
                // now.
                val held = now - (armStableSinceMs ?: now)
                // For example, holding for 350 ms gives a progress of 350 / 700 = 0.5.
                armProgress = (held.toFloat() / armHoldMs).coerceIn(0f, 1f)
                // The capture fires once and disarms, so each armCapture call leads to at most one
                // recording attempt.
                if (held >= armHoldMs) {
                    fire = armed
                    armedMode = null
                    armStableSinceMs = null
                    armProgress = 0f
                }
            }
        }

        // The live state is published before recording, so the record functions see this sample's
        // isStable value.
        _uiState.update { s ->
            s.copy(
                liveCamber = pitch,
                tiltX = pitch, liveEdgeCamber = AlignmentCalculator.camberEdge(sample.quaternion),
                tiltY = roll,
                sensorReady = true,
                uprightTilt = roll,
                isStable = stable,
                liveJitterDeg = if (wobble > 100f) 0f else wobble,
                sensorAccuracy = sample.accuracy,
                usesMagnetometer = sample.usesMagnetometer,
                sensorSettling = !everStable,
                armed = armedMode != null,
                captureProgress = armProgress
            )
        }

        // Arming is already cleared at this point, so a failed recording leaves only captureError
        // set and the user must arm again.
        if (fire != null) {
            val recorded = when (fire) {
                CaptureMode.THRUST -> recordCurrentWheel()
                CaptureMode.CASTER -> recordCasterStep()
                CaptureMode.MANUAL -> recordManualStep()
            }
            // captureTick rises only when a reading was actually stored.
            if (recorded) {
                _uiState.update { it.copy(captureTick = it.captureTick + 1) }
            }
        }
    }

    /**
     * Replaces any earlier arm and restarts the hold from zero.
     */
    fun armCapture(mode: CaptureMode, requirePlumb: Boolean = false, requireLevel: Boolean = false) {
        armedMode = mode
        armStableSinceMs = null
        armRequirePlumb = requirePlumb
        armRequireLevel = requireLevel
        _uiState.update { it.copy(captureError = null, armed = true, captureProgress = 0f) }
    }

    fun disarmCapture() {
        armedMode = null
        armStableSinceMs = null
        armRequirePlumb = false
        armRequireLevel = false
        _uiState.update { it.copy(armed = false, captureProgress = 0f) }
    }

    /**
     * Clamping to [-1, 1] keeps rounding slightly above 1 from making asin return NaN.
     */
    private fun degOfAsin(v: Float): Float =
        Math.toDegrees(asin(v.coerceIn(-1f, 1f).toDouble())).toFloat()

    private data class Capture(val quaternion: Quaternion, val sigmaDeg: Float, val samples: Int)

    /**
     * Three checks run in order: stable now, enough samples, and low enough robust scatter. Each
     * failure writes its own captureError and returns null.
     */
    private fun tryCapture(): Capture? {
        // This uses the isStable value most recently published by onSample, not a fresh check.
        if (!_uiState.value.isStable) {
            _uiState.update { it.copy(captureError = "Hold still — the phone is moving") }
            return null
        }
        val quats = buffer.takeLast(captureWindow).map { it.quaternion }
        if (quats.size < minCaptureSamples) {
            _uiState.update { it.copy(captureError = "Not enough data — hold a moment longer") }
            return null
        }
        // robustAverage returns the mean orientation, its angular scatter and how many samples it
        // kept.
        val r = QuaternionMean.robustAverage(quats)
        if (r.sigmaDeg > maxCaptureSigmaDeg) {
            _uiState.update {
                it.copy(captureError = "Too shaky (±${"%.2f".format(r.sigmaDeg)}°) — hold steadier")
            }
            return null
        }
        // A successful capture clears any earlier error and reports its scatter.
        _uiState.update { it.copy(captureError = null, lastSigmaDeg = r.sigmaDeg) }
        return Capture(r.mean, r.sigmaDeg, r.kept)
    }

    // Zero Bubble Level
    fun zeroBubbleLevel() {
        // Before the first sample arrives, this does nothing.
        val q = currentQuaternion ?: return
        val R = q.toRotationMatrix()
        // Mount tilt baseline from the third column of the rotation matrix
        val worldZ = Vector3(R[2], R[5], R[8]).normalize()
        // The baseline stays in place until clearBubbleBaseline or one of the reset functions
        // clears it.
        levelBaseline = worldZ
        _uiState.update { it.copy(levelBaselineSet = true) }
    }

    fun clearBubbleBaseline() {
        levelBaseline = null
        _uiState.update { it.copy(levelBaselineSet = false) }
    }

    /**
     * Records only while the current thrust step is a PlaceWheel. It returns false if there is no
     * such step or if the capture is rejected.
     */
    fun recordCurrentWheel(): Boolean {
        val step = workflow.getNextStep(currentWorkflowIndex)
        if (step !is AlignmentStep.PlaceWheel) return false

        val cap = tryCapture() ?: return false
        val m = WheelMeasurement(
            step.position, cap.quaternion, System.currentTimeMillis(),
            sigmaDeg = cap.sigmaDeg, sampleCount = cap.samples
        )
        // After stepping back from 4 stored readings to index 2, slot 2 is replaced and slots 3
        // onward are kept.
        if (measurements.size > currentWorkflowIndex) {
            measurements[currentWorkflowIndex] = m
        } else {
            measurements.add(m)
        }

        currentWorkflowIndex++
        _uiState.update { it.copy(currentStepIndex = currentWorkflowIndex) }

        // When the last step is recorded, the result is computed right away in the same call.
        if (currentWorkflowIndex >= workflow.steps.size) {
            computeFinalResult()
        }
        return true
    }

    /**
     * Reads fixed slots 0 to 4 as FL, FR, RL, RR and closing FL, so it depends on the workflow's
     * step order. Thrust angle is the rear yaw average minus the front yaw average: rear 0.2° and
     * 0.4° against front −0.1° and 0.1° gives 0.3° − 0° = 0.3°.
     */
    private fun computeFinalResult() {
        if (measurements.size < 5) return

        val fl = measurements[0]
        val fr = measurements[1]
        val rl = measurements[2]
        val rr = measurements[3]
        val flBack = measurements[4]

        // Session drift is the yaw difference between the first and the closing
        // FL reading of the same wheel; it is removed from each reading's yaw in
        // proportion to the time elapsed since the first reading.
        val t0 = fl.timestamp
        // The interval is kept at 1 ms or more so the drift division below never divides by zero.
        val totalDt = (flBack.timestamp - t0).coerceAtLeast(1L).toFloat()
        fun yaw(m: WheelMeasurement) =
            Math.toDegrees(AlignmentCalculator.deviceForwardYawRad(m.quaternion).toDouble()).toFloat()

        // Wrapping keeps the difference small when the yaws fall on either side of the ±180° seam.
        val rawDrift = AlignmentCalculator.wrapDeg(yaw(flBack) - yaw(fl))
        val warnings = mutableListOf<String>()
        if (abs(rawDrift) > closureWarnDeg) {
            warnings += "Session drift ${"%.2f".format(abs(rawDrift))}° detected — corrected, but redo faster for best accuracy"
        }
        // Looks at all five readings, including the closing FL reading.
        warnMax(listOf(fl, fr, rl, rr, flBack))?.let { warnings += it }

        // Apply linear drift correction to each measurement's yaw based on time.
        fun correctedYaw(m: WheelMeasurement): Float {
            // With 0.4° of drift over 100 s, a reading at 50 s loses 0.2°. The first FL reading
            // loses nothing and the closing FL reading loses the full 0.4°.
            val dt = (m.timestamp - t0).toFloat()
            return yaw(m) - rawDrift * dt / totalDt
        }

        // The left flag tells camberFlat which side of the car the wheel is on.
        fun rawCamberDeg(m: WheelMeasurement, left: Boolean): Float {
            return AlignmentCalculator.camberFlat(m.quaternion, left)
        }

        // Front-left camber comes from the closing FL reading.
        val result = AlignmentCalculator.AlignmentResult(
            flCamber      = rawCamberDeg(flBack, true),
            frCamber      = rawCamberDeg(fr, false),
            rlCamber      = rawCamberDeg(rl, true),
            rrCamber      = rawCamberDeg(rr, false),
            frontTotalToe = AlignmentCalculator.wrapDeg(correctedYaw(fr) - correctedYaw(fl)),
            rearTotalToe  = AlignmentCalculator.wrapDeg(correctedYaw(rr) - correctedYaw(rl)),
            thrustAngle   = AlignmentCalculator.wrapDeg(
                (correctedYaw(rl) + correctedYaw(rr)) / 2f -
                        (correctedYaw(fl) + correctedYaw(fr)) / 2f
            )
        )

        // Keep the measurements behind this result for currentMeasurements.
        lastResultMeasurements = measurements.toList()

        // The drift magnitude is also exposed on its own as closureResidualDeg.
        _uiState.update {
            it.copy(
                isComplete = true,
                finalResult = result,
                driftWarnings = warnings,
                closureResidualDeg = abs(rawDrift)
            )
        }
    }

    /**
     * Warns only when the worst scatter exceeds 0.75 × 0.12 = 0.09°, and it names just that worst
     * value.
     */
    private fun warnMax(all: List<WheelMeasurement>): String? {
        val worst = all.maxByOrNull { it.sigmaDeg } ?: return null
        if (worst.sigmaDeg <= maxCaptureSigmaDeg * 0.75f) return null
        return "One reading was a little shaky (±${"%.2f".format(worst.sigmaDeg)}°)"
    }

    // --- Caster ---

    fun recordCasterStep(): Boolean {
        // A fourth call returns false without trying to capture.
        if (casterMeasurements.size >= 3) return false
        val cap = tryCapture() ?: return false
        // Every caster reading is tagged FL, whichever wheel was actually measured.
        val m = WheelMeasurement(
            WheelPosition.FL, cap.quaternion, System.currentTimeMillis(),
            sigmaDeg = cap.sigmaDeg, sampleCount = cap.samples
        )
        casterMeasurements.add(m)
        _uiState.update { it.copy(casterStepIndex = casterMeasurements.size) }

        if (casterMeasurements.size == 3) {
            // Steer angles come from the yaw change against the straight-ahead
            // reading; if either is not above 5° the steer is not trusted and
            // 20° is used for both.
            val q0 = casterMeasurements[0].quaternion
            val qLeft = casterMeasurements[1].quaternion
            val qRight = casterMeasurements[2].quaternion
            val yL = AlignmentCalculator.steerAngleDeg(q0, qLeft)
            val yR = AlignmentCalculator.steerAngleDeg(q0, qRight)
            // Steering counts only if both yaw changes exceed 5°. With yL = 3° and yR = 18°, both
            // sides fall back to 20°. measuredSteerLeft and measuredSteerRight still report the
            // measured 3° and 18°.
            val steered = abs(yL) > 5f && abs(yR) > 5f
            val yawLeft = if (steered) abs(yL) else 20f
            val yawRight = if (steered) abs(yR) else 20f
            // All three cambers are taken as left-side values, matching the FL tag.
            val casterCamber0 = AlignmentCalculator.camberFlat(q0, true)
            val casterCamberL = AlignmentCalculator.camberFlat(qLeft, true)
            val casterCamberR = AlignmentCalculator.camberFlat(qRight, true)
            val casterResult = AlignmentCalculator.casterFromCambers(
                camberStraight = casterCamber0,
                camberLeftSteer = casterCamberL,
                camberRightSteer = casterCamberR,
                steerLeftDeg = yawLeft,
                steerRightDeg = yawRight
            )
            // Caster readings replace the snapshot, so currentMeasurements and saveSession then
            // refer to them.
            lastResultMeasurements = casterMeasurements.toList()
            _uiState.update {
                it.copy(
                    isComplete = true, casterResult = casterResult,
                    measuredSteerLeft = abs(yL), measuredSteerRight = abs(yR)
                )
            }
        }
        return true
    }

    // Manual Align Workflow
    fun recordManualStep(): Boolean {
        // Records only while the current manual step is a ManualReading, and stores that step's
        // position and reading type.
        val step = manualWorkflow.getNextStep(manualWorkflowIndex)
        if (step !is AlignmentStep.ManualReading) return false

        val cap = tryCapture() ?: return false
        val m = ManualMeasurement(
            step.position, step.type, cap.quaternion, System.currentTimeMillis(),
            cap.sigmaDeg, cap.samples
        )
        // Same overwrite-or-append rule as the thrust list: a slot reached again after stepping
        // back is replaced.
        if (manualMeasurements.size > manualWorkflowIndex) {
            manualMeasurements[manualWorkflowIndex] = m
        } else {
            manualMeasurements.add(m)
        }

        manualWorkflowIndex++
        _uiState.update { it.copy(manualStepIndex = manualWorkflowIndex) }

        // The result is computed as soon as the index passes the last manual step.
        if (manualWorkflowIndex >= manualWorkflow.steps.size) {
            computeManualResult()
        }
        return true
    }
    
    /**
     * Moves back one step without deleting the stored reading; the next capture overwrites it. Any
     * pending arm is cancelled.
     */
    fun previousManualStep() {
        if (manualWorkflowIndex > 0) {
            manualWorkflowIndex--
            armedMode = null
            armStableSinceMs = null
            _uiState.update { 
                it.copy(
                    isComplete = false, 
                    finalResult = null, 
                    manualStepIndex = manualWorkflowIndex,
                    armed = false,
                    captureProgress = 0f
                ) 
            }
        }
    }
    
    /**
     * Keeps the current manualWorkflow but marks no mode as selected, so a mode has to be chosen
     * again.
     */
    fun resetManualAlign() {
        manualMeasurements.clear()
        manualWorkflowIndex = 0
        levelBaseline = null
        armedMode = null
        armStableSinceMs = null
        _uiState.update { 
            it.copy(
                isComplete = false,
                finalResult = null,
                driftWarnings = emptyList(),
                levelBaselineSet = false,
                manualStepIndex = 0,
                captureError = null,
                armed = false,
                captureProgress = 0f,
                manualModeSelected = false
            ) 
        }
    }

    /**
     * Starts a fresh manual workflow for the mode and discards all manual readings.
     */
    fun setManualMode(mode: ManualMode) {
        manualWorkflow = ManualAlignWorkflow(mode)
        manualMeasurements.clear()
        manualWorkflowIndex = 0
        armedMode = null
        armStableSinceMs = null
        // For modes without toe, levelBaselineSet is also reported as true in the state below.
        if (!mode.hasToe()) levelBaseline = null   // a level baseline is only applied together with toe
        _uiState.update {
            it.copy(
                isComplete = false,
                finalResult = null,
                driftWarnings = emptyList(),
                levelBaselineSet = !mode.hasToe(),
                manualStepIndex = 0,
                captureError = null,
                armed = false,
                captureProgress = 0f,
                manualMode = mode,
                manualModeSelected = true
            )
        }
    }

    /**
     * If a reading required by the mode is missing, it returns without touching the UI state, so
     * isComplete stays false.
     */
    private fun computeManualResult() {
        val mode = manualWorkflow.mode
        val wantToe   = mode.hasToe()
        val wantCamber = mode.hasCamber()

        // findLast picks the newest reading for a position and type.
        fun find(pos: WheelPosition, type: ManualReadingType) =
            manualMeasurements.findLast { it.position == pos && it.type == type }

        // Values the mode does not produce stay NaN in the result.
        var flCamber = Float.NaN; var frCamber = Float.NaN; var rlCamber = Float.NaN; var rrCamber = Float.NaN
        var frontToe = Float.NaN; var rearToe = Float.NaN; var thrust = Float.NaN

        // Toe block
        if (wantToe) {
            val flT = find(WheelPosition.FL, ManualReadingType.TOE) ?: return
            val frT = find(WheelPosition.FR, ManualReadingType.TOE) ?: return
            val rlT = find(WheelPosition.RL, ManualReadingType.TOE) ?: return
            val rrT = find(WheelPosition.RR, ManualReadingType.TOE) ?: return

            // Front and rear toe each combine one axle's left and right toe readings; thrust uses
            // all four.
            frontToe = AlignmentCalculator.totalToe(flT.quaternion, frT.quaternion)
            rearToe  = AlignmentCalculator.totalToe(rlT.quaternion, rrT.quaternion)
            thrust   = AlignmentCalculator.thrustAngle(flT.quaternion, frT.quaternion, rlT.quaternion, rrT.quaternion)
        }

        // Camber block
        if (wantCamber) {
            val flCam = find(WheelPosition.FL, ManualReadingType.CAMBER) ?: return
            val frCam = find(WheelPosition.FR, ManualReadingType.CAMBER) ?: return
            val rlCam = find(WheelPosition.RL, ManualReadingType.CAMBER) ?: return
            val rrCam = find(WheelPosition.RR, ManualReadingType.CAMBER) ?: return

            // Bubble-level mounting tilt: applied only when toe readings are
            // present and a baseline is set.
            var mounting = 0f
            // Without a baseline, or without both front toe readings, mounting stays 0 and the
            // edge cambers are used as read.
            levelBaseline?.let { worldZ0 ->
                if (wantToe) {
                    val flToe = find(WheelPosition.FL, ManualReadingType.TOE)
                    val frToe = find(WheelPosition.FR, ManualReadingType.TOE)
                    if (flToe != null && frToe != null) {
                        // Averages the forward column of the FL and FR toe readings, removes its
                        // component along up, and takes up × forward as the left axis. The mounting
                        // tilt is the asin of the baseline's component along that axis.
                        val up = AlignmentCalculator.UP
                        val flR = flToe.quaternion.toRotationMatrix()
                        val frR = frToe.quaternion.toRotationMatrix()
                        val flForward = Vector3(flR[1], flR[4], flR[7])
                        val frForward = Vector3(frR[1], frR[4], frR[7])
                        val avgF = Vector3((flForward.x + frForward.x) / 2f, (flForward.y + frForward.y) / 2f, (flForward.z + frForward.z) / 2f).normalize()
                        val pFwd = (avgF - up * avgF.dot(up)).normalize()
                        val leftAxis = up.cross(pFwd).normalize()
                        // For example, a baseline component of 0.01 along the left axis gives
                        // asin(0.01) ≈ 0.57° of mounting tilt.
                        mounting = Math.toDegrees(asin(worldZ0.dot(leftAxis).coerceIn(-1f, 1f).toDouble())).toFloat()
                    }
                }
            }

            // Edge cambers: left wheels subtract the mounting tilt, right wheels
            // add it. Unused slots stay NaN.
            flCamber = camberEdge(flCam) - mounting
            // With an edge camber of 1.0° on every wheel and a mounting tilt of 0.2°, the left
            // wheels read 0.8° and the right wheels 1.2°.
            frCamber = camberEdge(frCam) + mounting
            rlCamber = camberEdge(rlCam) - mounting
            rrCamber = camberEdge(rrCam) + mounting
        }

        val warnings = mutableListOf<String>()
        // Checks every stored manual reading, including ones for reading types this mode does not
        // use.
        warnMaxManual(manualMeasurements)?.let { warnings += it }

        val result = AlignmentCalculator.AlignmentResult(
            flCamber = flCamber,
            frCamber = frCamber,
            rlCamber = rlCamber,
            rrCamber = rrCamber,
            frontTotalToe = frontToe,
            rearTotalToe = rearToe,
            thrustAngle = thrust
        )

        // Keep the measurements behind this result for currentMeasurements.
        lastResultMeasurements = manualMeasurements.map {
            // Converted to WheelMeasurement so currentMeasurements has one element type; the
            // reading type is dropped.
            WheelMeasurement(it.position, it.quaternion, it.timestamp, it.sigmaDeg, it.sampleCount)
        }

        // resultHasToe and resultHasCamber tell the UI which NaN fields to ignore.
        _uiState.update { it.copy(
            isComplete = true,
            finalResult = result,
            driftWarnings = warnings,
            resultHasToe = wantToe,
            resultHasCamber = wantCamber
        )}
    }

    /**
     * Unlike the thrust path, manual camber uses the edge formula without a left or right flag.
     */
    private fun camberEdge(m: ManualMeasurement): Float {
        return AlignmentCalculator.camberEdge(m.quaternion)
    }

    /**
     * Same 0.09° rule as warnMax, applied to manual readings.
     */
    private fun warnMaxManual(all: List<ManualMeasurement>): String? {
        val worst = all.maxByOrNull { it.sigmaDeg } ?: return null
        if (worst.sigmaDeg <= maxCaptureSigmaDeg * 0.75f) return null
        return "One reading was a little shaky (±${"%.2f".format(worst.sigmaDeg)}°)"
    }

    fun restartWorkflow() {
        // Clears all measurements (thrust, caster, manual and the last result's) and resets the UI state.
        measurements.clear()
        casterMeasurements.clear()
        manualMeasurements.clear()
        lastResultMeasurements = emptyList()
        currentWorkflowIndex = 0
        manualWorkflowIndex = 0
        // Clearing levelBaseline here does not change the calibration stored in the repository.
        levelBaseline = null
        armedMode = null
        armStableSinceMs = null
        _uiState.update {
            // Rebuilds the state from defaults and keeps sensorReady true when a sample has already
            // arrived.
            AlignmentUiState(sensorReady = currentQuaternion != null)
        }
    }

    /**
     * Clears only caster state and the level baseline. Thrust readings, manual readings and the
     * last result snapshot are kept.
     */
    fun resetForCaster() {
        casterMeasurements.clear()
        levelBaseline = null
        armedMode = null
        armStableSinceMs = null
        _uiState.update {
            it.copy(
                casterStepIndex = 0,
                isComplete = false,
                casterResult = null,
                levelBaselineSet = false,
                captureError = null,
                armed = false,
                captureProgress = 0f
            )
        }
    }

    /**
     * Like previousManualStep, this keeps the stored reading for overwriting, and it leaves
     * finalResult in place.
     */
    fun previousStep() {
        if (currentWorkflowIndex > 0) {
            currentWorkflowIndex--
            armedMode = null
            armStableSinceMs = null
            _uiState.update {
                it.copy(currentStepIndex = currentWorkflowIndex, isComplete = false, armed = false, captureProgress = 0f)
            }
        }
    }

    /**
     * Builds the session from the UI state as read when the coroutine runs, not when it was
     * launched.
     */
    fun saveSession(vehicleId: Long? = null) {
        viewModelScope.launch {
            try {
                // mode is Caster whenever a caster result exists. The result prefers finalResult,
                // and rawMeasurements holds the readings behind that result.
                val session = AlignmentSession(
                    vehicleId = vehicleId,
                    timestamp = System.currentTimeMillis(),
                    mode = if (_uiState.value.casterResult != null) "Caster" else "Thrust Align",
                    rawMeasurements = gson.toJson(currentMeasurements),
                    resultJson = gson.toJson(_uiState.value.finalResult ?: _uiState.value.casterResult)
                )
                // Any exception from the insert is caught, so the caller gets no signal of
                // failure.
                db.sessionDao().insert(session)
            } catch (e: Exception) {
                // A failed save is ignored.
            }
        }
    }

    /**
     * Uses a full stability-gated capture. R[6..8] is taken as the device's up direction, and the
     * correction rotates UP onto it.
     */
    fun captureLevelCalibration(): Boolean {
        val cap = tryCapture() ?: return false
        val R = cap.quaternion.toRotationMatrix()
        val up = Vector3(R[6], R[7], R[8]).normalize()
        val correction = Quaternion.fromToRotation(AlignmentCalculator.UP, up)
        // The save runs asynchronously; if the mountCorrection flow emits the new value,
        // flatMapLatest in init switches to a stream with the correction applied.
        viewModelScope.launch { calibrationRepo.saveMountCorrection(correction) }
        // calibrationSaved is set right away, before the asynchronous save has finished.
        _uiState.update { it.copy(calibrationSaved = true) }
        return true
    }

    fun clearCalibration() {
        // Clears the stored calibration asynchronously and marks it unsaved at once.
        viewModelScope.launch { calibrationRepo.clearAll() }
        _uiState.update { it.copy(calibrationSaved = false) }
    }
}
