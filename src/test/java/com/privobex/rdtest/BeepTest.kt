/*
 * Robolectric tests of beep detection and of the record, reset and next flow. ToneSource feeds the
 * microphone and ShadowAudioTimestamp stamps the audio. The recorder works on its own thread, so
 * detection is awaited by polling logBook.recentBeepAmp with waitFor after changing
 * source.frequencyHz. UI checks click buttons and idle the main looper so views refresh. Each test
 * starts the app with both permissions granted, and end silences the tone before tearing the
 * activity down.
 */
package com.privobex.rdtest

import android.app.AlertDialog
import android.media.AudioRecord
import android.view.View
import android.widget.TextView
import com.privobex.app.utils.Coord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioTimestamp::class])
class BeepTest {
    /**
     * Installed as a field initialiser ahead of controller, so the recorder started with the
     * activity already reads this source.
     */
    private val source = ToneSource().also { ShadowAudioRecord.setSource(it) }
    private val controller = startApp()
    private val activity = controller.get()

    @After
    fun end() {
        source.frequencyHz = 0.0
        controller.pause().stop().destroy()
    }

    @Test
    fun detectsALoudToneInsideTheBandOnly() {
        val level = { activity.findViewById<TextView>(R.id.textSoundLevel)!! }
        idleMs(100)
        // With no beep amplitude yet, the level label shows dashes.
        assertEquals("--", level().text.toString())

        // 2205 Hz and 5512.5 Hz fall on FFT bins 200 and 500, inside and above the 800-3500 Hz band.
        source.frequencyHz = 2205.0
        // Polled because the amplitude is computed on the recorder thread; 8.9 sits just under the
        // 8.98 shown below.
        waitFor { (activity.logBook.recentBeepAmp ?: 0.0) > 8.9 }
        idleMs(100)
        // The label reads threshold / amplitude, 5.00 being the default threshold; above it the
        // text turns red.
        assertEquals("5.00 / 8.98", level().text.toString())
        assertEquals(0xFFFF0000.toInt(), level().currentTextColor)

        source.frequencyHz = 5512.5
        waitFor { activity.logBook.recentBeepAmp!! < 0.01 }
        idleMs(100)
        // Outside the band the amplitude drops to near zero and the text turns grey.
        assertEquals(0xFF444444.toInt(), level().currentTextColor)

        // A high-pass value of 6000 Hz widens the band to take in 5512.5 Hz, and the running
        // recorder picks up the preference without a restart.
        activity.getPrefs().edit().putInt("high_pass_value", 6000).apply()
        waitFor { activity.logBook.recentBeepAmp!! > 8.9 }
        source.frequencyHz = 0.0
        waitFor { activity.logBook.recentBeepAmp == 0.0 }

        // Stopping ends the loop and frees the microphone.
        activity.beepingRecorder.stop()
        waitFor { activity.beepingRecorder.ar.state == AudioRecord.STATE_UNINITIALIZED }
    }

    @Test
    fun recordsTheDistanceOfTheFirstBeepAndResets() {
        source.frequencyHz = 0.0
        click(activity, R.id.buttonStartReset)
        // Recording needs a reference point; without one, Start only shows this toast.
        assertEquals("Please set the reference location first", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.logBook.isRecording)

        activity.setRefPoint(Coord(60.0, 30.0))
        click(activity, R.id.buttonStartReset)
        idleMs(100)
        assertTrue(activity.logBook.isRecording)
        assertEquals("Reset", textOf(activity, R.id.buttonStartReset))
        assertEquals("Save", textOf(activity, R.id.buttonSaveNext))
        // While recording, Save is shown and the no-recording label is hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonSaveNext)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textNoRecording)!!.visibility)

        // Fixes 1105.74 m and 1083.63 m from the point, 2 s apart; the beep is heard 1 s after the
        // first, in a window centred 45 ms earlier, and placed between them.
        sendFix(activity, 59.99, 30.0, 11f, 0f)
        val first = activity.latestTrueDriverInfo!!
        idleMs(1000)
        source.frequencyHz = 2205.0
        // isActivatedNow turns true as soon as the beep is heard, but activationInfo stays null
        // until a fix after the beep arrives.
        waitFor { activity.logBook.isActivatedNow() }
        source.frequencyHz = 0.0
        assertNull(activity.logBook.activationInfo)
        idleMs(1000)
        sendFix(activity, 59.9902, 30.0, 11f, 0f)
        idleMs(100)
        val second = activity.latestTrueDriverInfo!!
        val activation = activity.logBook.activationInfo!!
        // The beep is stamped about 1 s after the first fix; idling the looper may move the clock on a little.
        assertTrue(activation.ts - first.ts in 900..1200)
        // The fraction of the gap between the two fixes at which the beep falls; distance and
        // latitude are interpolated linearly with it.
        val frac = (activation.ts - first.ts).toDouble() / (second.ts - first.ts)
        // 1083.6252 m is the second fix's distance, 0.0002 degrees of latitude (about 22.1 m)
        // closer than the first.
        assertEquals(1105.74 - (1105.74 - 1083.6252) * frac, activation.distanceM, 1e-6)
        assertEquals(59.99 + 0.0002 * frac, activation.position.lat, 1e-9)
        // Near the midpoint, about 1094.7 m, the mile figure is 1094.7 × 3.28084 / 5280 ≈ 0.68.
        assertEquals(listOf(mToFt(activation.distanceM).roundToInt().toString(), "0.68", activation.distanceM.roundToInt().toString()),
                distanceShown(activity, R.id.viewRecordedDistance))

        click(activity, R.id.buttonStartReset)
        // Reset asks for confirmation first; the positive button ends the run and clears the
        // recorded distance.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMs(100)
        assertFalse(activity.logBook.isRecording)
        assertNull(activity.logBook.activationInfo)
        assertEquals(listOf("--", "--", "--"), distanceShown(activity, R.id.viewRecordedDistance))
        assertEquals("Record", textOf(activity, R.id.buttonStartReset))
    }

    @Test
    fun nextMovesThroughThePlanWhileNotRecording() {
        source.frequencyHz = 0.0
        // The plan lines are A, B and C, and the name "#2" stands for the second entry, so Next
        // moves on to "#3", shown as C.
        activity.getPrefs().edit().putString("plan", "A\nB\nC").putString("test_name", "#2").apply()
        idleMs(100)
        assertEquals("Next", textOf(activity, R.id.buttonSaveNext))
        click(activity, R.id.buttonSaveNext)
        idleMs(100)
        assertEquals("#3", activity.getPrefs().getString("test_name", ""))
        assertEquals("C", textOf(activity, R.id.textTestName))
        // On the last planned test there is no next one, so the button is hidden; a name not in
        // the #n form hides it as well.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buttonSaveNext)!!.visibility)

        activity.getPrefs().edit().putString("test_name", "Radar").apply()
        idleMs(100)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buttonSaveNext)!!.visibility)
    }
}
