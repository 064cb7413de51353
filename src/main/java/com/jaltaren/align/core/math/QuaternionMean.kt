package com.jaltaren.align.core.math

import kotlin.math.sqrt

/**
 * Averaging utilities over a short run of quaternion samples.
 *
 *  1. [average] sums the normalized components, flipping each sample's sign
 *     to the hemisphere of the first sample (q and -q are the same
 *     rotation), and normalizes the result.
 *  2. [robustAverage] drops samples further than its maxDevDeg from the
 *     medoid (the sample with the smallest total angular distance to all
 *     others) before averaging.
 */
object QuaternionMean {

    /**
     * Sign-aligned component-wise mean of [samples], normalized. Falls back
     * to the first (normalized) sample if the sum is degenerate (near zero).
     */
    fun average(samples: List<Quaternion>): Quaternion {
        if (samples.isEmpty()) return Quaternion.IDENTITY
        if (samples.size == 1) return samples[0].normalize()

        val ref = samples[0].normalize()
        var sw = 0f
        var sx = 0f
        var sy = 0f
        var sz = 0f
        for (raw in samples) {
            val q = raw.normalize()
            // Without the flip, q and -q would cancel, e.g. (1,0,0,0) and (-1,0,0,0) sum to zero.
            val sign = if (q.dot(ref) < 0f) -1f else 1f
            sw += q.w * sign
            sx += q.x * sign
            sy += q.y * sign
            sz += q.z * sign
        }

        val norm = sqrt(sw * sw + sx * sx + sy * sy + sz * sz)
        if (norm < 1e-7f) return ref   // degenerate fallback
        return Quaternion(sw / norm, sx / norm, sy / norm, sz / norm)
    }

    /** Root-mean-square angular distance (degrees) of [samples] around [mean]. */
    fun angularStdDevDeg(samples: List<Quaternion>, mean: Quaternion): Float {
        if (samples.size < 2) return 0f
        val sumSq = samples.sumOf { val a = mean.angleToDeg(it); (a * a).toDouble() }
        // Divides by the sample count, not count - 1.
        val rms = sqrt(sumSq / samples.size)
        return rms.toFloat()
    }

    data class RobustMean(
        val mean: Quaternion,
        val sigmaDeg: Float,
        val kept: Int,
        val dropped: Int,
    )

    /**
     * See class comment. Samples further than [maxDevDeg] (default 0.3°)
     * from the medoid are treated as outliers; if fewer than two remain,
     * all samples are used.
     */
    fun robustAverage(samples: List<Quaternion>, maxDevDeg: Float = 0.3f): RobustMean {
        if (samples.isEmpty()) return RobustMean(Quaternion.IDENTITY, 0f, 0, 0)
        /**
         * With two samples both have the same distance sum, so no medoid can single out an
         * outlier.
         */
        if (samples.size <= 2) {
            val bootstrap = average(samples)
            return RobustMean(bootstrap, angularStdDevDeg(samples, bootstrap), samples.size, 0)
        }

        var medoid = 0
        var bestSum = Float.MAX_VALUE
        for (i in samples.indices) {
            var sum = 0f
            for (j in samples.indices) {
                if (i != j) sum += samples[i].angleToDeg(samples[j])
            }
            // Strict < keeps the lowest index on ties.
            if (sum < bestSum) {
                medoid = i
                bestSum = sum
            }
        }
        val medoidQ = samples[medoid]

        /**
         * Distances are to the medoid, not to a mean, so outliers cannot pull the reference
         * towards themselves.
         */
        val kept = samples.filter { medoidQ.angleToDeg(it) <= maxDevDeg }
        /**
         * With fewer than two inliers, every sample is averaged and reported as kept, with dropped
         * = 0.
         */
        val mean = if (kept.size >= 2) average(kept) else average(samples)
        val inliers = if (kept.size >= 2) kept else samples

        /**
         * Sigma is measured only over the samples that formed the mean.
         */
        return RobustMean(mean, angularStdDevDeg(inliers, mean), inliers.size, samples.size - inliers.size)
    }
}
