/*
 * Lists every kind of step a workflow can hand out: placing the phone on a wheel, taking a typed
 * manual reading, or the final Complete marker.
 */
package com.jaltaren.align.domain

sealed class AlignmentStep {
    data class PlaceWheel(
        val position: WheelPosition,
        val stepNumber: Int,
        val totalSteps: Int,
    ) : AlignmentStep()

    data class ManualReading(
        val position: WheelPosition,
        val type: ManualReadingType,
        val stepNumber: Int,
        val totalSteps: Int,
    ) : AlignmentStep()

    object Complete : AlignmentStep()
}
