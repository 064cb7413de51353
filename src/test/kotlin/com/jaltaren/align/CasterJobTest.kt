/*
 * Runs the caster sweep through the UI with the shared sweep helper and checks the caster result
 * against hand-worked values. The second test covers a left steer that is too small and the two
 * ways of starting over: Restart from Results and Reset mid-sweep.
 */
package com.jaltaren.align

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jaltaren.align.core.math.AlignmentCalculator
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 6: the caster sweep from Home to Results. */
@RunWith(AndroidJUnit4::class)
class CasterJobTest : AppTestBase() {
    @Test
    fun sweepGivesCasterFromTheCamberChange() {
        sweep(0.5f, 20f, -20f)
        val c = viewModel.uiState.value.casterResult!!
        // camberFlat on the left reads minus the roll: -2.2° steered left, +1.2° steered right.
        val sin20 = sin(Math.toRadians(20.0)).toFloat()
        // Worked: sin 20° ≈ 0.342, so (−2.2 − 1.2) / 0.684 ≈ −4.97°, the camber change across the
        // sweep over the summed steer sines.
        assertEquals((-2.2f - 1.2f) / (2 * sin20), c.casterAngle, 0.03f)
        assertEquals(20f, c.measuredSteerLeft, 0.02f)
        assertEquals(20f, c.measuredSteerRight, 0.02f)
        assertEquals(0f, c.steerAsymmetry, 0.03f)
        // The straight-ahead pose rolls 0.5°, and left-side flat camber reads minus the roll,
        // hence −0.5.
        assertEquals(-0.5f, c.camberStraight, 0.02f)
        assertTrue(shows("Caster Sweep") && shows("Caster Angle") && shows("Steer Asymmetry") && shows("Camber (straight)"))
    }

    @Test
    fun sweepUnderFiveDegreesFallsBackToTwentyAndResetStartsOver() {
        // A 3° left steer is under the minimum: the raw 3° is still reported, but the caster is
        // expected to equal one computed with 20° on both sides.
        sweep(0f, 3f, -18f)
        val c = viewModel.uiState.value.casterResult!!
        assertEquals(3f, viewModel.uiState.value.measuredSteerLeft, 0.02f)
        val expected = AlignmentCalculator.casterFromCambers(0f, -2.2f, 1.2f, 20f, 20f)
        assertEquals(expected.casterAngle, c.casterAngle, 0.03f)
        assertEquals(0f, c.steerAsymmetry, 1e-4f)
        click("Restart")
        assertTrue(shows("Set Level Baseline"))
        hold(pose(0f), millis = 200)
        click("SET ZERO LEVEL")
        capture("Record", pose(0f))
        assertTrue(shows("Step 2 of 3"))
        // Reset after one recorded step returns to the baseline screen rather than continuing at
        // step 2.
        click("Reset")
        assertTrue(shows("Set Level Baseline"))
    }
}
