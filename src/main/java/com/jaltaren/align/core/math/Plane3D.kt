/*
 * A 3D plane given by its normal and one point on it; camber calculations read only the normal.
 */
package com.jaltaren.align.core.math

data class Plane3D(val normal: Vector3, val point: Vector3)
