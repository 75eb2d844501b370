package com.privobex.app.utils

import kotlin.math.abs

fun distance(p1: Coord, p2: Coord) = (p1 - p2).distanceM

/**
 * Wrapping the difference first makes 350 and 10 degrees differ by 20 degrees, not 340.
 */
fun anglesDiffRad(a1: Radian, a2: Radian): Radian = abs(normalizeAngleDir(a1 - a2))

// Shifts by 10 * PI before taking the remainder modulo 2 * PI
fun normalizeAngle(angle: Radian) = (angle + 31.41592653589793) % 6.283185307179586

// Maps the angle into [-PI, PI) by shifting by 11 * PI, taking the remainder modulo 2 * PI and subtracting PI
fun normalizeAngleDir(angle: Radian) = (angle + 34.55751918948772) % 6.283185307179586 - 3.141592653589793

typealias Radian = Double
