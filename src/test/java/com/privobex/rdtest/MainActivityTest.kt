/*
 * Checks the start-up permission chain and the tabs. The activity asks for fine location first and
 * explains with a toast if that is denied. Once location is granted it asks for audio, and after
 * both grants each bottom-navigation tab opens with its key view visible. Results go straight to
 * onRequestPermissionsResult with the request codes the test passes.
 */
package com.privobex.rdtest

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun asksForLocationThenAudioThenOpensEachTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val audio = arrayOf(Manifest.permission.RECORD_AUDIO)

        assertArrayEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(123, location, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Location permission is required. Please grant the permission and restart the application.",
                ShadowToast.getTextOfLatestToast())

        // The grant is recorded in the shadow application as well as reported as GRANTED, so a
        // later permission check agrees with the result.
        app.grantPermissions(*location)
        activity.onRequestPermissionsResult(123, location, granted)
        assertArrayEquals(audio, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        app.grantPermissions(*audio)
        activity.onRequestPermissionsResult(456, audio, granted)

        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)!!
        // Each tab is paired with a view that must be visible once that tab is selected.
        val tabs = listOf(R.id.navigation_time to R.id.textCurrentTimeBig, R.id.navigation_setup to R.id.buttonMarkLocation,
                R.id.navigation_plan to R.id.listViewPlan, R.id.navigation_history to R.id.listViewHistory,
                R.id.navigation_vis to R.id.textSoundLevel)
        for ((tab, view) in tabs) {
            navView.selectedItemId = tab
            // Idling lets the navigation switch the shown screen before the check.
            idleMs(0)
            assertEquals(View.VISIBLE, activity.findViewById<View>(view)?.visibility)
        }
        controller.pause().stop().destroy()
    }
}
