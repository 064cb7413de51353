/*
 * Plain JUnit checks, with no Android runtime, of the quaternion type, the averaging helpers, the
 * alignment calculator and the three workflows' step lists, each on orientations whose answer can
 * be worked by hand. Helpers build axis rotations in degrees and a wheel plane whose normal is
 * tilted in the X–Z plane so that its camber reads a chosen angle. Vectors are compared component
 * by component within a small tolerance.
 */
package com.jaltaren.align

import com.jaltaren.align.core.math.AlignmentCalculator as Calc
import com.jaltaren.align.core.math.Plane3D
import com.jaltaren.align.core.math.Quaternion
import com.jaltaren.align.core.math.QuaternionMean
import com.jaltaren.align.core.math.Vector3
import com.jaltaren.align.data.WheelMeasurement
import com.jaltaren.align.domain.AlignmentStep
import com.jaltaren.align.domain.CasterStep
import com.jaltaren.align.domain.CasterWorkflow
import com.jaltaren.align.domain.ManualAlignWorkflow
import com.jaltaren.align.domain.ManualMode
import com.jaltaren.align.domain.ManualReadingType
import com.jaltaren.align.domain.ThrustAlignWorkflow
import com.jaltaren.align.domain.WheelPosition
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 12: the measurement math and the workflows' step lists, on known orientations. */
class MeasurementMathTest {
    private val x = Vector3(1f, 0f, 0f)
    private val y = Vector3(0f, 1f, 0f)
    private val z = Vector3(0f, 0f, 1f)
    private fun rot(axis: Vector3, deg: Float) = Quaternion.fromAxisAngle(axis, deg)
    private fun assertVec(e: Vector3, a: Vector3, tol: Float = 1e-5f) {
        assertEquals(e.x, a.x, tol); assertEquals(e.y, a.y, tol); assertEquals(e.z, a.z, tol)
    }
    private fun rad(deg: Float) = Math.toRadians(deg.toDouble())
    /** A wheel plane whose camber reads [deg]. */
    private fun plane(deg: Float) = Plane3D(Vector3(cos(rad(deg)).toFloat(), 0f, -sin(rad(deg)).toFloat()), Vector3(0f, 0f, 0f))

    @Test
    fun quaternionComposesRotatesAndMeasures() {
        // (a * b) applies b first: X-turn takes Y up to Z, which the Z-turn leaves alone.
        assertVec(z, (rot(z, 90f) * rot(x, 90f)).rotateVector(y))
        // Swapping the order changes the answer: the Z-turn first takes Y to −X, which the X-turn
        // leaves alone.
        assertVec(Vector3(-1f, 0f, 0f), (rot(x, 90f) * rot(z, 90f)).rotateVector(y))
        assertVec(y, rot(z, 90f).rotateVector(x))
        val m = rot(z, 90f).toRotationMatrix()
        // Expected is the row-major matrix of a 90° turn about Z: first row (0, −1, 0), second (1,
        // 0, 0), third (0, 0, 1).
        listOf(0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f).forEachIndexed { i, e -> assertEquals(e, m[i], 1e-6f) }
        // A quaternion of length 2 still gives 1 on the diagonal, so the matrix does not scale
        // with the quaternion's length.
        assertEquals(1f, Quaternion(2f, 0f, 0f, 0f).toRotationMatrix()[0], 1e-6f)
        // w is the cosine of half the angle, 90° / 2 = 45°, whatever the axis length.
        assertEquals(0.70710677f, rot(Vector3(0f, 0f, 5f), 90f).w, 1e-6f)
        assertEquals(90f, Quaternion.IDENTITY.angleToDeg(rot(x, 90f)), 1e-3f)
        val q = rot(Vector3(1f, 2f, 3f), 40f)
        // q and −q are the same rotation, so the angle between them is 0.
        assertEquals(0f, q.angleToDeg(Quaternion(-q.w, -q.x, -q.y, -q.z)), 1e-6f)
        // Comparing a rotation with itself must return a number, not NaN.
        assertTrue(!q.angleToDeg(q).isNaN())
    }

    @Test
    fun fromToRotationHandlesParallelOppositeAndGeneral() {
        // Parallel input of a different length returns the IDENTITY instance itself, not an equal
        // copy.
        assertSame(Quaternion.IDENTITY, Quaternion.fromToRotation(x, Vector3(2f, 0f, 0f)))
        // Opposite along X: X × X is zero, so the axis comes from Y; along Z from X.
        assertVec(Vector3(-1f, 0f, 0f), Quaternion.fromToRotation(x, Vector3(-1f, 0f, 0f)).rotateVector(x))
        assertVec(Vector3(0f, 0f, -1f), Quaternion.fromToRotation(z, Vector3(0f, 0f, -1f)).rotateVector(z))
        val to = Vector3(0.2f, -0.3f, 0.9f).normalize()
        assertVec(to, Quaternion.fromToRotation(z, to).rotateVector(z))
        // Perpendicular X to Y needs a 90° rotation.
        assertEquals(90f, Quaternion.fromToRotation(x, y).angleToDeg(Quaternion.IDENTITY), 1e-3f)
    }

    @Test
    fun meanFlipsSignsMeasuresSpreadAndDropsOutliers() {
        val q = rot(x, 10f)
        val minusQ = Quaternion(-q.w, -q.x, -q.y, -q.z)
        // Averaging q, −q, q gives q: opposite-sign copies of one rotation must not cancel.
        assertEquals(0f, QuaternionMean.average(listOf(q, minusQ, q)).angleToDeg(q), 1e-3f)
        // An empty list averages to IDENTITY.
        assertEquals(Quaternion.IDENTITY, QuaternionMean.average(emptyList()))
        val pm = listOf(rot(x, 1f), rot(x, -1f))
        // Two samples at ±1° about the reference have a 1° spread; a single sample has 0.
        assertEquals(1f, QuaternionMean.angularStdDevDeg(pm, Quaternion.IDENTITY), 0.02f)
        assertEquals(0f, QuaternionMean.angularStdDevDeg(pm.take(1), Quaternion.IDENTITY))

        val steady = listOf(0f, 0.1f, -0.1f, 0.05f, -0.05f).map { rot(x, it) }
        // Five samples within 0.1° plus one 5° outlier: the outlier is dropped and the mean stays
        // within 0.05° of identity.
        val r = QuaternionMean.robustAverage(steady + rot(x, 5f))
        assertEquals(5, r.kept); assertEquals(1, r.dropped)
        assertTrue(r.mean.angleToDeg(Quaternion.IDENTITY) < 0.05f)
        // Fewer than two inliers: everything is averaged and reported kept.
        val spread = QuaternionMean.robustAverage(listOf(0f, 1f, 2f).map { rot(x, it) })
        assertEquals(3, spread.kept); assertEquals(0, spread.dropped)
        assertEquals(1f, spread.mean.angleToDeg(Quaternion.IDENTITY), 0.02f)
        // Two samples 4° apart are both kept and average to 2°.
        val two = QuaternionMean.robustAverage(listOf(rot(x, 0f), rot(x, 4f)))
        assertEquals(2, two.kept); assertEquals(2f, two.mean.angleToDeg(Quaternion.IDENTITY), 0.02f)
        assertEquals(0f, QuaternionMean.robustAverage(listOf(q, minusQ, q)).mean.angleToDeg(q), 1e-3f)
    }

    @Test
    fun camberPitchAndHeadingFromKnownOrientations() {
        // A normal of (0, 0.99863, 0.0523) tilts asin 0.0523 ≈ 3° and reads −3°; a normal straight
        // up reads −90°, and a length just over 1 must not yield NaN.
        assertEquals(-3f, Calc.camber(Plane3D(Vector3(0f, 0.99863f, 0.0523f), z)), 0.01f)
        assertEquals(-90f, Calc.camber(Plane3D(Vector3(0f, 0f, 1.0000001f), z)), 1e-3f)
        // On edge means rolled 90° about Y, so a 92° roll reads 2° of edge camber.
        assertEquals(2f, Calc.camberEdge(rot(y, 92f)), 0.01f)
        // The same 1.5° roll reads with opposite signs depending on the side flag; true negates
        // it.
        assertEquals(-1.5f, Calc.camberFlat(rot(y, 1.5f), true), 0.01f)
        assertEquals(1.5f, Calc.camberFlat(rot(y, 1.5f), false), 0.01f)
        assertEquals(2f, Calc.pitchFlatDeg(rot(x, 2f)), 0.01f)
        assertEquals(0f, Calc.deviceForwardYawRad(Quaternion.IDENTITY), 1e-6f)
        // Yaw reads minus the heading: 30° about Z gives −30°.
        assertEquals(-30.0, Math.toDegrees(Calc.deviceForwardYawRad(rot(z, 30f)).toDouble()), 1e-3)
        val m = WheelMeasurement(WheelPosition.FL, rot(y, 92f), 0L).toPlane()
        val r = rot(y, 92f).toRotationMatrix()
        // A measurement's plane normal is the third column of its matrix, indices 2, 5 and 8: the
        // phone's Z axis in world coordinates.
        assertVec(Vector3(r[2], r[5], r[8]), m.normal)
        assertEquals(2f, Calc.camber(m), 0.01f)
    }

    @Test
    fun toeThrustAndSteerWrapAroundHalfTurn() {
        assertEquals(-170f, Calc.wrapDeg(190f), 1e-3f)
        assertEquals(170f, Calc.wrapDeg(-190f), 1e-3f)
        // 540° wraps to +180°, not −180°.
        assertEquals(180f, Calc.wrapDeg(540f), 1e-3f)
        // Yaw reads minus the heading: right 179° and left −179° differ by 358°, which wraps to −2°.
        assertEquals(-2f, Calc.totalToe(rot(z, 179f), rot(z, -179f)), 0.01f)
        // The front pair straddles ±180°, so only a circular mean puts the thrust at −2°.
        assertEquals(-2f, Calc.thrustAngle(rot(z, -179f), rot(z, 179f), rot(z, -178f), rot(z, -178f)), 0.01f)
        // Steer reads minus the heading change: turning the pose 20° about Z gives −20°.
        assertEquals(-20f, Calc.steerAngleDeg(Quaternion.IDENTITY, rot(z, 20f)), 0.01f)
    }

    @Test
    fun casterFromCambersAndFromWheelPlanes() {
        val c = Calc.casterFromCambers(0.4f, 3.42f, 0f, 20f, -20f)
        // Worked: a camber change of 3.42 − 0 over sin 20° + sin 20° ≈ 0.684 gives 5°; steers of
        // 20 and −20 give zero asymmetry.
        assertEquals(5f, c.casterAngle, 0.01f)
        assertEquals(0f, c.steerAsymmetry, 1e-4f)
        assertEquals(0.4f, c.camberStraight)
        assertEquals(-20f, c.measuredSteerRight)
        // With only 0.5° of steer each way, the caster comes out 0 rather than a huge ratio of the
        // 6° camber change.
        assertEquals(0f, Calc.casterFromCambers(0f, 3f, -3f, 0.5f, 0.5f).casterAngle)
        // Asymmetry is the left steer minus the right's magnitude: 25 − 20 = 5, and 18 − 22 = −4.
        assertEquals(5f, Calc.casterFromCambers(0f, 0f, 0f, 25f, -20f).steerAsymmetry, 1e-4f)
        assertEquals(-4f, Calc.casterFromCambers(0f, 0f, 0f, 18f, 22f).steerAsymmetry, 1e-4f)
        // Without steer angles, computeCaster uses ±20°: planes at ±1.71° give a 3.42° change and
        // 5° of caster.
        assertEquals(5f, Calc.computeCaster(plane(0f), plane(1.71f), plane(-1.71f)).casterAngle, 0.01f)
        val sweep = (sin(rad(30f)) + sin(rad(10f))).toFloat()
        val asym = Calc.computeCaster(plane(0.2f), plane(1.71f), plane(-1.71f), 30f, 10f)
        // Unequal 30° and 10° steers divide the same 3.42° by sin 30° + sin 10° ≈ 0.674, giving
        // about 5.07°.
        assertEquals(3.42f / sweep, asym.casterAngle, 0.01f)
        assertEquals(0.2f, asym.camberStraight, 0.01f)
    }

    @Test
    fun workflowsListTheirSteps() {
        val thrust = ThrustAlignWorkflow()
        // The thrust run visits FL, FR, RL, RR and FL again, five steps numbered 1 to 5, then
        // Complete.
        assertEquals(listOf(WheelPosition.FL, WheelPosition.FR, WheelPosition.RL, WheelPosition.RR, WheelPosition.FL),
            thrust.steps.map { (it as AlignmentStep.PlaceWheel).position })
        assertEquals((1..5).toList(), thrust.steps.map { (it as AlignmentStep.PlaceWheel).stepNumber })
        assertSame(AlignmentStep.Complete, thrust.getNextStep(5))

        val full = ManualAlignWorkflow(ManualMode.TOE_AND_CAMBER).steps.map { it as AlignmentStep.ManualReading }
        assertEquals(List(4) { ManualReadingType.TOE } + List(4) { ManualReadingType.CAMBER }, full.map { it.type })
        // The camber half starts at step 5 of 8, with FL again.
        assertEquals(AlignmentStep.ManualReading(WheelPosition.FL, ManualReadingType.CAMBER, 5, 8), full[4])
        assertEquals(WheelPosition.entries + WheelPosition.entries, full.map { it.position })
        for ((mode, type) in listOf(ManualMode.TOE_ONLY to ManualReadingType.TOE, ManualMode.CAMBER_ONLY to ManualReadingType.CAMBER)) {
            val w = ManualAlignWorkflow(mode)
            // Single-type modes have four steps, one per wheel in enum order.
            assertEquals(WheelPosition.entries.mapIndexed { i, p -> AlignmentStep.ManualReading(p, type, i + 1, 4) }, w.steps)
            assertSame(AlignmentStep.Complete, w.getNextStep(4))
        }

        val caster = CasterWorkflow()
        // next() then advance() five times: after SteerRight the workflow stays on Complete.
        val seen = List(5) { caster.next().also { caster.advance() } }
        assertEquals(listOf(CasterStep.StraightAhead, CasterStep.SteerLeft, CasterStep.SteerRight, CasterStep.Complete, CasterStep.Complete), seen)
        caster.reset()
        // reset() returns to the first step.
        assertSame(CasterStep.StraightAhead, caster.next())
    }
}
