package com.jaltaren.align.core.math

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Unit quaternion representing a 3D rotation.
 * Convention: Hamilton — [q] = w + x*i + y*j + z*k.
 *
 * This class is **immutable** (all fields are `val`): every operation returns
 * a new instance.
 */
data class Quaternion(
    val w: Float,
    val x: Float,
    val y: Float,
    val z: Float,
) {
    fun norm(): Float = sqrt(w * w + x * x + y * y + z * z)

    fun normalize(): Quaternion {
        val n = norm()
        if (n < EPSILON) return this            // near-zero norm: leave as is rather than divide by ~0
        return Quaternion(w / n, x / n, y / n, z / n)
    }

    fun conjugate(): Quaternion = Quaternion(w, -x, -y, -z)

    fun dot(o: Quaternion): Float = w * o.w + x * o.x + y * o.y + z * o.z

    /** Angle (degrees) between this and [o], treating a quaternion and its negation as the same rotation. */
    fun angleToDeg(o: Quaternion): Float {
        // abs folds q and -q together; the clamp keeps rounding just above 1 from making acos
        // return NaN.
        val d = abs(normalize().dot(o.normalize())).coerceAtMost(1f)
        // The dot of two unit quaternions is the cosine of half the rotation between them, so it
        // is doubled: d = 0.7071 gives 90°.
        val rad = 2.0 * acos(d.toDouble())
        return Math.toDegrees(rad).toFloat()
    }

    /** Hamilton product — composes two rotations. */
    operator fun times(other: Quaternion): Quaternion {
        // Not commutative: (a * b).rotateVector(v) applies b first, then a.
        val aw = w * other.w - x * other.x - y * other.y - z * other.z
        val ax = w * other.x + x * other.w + y * other.z - z * other.y
        val ay = w * other.y - x * other.z + y * other.w + z * other.x
        val az = w * other.z + x * other.y - y * other.x + z * other.w
        return Quaternion(aw, ax, ay, az)
    }

    /** Rotates a vector by this (assumed unit) quaternion: q * v * q^-1. */
    fun rotateVector(v: Vector3): Vector3 {
        val qv = Quaternion(0f, v.x, v.y, v.z)
        // The conjugate is the inverse only for unit quaternions; otherwise the result is scaled
        // by the squared norm.
        val r = this * qv * this.conjugate()
        return Vector3(r.x, r.y, r.z)
    }

    /**
     * 3x3 rotation matrix of the normalized quaternion, as nine values in
     * row-major order.
     */
    fun toRotationMatrix(): FloatArray {
        val q = this.normalize()
        val xx = q.x * q.x; val yy = q.y * q.y; val zz = q.z * q.z
        val xy = q.x * q.y; val xz = q.x * q.z; val yz = q.y * q.z
        val wx = q.w * q.x; val wy = q.w * q.y; val wz = q.w * q.z
        return floatArrayOf(
            1f - 2f * (yy + zz), 2f * (xy - wz),       2f * (xz + wy),
            2f * (xy + wz),       1f - 2f * (xx + zz), 2f * (yz - wx),
            2f * (xz - wy),       2f * (yz + wx),       1f - 2f * (xx + yy),
        )
    }

    companion object {
        val IDENTITY = Quaternion(1f, 0f, 0f, 0f)

        /** Build from an axis and an angle in degrees. */
        fun fromAxisAngle(axis: Vector3, angleDeg: Float): Quaternion {
            val a = axis.normalize()
            // The quaternion holds the half angle: 90° gives w = cos 45° ≈ 0.7071.
            val half = Math.toRadians(angleDeg.toDouble()).toFloat() / 2f
            val s = sin(half)
            return Quaternion(cos(half), a.x * s, a.y * s, a.z * s).normalize()
        }

        /** Shortest rotation taking unit vector [from] to unit vector [to]. */
        fun fromToRotation(from: Vector3, to: Vector3): Quaternion {
            val f = from.normalize()
            val t = to.normalize()
            val d = f.dot(t).coerceIn(-1f, 1f)
            // acos(0.99999) ≈ 0.26°, so nearly parallel vectors yield identity instead of a cross
            // product too short to normalize.
            if (d > 0.99999f) return IDENTITY
            if (d < -0.99999f) {
                // 180° rotation — pick any axis perpendicular to [f]
                var axis = Vector3(1f, 0f, 0f).cross(f)
                // If f lies along x, x × f is near zero; y is then not parallel to f.
                if (axis.length() < 1e-4f) axis = Vector3(0f, 1f, 0f).cross(f)
                return fromAxisAngle(axis, 180f)
            }
            val angle = Math.toDegrees(acos(d.toDouble())).toFloat()
            return fromAxisAngle(f.cross(t), angle)
        }

        private const val EPSILON = 1e-7f
    }
}
