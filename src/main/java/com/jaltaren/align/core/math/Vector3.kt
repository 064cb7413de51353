package com.jaltaren.align.core.math

import kotlin.math.sqrt

/**
 * Immutable 3D vector; every operation returns a new instance.
 */
data class Vector3(
    val x: Float,
    val y: Float,
    val z: Float,
) {
    fun length(): Float = sqrt(x * x + y * y + z * z)

    fun normalize(): Vector3 {
        val n = length()
        if (n < EPSILON) return this            // near-zero length: leave as is rather than divide by ~0
        return Vector3(x / n, y / n, z / n)
    }

    fun dot(o: Vector3): Float = x * o.x + y * o.y + z * o.z

    fun cross(o: Vector3): Vector3 = Vector3(
        y * o.z - z * o.y,
        z * o.x - x * o.z,
        x * o.y - y * o.x,
    )

    operator fun minus(o: Vector3): Vector3 = Vector3(x - o.x, y - o.y, z - o.z)

    operator fun times(s: Float): Vector3 = Vector3(x * s, y * s, z * s)

    private companion object {
        const val EPSILON = 1e-7f
    }
}
