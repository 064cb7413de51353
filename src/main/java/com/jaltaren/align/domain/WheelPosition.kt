/*
 * Four wheel corners, each with a display name and an arrow glyph.
 */
package com.jaltaren.align.domain

enum class WheelPosition(val label: String, val icon: String) {
    FL("Front Left", "↖"),
    FR("Front Right", "↗"),
    RL("Rear Left", "↙"),
    RR("Rear Right", "↘"),
}
