package com.jaltaren.align.domain

/**
 * What the user wants to measure in manual mode.
 */
enum class ManualMode(val label: String) {
    TOE_AND_CAMBER("Toe & Camber"),
    TOE_ONLY("Toe only"),
    CAMBER_ONLY("Camber only");

    /**
     * TOE_AND_CAMBER has both; each single mode excludes only the other reading.
     */
    fun hasToe(): Boolean = this != CAMBER_ONLY
    fun hasCamber(): Boolean = this != TOE_ONLY
}
