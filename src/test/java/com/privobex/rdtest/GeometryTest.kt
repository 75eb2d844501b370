/*
 * Plain JUnit checks, without Robolectric, of the geometry helpers and unit factors. They cover
 * distances and metric deltas between coordinates, bearings in radians measured clockwise from
 * north, angle differences across the wrap at 2π, slippy tile corners and unit conversions.
 */
package com.privobex.rdtest

import com.privobex.app.utils.Coord
import com.privobex.app.utils.PointsDelta
import com.privobex.app.utils.anglesDiffRad
import com.privobex.app.utils.distance
import com.privobex.app.utils.normalizeAngle
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI

class GeometryTest {
    @Test
    fun distancesAndDeltasBetweenCoords() {
        val a = Coord(60.0, 30.0)
        val b = Coord(60.01, 30.02)
        // 0.01 degrees of latitude give 1105.74 m, the figure the GPS and beep tests build on.
        assertEquals(1105.74, distance(Coord(59.99, 30.0), a), 1e-6)
        assertEquals(b - a, (a - b) * -1.0)
        val east = a + PointsDelta(0.0, 1000.0)
        // At latitude 60 a degree of longitude spans about 55 660 m, against 110 574 m for a
        // degree of latitude below.
        assertEquals(30.0 + 1000.0 / 55_660, east.lon, 1e-6)
        assertEquals(1000.0, distance(a, east), 1e-6)
        assertEquals(60.0 + 500.0 / 110_574, (a + PointsDelta(500.0, 0.0)).lat, 1e-12)
    }

    @Test
    fun bearingsAndAngleDifferences() {
        // PointsDelta takes north metres then east metres; bearing 0 is north and π/2 is east.
        assertEquals(0.0, PointsDelta(1.0, 0.0).bearingRad, 1e-12)
        assertEquals(PI / 2, PointsDelta(0.0, 1.0).bearingRad, 1e-12)
        assertEquals(PI, PointsDelta(-1.0, 0.0).bearingRad, 1e-12)
        val delta = PointsDelta.fromBearingAndDistance(3 * PI / 4, 100.0)
        assertEquals(100.0, delta.distanceM, 1e-9)
        assertEquals(3 * PI / 4, delta.bearingRad, 1e-9)
        // The difference takes the short way round, so 0.1 and 2π − 0.1 are 0.2 apart in either
        // order.
        assertEquals(0.2, anglesDiffRad(0.1, 2 * PI - 0.1), 1e-9)
        assertEquals(0.2, anglesDiffRad(2 * PI - 0.1, 0.1), 1e-9)
        assertEquals(PI, anglesDiffRad(0.0, PI), 1e-9)
        assertEquals(2 * PI - 0.5, normalizeAngle(-0.5), 1e-9)
    }

    @Test
    fun slippyTileCorners() {
        // At zoom 1, tile (1, 1) has its corner at the map centre; tile (0, 0) at zoom 0 gives the
        // top-left corner of the Web Mercator square.
        assertEquals(Coord(0.0, 0.0), Coord.fromSlippyTile(1, 1 to 1))
        val corner = Coord.fromSlippyTile(0, 0 to 0)
        assertEquals(85.0511288, corner.lat, 1e-6)
        assertEquals(-180.0, corner.lon, 0.0)
    }

    @Test
    fun unitConversions() {
        assertEquals(3.28084, mToFt(1.0), 1e-12)
        assertEquals(1.0, ftToMi(5280.0), 1e-12)
        assertEquals(1.609344, miToKm(1.0), 1e-12)
        assertEquals(0.621371, kmToMi(1.0), 1e-12)
        assertEquals(96.56064, mphToKmph(60.0), 1e-9)
        assertEquals(PI, degToRad(180.0), 1e-12)
        assertEquals(180.0, radToDeg(PI), 1e-12)
        assertEquals(20.0, kmphToMps(72.0), 1e-12)
    }
}
