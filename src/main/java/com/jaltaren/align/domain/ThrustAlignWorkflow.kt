/*
 * Fixed five-step sequence that places the phone on each wheel in turn, starting with front left
 * and ending with it again.
 */
package com.jaltaren.align.domain

class ThrustAlignWorkflow : AlignmentWorkflow {
    override val steps: List<AlignmentStep> = listOf(
        AlignmentStep.PlaceWheel(WheelPosition.FL, 1, 5),
        AlignmentStep.PlaceWheel(WheelPosition.FR, 2, 5),
        AlignmentStep.PlaceWheel(WheelPosition.RL, 3, 5),
        AlignmentStep.PlaceWheel(WheelPosition.RR, 4, 5),
        // FL is measured a second time as the final step.
        AlignmentStep.PlaceWheel(WheelPosition.FL, 5, 5),
    )

    /**
     * An index of 5 or more returns Complete, so the caller's counter can run past the list.
     */
    override fun getNextStep(currentIndex: Int): AlignmentStep =
        if (currentIndex < steps.size) steps[currentIndex] else AlignmentStep.Complete
}
