/*
 * Exposes an ordered step list and a lookup of the step at an index.
 */
package com.jaltaren.align.domain

interface AlignmentWorkflow {
    val steps: List<AlignmentStep>
    fun getNextStep(currentIndex: Int): AlignmentStep
}
