/*
 * Tracks progress through the caster poses with a cursor that only this class can move.
 */
package com.jaltaren.align.domain

class CasterWorkflow {
    val steps = listOf(
        CasterStep.StraightAhead,
        CasterStep.SteerLeft,
        CasterStep.SteerRight,
    )
    var currentIndex = 0
        private set

    /**
     * An index of 3 or higher returns Complete instead of throwing.
     */
    fun next(): CasterStep =
        if (currentIndex < steps.size) steps[currentIndex]
        else CasterStep.Complete

    fun advance() { currentIndex++ }
    fun reset() { currentIndex = 0 }
}
