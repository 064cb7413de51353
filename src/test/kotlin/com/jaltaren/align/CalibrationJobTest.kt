/*
 * Drives the level-calibration flow through the UI and checks both the persisted correction and
 * the live tilt readings. The repository is read by building a fresh CalibrationRepository over
 * the app context and taking the first emission of its flows with runBlocking. One test seeds a
 * correction and clears it from Home, one captures at two tilted poses and checks the stored
 * rotation and that the pose then reads level, and one wobbles the phone and checks the capture is
 * refused.
 */
package com.jaltaren.align

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.core.math.Vector3
import com.jaltaren.align.data.CalibrationRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Jobs 2 and 3: Clear Calibration on Home, and the level calibration screen. */
@RunWith(AndroidJUnit4::class)
class CalibrationJobTest : AppTestBase() {
    /**
     * A new repository per access; it reads the same per-process store the app writes to.
     */
    private val repo get() = CalibrationRepository(context)
    private fun stored() = runBlocking { repo.mountCorrection.first() }
    private fun calibrated() = runBlocking { repo.isCalibrated.first() }

    @Test
    fun clearCalibrationOnHomeRemovesTheStoredCorrection() {
        // Seeds a 3° tilt about X so there is something to clear; after clearing, the stored
        // correction is compared with IDENTITY, so clearing leaves no rotation rather than no
        // value.
        runBlocking { repo.saveMountCorrection(Quaternion.fromAxisAngle(Vector3(1f, 0f, 0f), 3f)) }
        assertTrue(calibrated())
        click("Clear Calibration")
        eventually { !calibrated() }
        assertEquals(0f, stored().angleToDeg(Quaternion.IDENTITY), 1e-3f)
        assertEquals("Calibration cleared", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun capturesTheMountTiltOnTwoOrientationsThenReadsLevel() {
        click("Calibration")
        // The second pose has heading, roll and pitch all nonzero, so the check covers more than a
        // single-axis tilt; each pass clears at its end so the next starts uncalibrated.
        for (tilt in listOf(pose(0f, rollDeg = 3f), pose(40f, rollDeg = -1.5f, pitchDeg = 2f))) {
            assertTrue(shows("Hold still…") || shows("Steady — ready to capture"))
            hold(tilt)
            assertTrue(shows("Steady — ready to capture"))
            compose.onNodeWithText("Capture Level 0°").assertIsEnabled()
            click("Capture Level 0°")
            eventually { calibrated() }
            assertTrue(shows("✓ Calibration saved") && shows("Done"))
            // The correction rotates +z onto the phone's up axis, as measured in the phone's frame.
            val m = tilt.toRotationMatrix()
            // m[6], m[7], m[8] are the third row of the row-major matrix, which is world +z
            // written in phone coordinates.
            val expected = Quaternion.fromToRotation(Vector3(0f, 0f, 1f), Vector3(m[6], m[7], m[8]))
            assertEquals(0f, stored().angleToDeg(expected), 0.05f)
            // The stream re-subscribes with the correction: the same tilt now reads level.
            hold(tilt, millis = 400)
            // Read from the view model state rather than the screen, so the check is on the
            // numeric tilt and not its formatted text.
            val s = viewModel.uiState.value
            assertEquals(0f, s.tiltX, 0.05f)
            assertEquals(0f, s.tiltY, 0.05f)
            click("Clear Calibration")
            eventually { !calibrated() }
            // Clearing must also drop the view model's saved flag, or the next pass would start
            // from the previous pass's success state.
            assertFalse(viewModel.uiState.value.calibrationSaved)
        }
    }

    @Test
    fun movingPhoneIsRefused() {
        click("Calibration")
        // The wobble alternates ±1° about X on every sample, so the pose never counts as steady.
        hold(pose(0f, rollDeg = 2f), wobbleDeg = 1f)
        assertTrue(shows("Hold still…"))
        compose.onNodeWithText("Capture Level 0°").assertIsNotEnabled()
        // Calls the capture directly on the UI thread, bypassing the disabled button, to show the
        // view model itself refuses: it returns false and posts the moving-phone message checked
        // below.
        compose.runOnIdle { assertFalse(viewModel.captureLevelCalibration()) }
        settle()
        assertTrue(shows("Hold still — the phone is moving"))
        assertFalse(calibrated())
    }
}
