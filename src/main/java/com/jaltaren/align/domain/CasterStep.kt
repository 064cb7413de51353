/*
 * Caster measurement poses (straight ahead, then steered each way), plus a Complete marker.
 */
package com.jaltaren.align.domain

sealed class CasterStep {
    object StraightAhead : CasterStep()
    object SteerLeft : CasterStep()
    object SteerRight : CasterStep()
    object Complete : CasterStep()
}
