/*
 * Holds a metre offset as north dy and east dx, with length, bearing and scaling;
 * fromBearingAndDistance inverts bearingRad.
 */
package com.privobex.app.utils

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

data class PointsDelta(val dy: Double, val dx: Double) {

    val distanceM: Double
        get() = hypot(dy, dx)

    /**
     * The bearing is clockwise from north: dy 0, dx 1 gives PI / 2.
     */
    val bearingRad: Double
        get() = PI / 2 - atan2(dy, dx)

    operator fun times(k: Double) =
        PointsDelta(k * dy, k * dx)

    companion object {
        fun fromBearingAndDistance(bearing: Radian, distance: Double): PointsDelta {
            val dx = distance * cos(PI / 2 - bearing)
            val dy = distance * sin(PI / 2 - bearing)
            return PointsDelta(dy, dx)
        }
    }
}
