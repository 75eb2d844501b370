/*
 * Converts distance and speed between metric, imperial and nautical units, and angles between
 * degrees and radians, each by a fixed factor.
 */
package com.privobex.rdtest

import kotlin.math.PI

/**
 * The per-hour part is the same on both sides, so the mile-to-km conversion is enough: 10 mph
 * gives 16.09344 km/h.
 */
fun mphToKmph(value: Double): Double { return miToKm(value) }

fun kmphToMph(value: Double): Double { return kmToMi(value) }

/**
 * Goes through metres: 1 mi is 1609.344 m, which is 1.609344 km.
 */
fun miToKm(value: Double): Double { return mToKm(miToM(value)) }

fun kmToMi(value: Double): Double { return mToMi(kmToM(value)) }

fun degToRad(value: Double): Double { return value * PI / 180 }

fun ftToM(value: Double): Double { return value * 0.3048 }

fun ftToMi(value: Double): Double { return value / 5280.0 }

fun kmToM(value: Double): Double { return value * 1000.0 }

fun kmphToMps(value: Double): Double { return value / 3.6 }

fun ktToMps(value: Double): Double { return value * 0.514444 }

fun mToFt(value: Double): Double { return value * 3.28084 }

fun mToKm(value: Double): Double { return value * 0.001 }

fun mToMi(value: Double): Double { return value * 6.21371E-4 }

fun mToNMi(value: Double): Double { return value * 5.39957E-4 }

fun miToFt(value: Double): Double { return value * 5280.0 }

fun miToM(value: Double): Double { return value * 1609.344 }

fun mphToMps(value: Double): Double { return value * 0.44704 }

fun mpsToKmph(value: Double): Double { return value * 3.6 }

fun mpsToMph(value: Double): Double { return value * 2.23694 }

/**
 * This is the inverse of degToRad: PI rad gives 180.
 */
fun radToDeg(value: Double): Double { return value / PI * 180 }
