/*
 * Turns GPS fixes into DriverInfo records for updCallback. onLocationChanged builds a true fix,
 * stores it as latestFix and passes it on. Meanwhile extrapolateRunnable ticks on the Handler and,
 * once a fix exists, sends a copy of that fix moved along its bearing. Both paths take
 * distanceToPointM from the activity's current reference point, so a point set later shows on the
 * next record. start must come after the location permission is granted; stop removes both the
 * listener and the pending tick.
 */
package com.privobex.rdtest

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import com.privobex.app.utils.Coord
import com.privobex.app.utils.PointsDelta
import com.privobex.app.utils.distance

/**
 * Hands on a true DriverInfo for each GPS fix and, between fixes, extrapolated ones every 100 ms:
 * the last fix moved along its bearing at its speed.
 */
class DriverInfoMonitor(
        val context: MainActivity,
        val updCallback: (DriverInfo) -> Unit
) : LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Handler() uses the looper of the thread that builds the monitor, so every tick runs there.
     */
    private val handler = Handler()
    private var latestFix: DriverInfo? = null
    private val extrapolateRunnable = object : Runnable {
        override fun run() {
            latestFix?.let { updCallback(extrapolate(it, now())) }
            // The delay runs to the next multiple of 100 ms of now() rather than a flat 100, so
            // ticks stay on a 100 ms grid: at now() = 12_345 the next run is 55 ms later, at
            // 12_400.
            handler.postDelayed(this, 100 - (now() % 100))
        }
    }

    // Called by MainActivity.start() once the location permission is granted.
    @SuppressLint("MissingPermission")
    fun start() {
        // Minimum time 0 and distance 0 ask for every fix the GPS provider produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
        handler.post(extrapolateRunnable)
    }

    fun stop() {
        locationManager.removeUpdates(this)
        handler.removeCallbacks(extrapolateRunnable)
    }

    // Without a reference point the distance is NaN.
    private fun distanceToPointM(position: Coord): Double {
        val refPoint = context.getRefPoint() ?: return Double.NaN
        return distance(position, refPoint)
    }

    private fun extrapolate(fix: DriverInfo, ts: Long): DriverInfo {
        // Metres covered since the fix: speed in m/s times elapsed ms over 1000, so 20 m/s and 500
        // ms give 10 m.
        val travelledM = fix.speedMps * (ts - fix.ts) / 1000
        val position = fix.position + PointsDelta.fromBearingAndDistance(fix.bearingRad, travelledM)
        // copy keeps the fix's speed and bearing, so each extrapolation starts from the true fix,
        // never from an earlier extrapolation.
        return fix.copy(ts = ts, position = position, isExtrapolated = true, distanceToPointM = distanceToPointM(position))
    }

    override fun onLocationChanged(location: Location) {
        val position = Coord(location.latitude, location.longitude)
        val fix = DriverInfo(
                tsFromElapsed(location.elapsedRealtimeNanos / 1_000_000),
                position,
                location.speed.toDouble(),
                degToRad(location.bearing.toDouble()),
                false,
                distanceToPointM(position))
        // Stored before the callback so the following ticks extrapolate from this fix.
        latestFix = fix
        updCallback(fix)
    }

    // Abstract before API 30.
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
