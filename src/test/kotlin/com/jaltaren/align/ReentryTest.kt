/*
 * Reaches Results through a camber-only run, goes Home, then enters each workflow to check that it
 * opens on its own first screen with no result showing. Camber-only is used because it needs no
 * baseline step, only four captures with the phone on edge at rolls of 90°, 91°, 92° and 93°.
 */
package com.jaltaren.align

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Entering a workflow again after a result starts it fresh, not on the old Results. */
@RunWith(AndroidJUnit4::class)
class ReentryTest : AppTestBase() {
    private fun camberOnlyToResultsThenHome() {
        click("Camber / Toe")
        click("Camber only — 4 readings, edge camber")
        repeat(4) { capture("READY — auto-capture CAMBER", pose(0f, 90f + it)) }
        eventually { shows("Alignment Results") }
        click("Home")
    }

    private fun entersFresh(button: String, firstStep: String) {
        click(button)
        assertTrue(shows(firstStep))
        assertFalse(shows("Alignment Results"))
    }

    @Test
    fun enteringEachWorkflowAgainAfterAResultStartsFresh() {
        camberOnlyToResultsThenHome()
        entersFresh("Thrust Angle", "Set Level Baseline")
        click("Cancel")
        camberOnlyToResultsThenHome()
        entersFresh("Camber / Toe", "What do you want to measure?")
        // sweep() begins by clicking Caster Angle, so the mode picker has to be left first.
        click("Back")
        sweep()
        click("Home")
        entersFresh("Caster Angle", "Set Level Baseline")
    }
}
