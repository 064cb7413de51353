package com.jaltaren.align.core.math

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Pure calculation functions for jaltaren alignment parameters. */
object AlignmentCalculator {

    val UP = Vector3(0f, 0f, 1f)

    /** Wrap degrees to (−180, 180]. */
    fun wrapDeg(deg: Float): Float = Math.toDegrees(atan2(sin(Math.toRadians(deg.toDouble())), cos(Math.toRadians(deg.toDouble())))).toFloat()

    // ── Camber ────────────────────────────────────────────────────────────────

    /** Camber = angle between wheel plane and UP vector, negated. */
    fun camber(plane: Plane3D): Float {
        // Clamp so rounding on a unit normal never pushes asin outside [-1, 1] and returns NaN.
        val dot = plane.normal.dot(UP).coerceIn(-1f, 1f)
        val angle = kotlin.math.asin(dot)
        // Dot 0.0523 gives asin about 3°, so this returns −3°.
        return -Math.toDegrees(angle.toDouble()).toFloat()
    }

    /** Camber from CONTACT EDGE: computes wheel plane normal from the quaternion's rotation matrix. */
    fun camberEdge(q: Quaternion): Float {
        val m = q.toRotationMatrix()
        val normal = Vector3(m[2], m[5], m[8]).normalize()
        // camber reads only the normal, so the origin serves as the point.
        return camber(Plane3D(normal, Vector3(0f, 0f, 0f)))
    }

    /** Camber from FLAT MOUNT: direct rotation-matrix extraction. */
    fun camberFlat(q: Quaternion, isLeft: Boolean): Float {
        val m = q.toRotationMatrix()
        // camber = asin(R[2][0])
        val raw = Math.toDegrees(kotlin.math.asin(m[6].coerceIn(-1f, 1f)).toDouble()).toFloat()
        // left wheel  ->  +raw ;  right wheel  ->  -raw
        return if (isLeft) raw else -raw
    }

    /** Pitch (nose-up/down) of a device mounted FLAT on the wheel: asin(R[2][1]). */
    fun pitchFlatDeg(q: Quaternion): Float {
        val m = q.toRotationMatrix()
        return Math.toDegrees(kotlin.math.asin(m[7].coerceIn(-1f, 1f)).toDouble()).toFloat()
    }

    /** Heading of the device's forward (Y) axis in the horizontal plane. */
    fun deviceForwardYawRad(q: Quaternion): Float {
        val m = q.toRotationMatrix()
        // Result lies in (−π, π]; zero heading is where m[1] is zero and m[4] is positive.
        return atan2(m[1].toDouble(), m[4].toDouble()).toFloat()
    }

    /**
     * Circular mean: 179° and −179° average to 180°, where plain averaging gives 0°. With no yaws,
     * or yaws that cancel, atan2 of near-zero sums is unstable.
     */
    private fun meanHeadingRad(vararg yaws: Float): Float {
        var sn = 0f
        var cs = 0f
        for (yaw in yaws) {
            sn += sin(yaw.toDouble()).toFloat()
            cs += cos(yaw.toDouble()).toFloat()
        }
        return atan2(sn.toDouble(), cs.toDouble()).toFloat()
    }

    // ── Toe ───────────────────────────────────────────────────────────────────

    /** Total toe (front or rear pair) in degrees. */
    fun totalToe(leftQ: Quaternion, rightQ: Quaternion): Float {
        // Right 179° and left −179° differ by 358°; wrapping gives −2°.
        val diff = deviceForwardYawRad(rightQ) - deviceForwardYawRad(leftQ)
        return wrapDeg(Math.toDegrees(diff.toDouble()).toFloat())
    }

    // ── Thrust angle ──────────────────────────────────────────────────────────

    /**
     * Thrust-line angle in degrees, independent of wheel camber.
     * = heading(rear bisecting) − heading(front bisecting).
     */
    fun thrustAngle(
        flQ: Quaternion, frQ: Quaternion,
        rlQ: Quaternion, rrQ: Quaternion,
    ): Float {
        val frontBi = meanHeadingRad(deviceForwardYawRad(flQ), deviceForwardYawRad(frQ))
        val rearBi  = meanHeadingRad(deviceForwardYawRad(rlQ), deviceForwardYawRad(rrQ))
        val diff = rearBi - frontBi
        return wrapDeg(Math.toDegrees(diff.toDouble()).toFloat())
    }

    // ── Steer Angle ────────────────────────────────────────────────────────────

    /** Steer angle in degrees for one wheel, measured from a straight reference. */
    fun steerAngleDeg(straightQ: Quaternion, steeredQ: Quaternion): Float {
        return wrapDeg(Math.toDegrees((deviceForwardYawRad(steeredQ) - deviceForwardYawRad(straightQ)).toDouble()).toFloat())
    }

    // Caster from wheel planes captured straight and steered left/right
    fun computeCaster(
        straight: Plane3D,
        leftSteered: Plane3D,
        rightSteered: Plane3D,
        steerLeftDeg: Float,
        steerRightDeg: Float,
    ): CasterResult {
        val camberStraight = camber(straight)
        val camberLeftSteer = camber(leftSteered)
        val camberRightSteer = camber(rightSteered)
        return casterFromCambers(camberStraight, camberLeftSteer, camberRightSteer, steerLeftDeg, steerRightDeg)
    }

    // Caster from explicit camber readings
    fun casterFromCambers(
        camberStraight: Float,
        camberLeftSteer: Float,
        camberRightSteer: Float,
        steerLeftDeg: Float,
        steerRightDeg: Float
    ): CasterResult {
        // abs means only the steer magnitude counts, not its sign.
        val sinLeft = sin(Math.toRadians(abs(steerLeftDeg).toDouble())).toFloat()
        val sinRight = sin(Math.toRadians(abs(steerRightDeg).toDouble())).toFloat()
        // At 20° each side the denominator is 0.684, so a 3.42° camber change gives 5° caster.
        val denominator = sinLeft + sinRight

        // Too small a steer sweep yields no caster
        val casterDeg = if (denominator > 0.02f) {
            (camberLeftSteer - camberRightSteer) / denominator
        } else {
            // The threshold is about a 1.15° total sweep; this 0 looks the same as a real zero
            // caster.
            0f
        }

        // Positive when the left sweep is larger.
        val steerAsym = abs(steerLeftDeg) - abs(steerRightDeg)

        return CasterResult(
            casterAngle = casterDeg,
            steerAsymmetry = steerAsym,
            camberStraight = camberStraight,
            measuredSteerLeft = steerLeftDeg,
            measuredSteerRight = steerRightDeg
        )
    }

    data class CasterResult(
        val casterAngle: Float,     // deg
        val steerAsymmetry: Float,  // Left vs Right steer degrees
        val camberStraight: Float,
        val measuredSteerLeft: Float = 0f,
        val measuredSteerRight: Float = 0f
    )

    // ── Same steer angle on both sides ────────────────────────────────────────────
    fun computeCaster(
        straight: Plane3D,
        leftSteered: Plane3D,
        rightSteered: Plane3D,
        steerAngleDeg: Float = 20f,
    ): CasterResult {
        /**
         * Assumes both sides were steered by the same angle; an unequal real sweep skews caster.
         */
        return computeCaster(straight, leftSteered, rightSteered, steerAngleDeg, steerAngleDeg)
    }

    data class AlignmentResult(
        val flCamber: Float,
        val frCamber: Float,
        val rlCamber: Float,
        val rrCamber: Float,
        val frontTotalToe: Float,
        val rearTotalToe: Float,
        val thrustAngle: Float,
    )
}
