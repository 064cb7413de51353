/*
 * Checks that the app starts on Home with its own Application subclass, shows its logo and title,
 * lists all five entries and opens Level Calibration from the Calibration entry.
 */
package com.jaltaren.align

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the app starts on Home with its own Application, the Hilt graph and AppNavigation. */
@RunWith(AndroidJUnit4::class)
class StartTest : AppTestBase() {
    @Test
    fun startsOnHomeAndOpensCalibration() {
        assertTrue(context is JaltaRenApplication)
        compose.onNodeWithContentDescription("PocketAlign").assertIsDisplayed()
        compose.onNodeWithText("PocketAlign").assertIsDisplayed()
        listOf("Thrust Angle", "Camber / Toe", "Caster Angle", "Calibration", "Clear Calibration").forEach {
            // Each entry is scrolled into view before the check, since it may sit below the
            // visible part of Home.
            compose.onNodeWithText(it).performScrollTo().assertIsDisplayed()
        }
        click("Calibration")
        compose.onNodeWithText("Level Calibration").assertIsDisplayed()
    }
}
