package com.privobex.app.utils

import kotlin.math.PI
import kotlin.math.abs

fun distance(p1: Coord, p2: Coord) = (p1 - p2).distanceM

/**
 * Wrapping the difference first makes 350 and 10 degrees differ by 20 degrees, not 340.
 */
fun anglesDiffRad(a1: Radian, a2: Radian): Radian = abs(normalizeAngleDir(a1 - a2))

// Shifts by 10 * PI before taking the remainder modulo 2 * PI
fun normalizeAngle(angle: Radian) = (angle + 10 * PI) % (2 * PI)

// Maps the angle into [-PI, PI) by shifting by 11 * PI, taking the remainder modulo 2 * PI and subtracting PI
fun normalizeAngleDir(angle: Radian) = (angle + 11 * PI) % (2 * PI) - PI

typealias Radian = Double
