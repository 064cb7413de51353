package com.jaltaren.align.data

import com.jaltaren.align.core.math.Plane3D
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.core.math.Vector3
import com.jaltaren.align.domain.WheelPosition

data class WheelMeasurement(
    val position: WheelPosition,
    val quaternion: Quaternion,
    val timestamp: Long,
    val sigmaDeg: Float = 0f,        // dispersion across samples
    val sampleCount: Int = 0,
) {
    /**
     * Extract a Plane3D from the quaternion.
     * The wheel plane normal is the Z axis of the rotation matrix.
     */
    fun toPlane(): Plane3D {
        val m = quaternion.toRotationMatrix()
        // Indices 2, 5 and 8 read every third entry of the flat nine-value matrix; normalize keeps
        // the normal unit length.
        val normal = Vector3(m[2], m[5], m[8]).normalize()
        // The plane passes through the origin, so only its normal carries the wheel's orientation.
        return Plane3D(normal, Vector3(0f, 0f, 0f))
    }
}
