/*
 * Runs the thrust-angle job from Home: the level baseline, five auto-captures, then Results. The
 * results are checked against a hand computation that uses the calculator's own yaw function. The
 * five readings are, in order, FL, FR, RL, RR and a closing FL. The difference between the two FL
 * readings is taken as drift and removed linearly by capture time. A second test checks that Back
 * steps back and that the next capture overwrites that step's reading.
 */
package com.jaltaren.align

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jaltaren.align.core.math.AlignmentCalculator
import com.jaltaren.align.data.WheelMeasurement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 4: thrust angle, 5-point with holder, from Home to Results. */
@RunWith(AndroidJUnit4::class)
class ThrustJobTest : AppTestBase() {
    /**
     * Label of the auto-capture button passed to every capture.
     */
    private val ready = "Set Ready (auto-capture)"

    private fun openAndZero() {
        click("Thrust Angle")
        assertTrue(shows("Set Level Baseline"))
        hold(pose(0f), millis = 200)
        click("Set Zero Level")
        assertTrue(shows("Step 1 of 5"))
    }

    /**
     * Reads yaw in degrees with the same calculator function the app uses, so the expected values
     * share its sign and axes.
     */
    private fun yaw(m: WheelMeasurement) =
        Math.toDegrees(AlignmentCalculator.deviceForwardYawRad(m.quaternion).toDouble()).toFloat()

    @Test
    fun fivePointsGiveToeCamberAndDriftCorrectedThrust() {
        openAndZero()
        val poses = listOf(pose(0f, 1f), pose(1f, -0.5f), pose(0.2f, 0.8f), pose(0.6f, -0.3f), pose(0.5f, 1f))
        poses.forEachIndexed { i, q ->
            assertTrue(shows("Step ${i + 1} of 5"))
            capture(ready, q)
        }
        eventually { shows("Alignment Results") }
        val r = viewModel.uiState.value.finalResult!!
        // Destructured in capture order; back is the closing FL reading.
        val (fl, fr, rl, rr, back) = viewModel.currentMeasurements
        // Hand computation: yaw reads minus the heading; the closing FL's 0.5° is drift, removed
        // in proportion to each reading's time.
        val drift = yaw(back) - yaw(fl)
        // The closing pose's first argument is 0.5 against 0 for FL, and yaw reads negated, so the
        // drift is -0.5.
        assertEquals(-0.5f, drift, 0.02f)
        // FL gets no correction and the closing reading gets the full drift, so corrected(back)
        // equals yaw(fl).
        fun corrected(m: WheelMeasurement) = yaw(m) - drift * (m.timestamp - fl.timestamp) / (back.timestamp - fl.timestamp)
        assertEquals(corrected(fr) - corrected(fl), r.frontTotalToe, 0.02f)
        // Uncorrected, FR reads -1 and FL reads 0, giving -1; the wider tolerance allows for the
        // time-scaled drift correction.
        assertEquals(-1f, r.frontTotalToe, 0.3f)
        assertEquals(corrected(rr) - corrected(rl), r.rearTotalToe, 0.02f)
        assertEquals((corrected(rl) + corrected(rr)) / 2f - (corrected(fl) + corrected(fr)) / 2f, r.thrustAngle, 0.02f)
        // camberFlat: a roll r about the forward axis gives -r on the left, +r on the right.
        assertEquals(-1f, r.flCamber, 0.02f)
        assertEquals(-0.5f, r.frCamber, 0.02f)
        assertEquals(-0.8f, r.rlCamber, 0.02f)
        assertEquals(-0.3f, r.rrCamber, 0.02f)
        // The screen shows 0.50° for the -0.5° drift computed above.
        assertTrue(shows("⚠ IMU Drift Detected") && shows("Session drift 0.50°", substring = true))
        assertTrue(shows("Total Toe") && shows("Thrust Angle"))
        // Restart drops the old result's readings: the live list is read again.
        click("Restart")
        hold(pose(0f), millis = 200)
        click("Set Zero Level")
        capture(ready, pose(0f))
        // Only the one new capture is listed, not the five from before Restart.
        assertEquals(1, viewModel.currentMeasurements.size)
    }

    @Test
    fun backStepsBackAndTheNextCaptureReplacesTheReading() {
        openAndZero()
        capture(ready, pose(0f))
        capture(ready, pose(3f))
        assertTrue(shows("Step 3 of 5"))
        click("Back")
        assertTrue(shows("Step 2 of 5"))
        // This capture replaces the step 2 reading taken at 3°, so the list stays at 2 entries and
        // the second reads -1°, not -3°.
        capture(ready, pose(1f))
        val ms = viewModel.currentMeasurements
        assertEquals(2, ms.size)
        assertEquals(-1f, yaw(ms[1]), 0.02f)
        click("Restart")
        // Restart returns to the level baseline screen.
        assertTrue(shows("Set Level Baseline"))
    }
}
