/*
 * Exercises the manual camber/toe workflow in all three modes through the UI. choose() picks a
 * mode and, except for camber-only, zeros the level baseline first; readings() then walks the
 * expected step labels, one wheel per step in FL, FR, RL, RR order, capturing one pose each. Toe
 * readings hold the phone flat at a heading, and camber readings hold it on edge, rolled 90° plus
 * the camber. Results are checked on the view model's final result, including NaN for the part a
 * mode did not measure.
 */
package com.jaltaren.align

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 5: manual toe/camber without a holder, in its three modes. */
@RunWith(AndroidJUnit4::class)
class ManualJobTest : AppTestBase() {
    /**
     * These are the arm buttons' labels; capture() clicks one and waits for captureTick to
     * advance.
     */
    private val toe = "READY — auto-capture TOE"
    private val camber = "READY — auto-capture CAMBER"
    private val wheels = listOf("Front Left", "Front Right", "Rear Left", "Rear Right")

    /** On edge, long edge down, screen out, top forward, leaning [camberDeg] off plumb. */
    private fun onEdge(camberDeg: Float, noseDeg: Float = 0f) = pose(0f, 90f + camberDeg, noseDeg)

    private fun choose(mode: String, mountTiltDeg: Float = 0f, fromHome: Boolean = true) {
        if (fromHome) click("Camber / Toe")
        assertTrue(shows("What do you want to measure?"))
        click(mode)
        // Camber-only skips the baseline screen, so zeroing there would click a button that is not
        // shown.
        if (!mode.startsWith("Camber only")) {
            assertTrue(shows("Set Level Baseline"))
            hold(pose(0f, mountTiltDeg), millis = 200)
            click("Zero the Level (phone is flat)")
        }
    }

    /**
     * poses[i] belongs to wheels[i], so a list longer than four overruns the wheel names; first
     * offsets the step number for the camber half of the 8-step run.
     */
    private fun readings(type: String, arm: String, poses: List<Float>, first: Int, total: Int, q: (Float) -> com.jaltaren.align.core.math.Quaternion) {
        poses.forEachIndexed { i, v ->
            assertTrue(shows("Step ${first + i} of $total") && shows("${wheels[i]} — $type"))
            capture(arm, q(v))
        }
    }

    @Test
    fun toeAndCamberRunGivesBothSectionsWithTheMountTiltRemoved() {
        // The 0.8° baseline roll is zeroed as the level, so it stays in every later reading as a
        // mount tilt.
        choose("Toe & Camber — full 8-reading workflow", mountTiltDeg = 0.8f)
        readings("Toe", toe, listOf(0f, 1f, 0.2f, 0.5f), 1, 8) { pose(it) }
        readings("Camber", camber, listOf(1f, -0.5f, 0.3f, 0.7f), 5, 8) { onEdge(it) }
        eventually { shows("Alignment Results") }
        val r = viewModel.uiState.value.finalResult!!
        // Yaw reads minus the heading; the zeroed 0.8° mount tilt adds on the left, subtracts on the right.
        assertEquals(-1f, r.frontTotalToe, 0.02f)
        assertEquals(-0.3f, r.rearTotalToe, 0.02f)
        assertEquals(0.15f, r.thrustAngle, 0.02f)
        // Worked: edge cambers 1, −0.5, 0.3 and 0.7 with the 0.8° tilt give left wheels 1 + 0.8 =
        // 1.8 and 0.3 + 0.8 = 1.1, and right wheels −0.5 − 0.8 = −1.3 and 0.7 − 0.8 = −0.1.
        assertEquals(1.8f, r.flCamber, 0.03f)
        assertEquals(-1.3f, r.frCamber, 0.03f)
        assertEquals(1.1f, r.rlCamber, 0.03f)
        assertEquals(-0.1f, r.rrCamber, 0.03f)
        assertTrue(shows("Camber") && shows("Total Toe") && shows("Thrust Angle"))
        click("Restart")
        assertTrue(shows("What do you want to measure?"))
    }

    @Test
    fun toeOnlyResultHoldsOnlyToe() {
        choose("Toe only — 4 readings, zero the bubble")
        readings("Toe", toe, listOf(0f, 0.4f, 0f, -0.2f), 1, 4) { pose(it) }
        eventually { shows("Alignment Results") }
        val s = viewModel.uiState.value
        // NaN marks the unmeasured camber, distinct from a measured 0°; the front toe comes from
        // headings 0 and 0.4.
        assertTrue(s.resultHasToe && !s.resultHasCamber && s.finalResult!!.flCamber.isNaN())
        assertEquals(-0.4f, s.finalResult!!.frontTotalToe, 0.02f)
        assertTrue(shows("Total Toe") && !shows("Camber"))
    }

    @Test
    fun camberOnlyResultHoldsOnlyCamberAndDiscardsEarlierReadings() {
        choose("Toe only — 4 readings, zero the bubble")
        capture(toe, pose(0f))
        click("Reset")
        choose("Camber only — 4 readings, edge camber", fromHome = false)
        readings("Camber", camber, listOf(0.5f, -0.5f, 1f, -1f), 1, 4) { onEdge(it) }
        eventually { shows("Alignment Results") }
        val s = viewModel.uiState.value
        assertTrue(!s.resultHasToe && s.resultHasCamber && s.finalResult!!.frontTotalToe.isNaN())
        assertEquals(0.5f, s.finalResult!!.flCamber, 0.02f)
        // Only the four camber readings remain: the toe reading captured before Reset is not
        // carried into the camber-only run.
        assertEquals(4, viewModel.currentMeasurements.size)
        assertTrue(shows("Camber") && !shows("Total Toe") && !shows("Thrust Angle"))
    }

    @Test
    fun camberCaptureWaitsForPlumbAndBackReplacesTheReading() {
        choose("Camber only — 4 readings, edge camber")
        val tick = viewModel.uiState.value.captureTick
        click(camber)
        // Nosed 2° off plumb, the armed capture never fires in 1.8 s, so captureTick must not
        // move.
        hold(onEdge(1f, noseDeg = 2f), millis = 1_800)
        assertEquals(tick, viewModel.uiState.value.captureTick)
        assertTrue(shows("Center the bubble — hold plumb…"))
        // Back at plumb with the same camber, the armed capture completes and records Front Left.
        hold(onEdge(1f), millis = 5_000) { viewModel.uiState.value.captureTick > tick }
        capture(camber, onEdge(2f))
        assertTrue(shows("Step 3 of 4"))
        // Back steps to Front Right, and the next reading overwrites its earlier 2°, as the −2
        // below shows; Front Left's reading is kept.
        click("Back")
        assertTrue(shows("Front Right — Camber"))
        capture(camber, onEdge(-2f))
        capture(camber, onEdge(0f))
        capture(camber, onEdge(0f))
        eventually { shows("Alignment Results") }
        assertEquals(-2f, viewModel.uiState.value.finalResult!!.frCamber, 0.02f)
        assertFalse(viewModel.uiState.value.finalResult!!.flCamber.isNaN())
    }
}
