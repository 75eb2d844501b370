/*
 * Converts between degree coordinates and metre offsets with a local flat approximation:
 * subtracting two Coords gives a PointsDelta in metres, scaled at their midpoint latitude, and
 * adding a PointsDelta shifts a Coord back in degrees.
 */
package com.privobex.app.utils

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlinx.serialization.Serializable

@Serializable
data class Coord(val lat: Double, val lon: Double) {

    /**
     * A degree of longitude shrinks by cos(lat): at lat 60, 1000 m gives 1000 / 111320 / 0.5 ≈
     * 0.018 degrees.
     */
    fun mToLon(valueM: Double) = valueM / 111_320 / cos(lat / 180 * PI)

    fun lonToM(valueLon: Double) = valueLon * 111_320 * cos(lat / 180 * PI)

    operator fun minus(other: Coord): PointsDelta {
        // Scaling at the midpoint gives a - b and b - a the same size.
        val middle = Coord((lat + other.lat) / 2, (lon + other.lon) / 2)
        val dy = middle.latToM(lat - other.lat)
        val dx = middle.lonToM(lon - other.lon)
        return PointsDelta(dy, dx)
    }

    operator fun plus(other: PointsDelta) =
        Coord(
            lat = lat + mToLat(other.dy),
            lon = lon + mToLon(other.dx)
        )

    fun latToM(valueLat: Double): Double = valueLat * 110_574

    fun mToLat(valueM: Double): Double = valueM / 110_574

    companion object {

        // Inverse Web Mercator: x and y are normalized to [0, 1]
        fun fromMercatorPoint(p: Point): Coord {
            val latRadians = PI - 2 * PI * p.y
            // Computes atan(sinh(y)); p.y 0.5 gives lat 0, and p.y 0 gives about 85.05.
            val lat = atan(0.5 * (exp(latRadians) - exp(-latRadians))) * (180 / PI)
            val lon = p.x * 360 - 180
            return Coord(lat, lon)
        }

        /**
         * Gives the tile's northwest corner: zoom 1, tile (1, 1) maps to Coord(0, 0).
         */
        fun fromSlippyTile(zoom: Int, tile: Pair<Int, Int>): Coord =
            fromMercatorPoint(
                Point(tile.first / (1 shl zoom).toDouble(), tile.second / (1 shl zoom).toDouble())
            )

    }
}
