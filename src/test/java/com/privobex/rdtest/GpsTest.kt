/*
 * Robolectric tests of how GPS fixes reach the screens: the live distance to the reference point,
 * extrapolation between fixes, the blinking no-recording label and marking the reference point.
 * Fixes go in through the shadow LocationManager via sendFix. The main looper is then idled so
 * that the 100 ms extrapolation ticks and the view updates run.
 */
package com.privobex.rdtest

import android.view.View
import com.privobex.app.utils.Coord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GpsTest {
    private val controller = startApp()
    private val activity = controller.get()

    @After
    fun end() {
        controller.pause().stop().destroy()
    }

    @Test
    fun showsTheLiveDistanceToTheReferencePoint() {
        openTab(activity, R.id.navigation_setup)
        idleMs(100)
        assertEquals("Reference point not set", textOf(activity, R.id.textCurrentLocation))

        activity.setRefPoint(Coord(60.0, 30.0))
        sendFix(activity, 59.99, 30.0)
        idleMs(100)
        // 0.01 degrees of latitude are 1105.74 m.
        assertEquals("60.0000000, 30.0000000 (1106m away)", textOf(activity, R.id.textCurrentLocation))
        openTab(activity, R.id.navigation_vis)
        idleMs(100)
        // 1105.74 m is 3628 ft and 0.69 mi; nothing is recorded yet, so the recorded distance
        // shows dashes.
        assertEquals(listOf("3628", "0.69", "1106"), distanceShown(activity, R.id.viewCurrentDistance))
        assertEquals(listOf("--", "--", "--"), distanceShown(activity, R.id.viewRecordedDistance))
    }

    @Test
    fun extrapolatesBetweenFixesAlongTheBearing() {
        activity.setRefPoint(Coord(60.0, 30.0))
        sendFix(activity, 59.99, 30.0, speedMps = 20f, bearingDeg = 0f)
        val fix = activity.latestTrueDriverInfo!!
        idleMs(500)
        val ex = activity.latestExDriverInfo!!
        assertTrue(ex.isExtrapolated)
        // Ticks fall on the 100 ms grid, not exactly 500 ms after the fix, so the gap is checked
        // in a range and the travelled distance is worked out from the actual gap.
        assertTrue(ex.ts - fix.ts in 400..600)
        val travelledM = 20.0 * (ex.ts - fix.ts) / 1000
        assertEquals(1105.74 - travelledM, ex.distanceToPointM, 0.01)
        // Bearing 0 moves north only: latitude grows by travelled metres / 110 574 and longitude
        // stays put.
        assertEquals(fix.position.lat + travelledM / 110_574, ex.position.lat, 1e-9)
        assertEquals(fix.position.lon, ex.position.lon, 1e-9)
    }

    @Test
    fun noRecordingLabelBlinksOnlyWhenHeadingFastTowardThePoint() {
        activity.setRefPoint(Coord(60.0, 30.0))
        fun labelStates(): Set<Int> = (1..10).map {
            idleMs(100)
            activity.findViewById<View>(R.id.textNoRecording)!!.visibility
        }.toSet()

        // Heading away (bearing 180) or going slowly (5 m/s) keeps the label steadily visible;
        // only 20 m/s toward the point makes it alternate between visible and gone.
        sendFix(activity, 59.99, 30.0, speedMps = 20f, bearingDeg = 180f)
        assertEquals(setOf(View.VISIBLE), labelStates())
        sendFix(activity, 59.99, 30.0, speedMps = 5f, bearingDeg = 0f)
        assertEquals(setOf(View.VISIBLE), labelStates())
        sendFix(activity, 59.99, 30.0, speedMps = 20f, bearingDeg = 0f)
        assertEquals(setOf(View.VISIBLE, View.GONE), labelStates())
    }

    @Test
    fun marksTheReferencePointFromAFreshFix() {
        openTab(activity, R.id.navigation_setup)
        click(activity, R.id.buttonMarkLocation)
        // Marking needs a fix, and 3.1 s after the last fix it is refused as stale.
        assertEquals("No GPS location yet", ShadowToast.getTextOfLatestToast())

        sendFix(activity, 59.99, 30.5)
        click(activity, R.id.buttonMarkLocation)
        assertEquals("Successfully updated reference point", ShadowToast.getTextOfLatestToast())
        assertEquals(Coord(59.99, 30.5), activity.getRefPoint())

        idleMs(3100)
        click(activity, R.id.buttonMarkLocation)
        assertEquals("GPS location is stale", ShadowToast.getTextOfLatestToast())
    }
}
