package com.jaltaren.align.domain

/**
 * Step-by-step list for the manual mode.
 *
 * Toe pass: for each wheel, lay the phone flat on the wheel and read the toe angle.
 *
 * Camber pass: for each wheel, stand the phone up on edge against the tire and read
 * the camber angle.
 */
class ManualAlignWorkflow(
    val mode: ManualMode = ManualMode.TOE_AND_CAMBER,
) : AlignmentWorkflow {

    /**
     * All toe readings come before any camber reading, so the phone changes orientation only once.
     */
    override val steps: List<AlignmentStep> = buildList {
        val wheels = listOf(
            WheelPosition.FL, WheelPosition.FR, WheelPosition.RL, WheelPosition.RR,
        )
        var count = 0
        // count is incremented before use, so steps run 1..total across both passes; e.g.
        // TOE_AND_CAMBER gives 8 steps, camber FL being step 5.
        val total = (if (mode.hasToe()) wheels.size else 0) +
                    (if (mode.hasCamber()) wheels.size else 0)
        if (mode.hasToe()) {
            wheels.forEach { wp ->
                add(AlignmentStep.ManualReading(wp, ManualReadingType.TOE, ++count, total))
            }
        }
        if (mode.hasCamber()) {
            wheels.forEach { wp ->
                add(AlignmentStep.ManualReading(wp, ManualReadingType.CAMBER, ++count, total))
            }
        }
    }

    override fun getNextStep(currentIndex: Int): AlignmentStep =
        if (currentIndex < steps.size) steps[currentIndex] else AlignmentStep.Complete
}
