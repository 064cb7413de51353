/*
 * Pairs each manual reading kind with a display label and the phone placement the user must hold
 * before the angle is read.
 */
package com.jaltaren.align.domain

enum class ManualReadingType(val label: String, val instruction: String) {
    TOE(
        "Toe",
        "Lay phone FLAT against the wheel (rim lip or a straightedge across the sidewall), " +
        "long edge on the wheel, top toward front of car. Hold still.",
    ),
    CAMBER(
        "Camber",
        "Stand phone ON EDGE against tire sidewall, long edge down, screen facing out, " +
        "top of phone toward FRONT of car. Hold still.",
    ),
}
