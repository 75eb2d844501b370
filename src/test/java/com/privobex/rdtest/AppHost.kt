package com.privobex.rdtest

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Starts the app as a person would who has granted both permissions before.
fun startApp(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun idleMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

// A GPS fix stamped now, delivered to the app's listener.
fun sendFix(activity: MainActivity, lat: Double, lon: Double, speedMps: Float = 0f, bearingDeg: Float = 0f) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        speed = speedMps
        bearing = bearingDeg
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
    idleMs(0)
}

fun openTab(activity: MainActivity, tab: Int) {
    activity.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = tab
    idleMs(0)
}

fun click(activity: MainActivity, button: Int) {
    activity.findViewById<View>(button)!!.performClick()
    idleMs(0)
}

fun textOf(activity: MainActivity, view: Int) = activity.findViewById<TextView>(view)!!.text.toString()

// What a DistanceView shows: ft, mi, m.
fun distanceShown(activity: MainActivity, view: Int) = listOf(R.id.textDistanceFt, R.id.textDistanceMi, R.id.textDistanceM).map {
    activity.findViewById<View>(view)!!.findViewById<TextView>(it)!!.text.toString()
}

// Waits for the app's background threads (recorder, save, export) to bring the condition about.
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
