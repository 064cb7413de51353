package com.jaltaren.align.data

import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.domain.ManualReadingType
import com.jaltaren.align.domain.WheelPosition

/** One captured manual reading for a wheel position. */
data class ManualMeasurement(
    val position: WheelPosition,
    val type: ManualReadingType,
    val quaternion: Quaternion,
    val timestamp: Long,
    val sigmaDeg: Float = 0f,
    val sampleCount: Int = 0,
)
