/*
 * Serializable record pairing a timestamp and a Coord position with a distance.
 */
package com.privobex.rdtest

import com.privobex.app.utils.Coord
import kotlinx.serialization.Serializable

@Serializable
data class ActivationInfo(val ts: Long, val position: Coord, val distanceM: Double)
