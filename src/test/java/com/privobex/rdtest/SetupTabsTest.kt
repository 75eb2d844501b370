/*
 * Robolectric tests of the Time, Setup and Plan tabs. They cover the clock and its blinking
 * background, the clock offset buttons, the preference inputs, the plan editor, and how plan
 * entries name the current and next test. They act through views and read back the activity's
 * shared preferences. The clock test samples the background at chosen points in the second, and
 * the offset test restarts the activity to see the offset reloaded. The global timeOffset is also
 * set directly by some tests.
 */
package com.privobex.rdtest

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SetupTabsTest {
    /**
     * var so the offset test can swap in a freshly started activity.
     */
    private var controller = startApp()
    private var activity = controller.get()

    @After
    fun end() {
        controller.pause().stop().destroy()
    }

    private fun type(input: Int, text: String) = activity.findViewById<EditText>(input)!!.setText(text)

    private fun prefs() = activity.getPrefs()

    private fun planRows(): List<String> {
        val list = activity.findViewById<ListView>(R.id.listViewPlan)!!
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    // The Time tab's background at ten moments in the middle of even and odd seconds.
    private fun backgroundBySecondParity(): Set<Pair<Boolean, Int>> = (1..10).map {
        // Idles to the next middle of a second, plus 100 ms on odd rounds: at now() = 12_300 it
        // waits 200 ms to reach 12_500.
        idleMs(1000 - (now() + 500) % 1000 + 100L * (it % 2))
        val background = activity.findViewById<View>(R.id.viewTimeBackground)!!.background as ColorDrawable?
        ((now() / 1000) % 2 == 0L) to (background?.color ?: 0)
    }.toSet()

    @Test
    fun clockShowsTheTimeOfDayAndBlinks() {
        idleMs(100)
        // The clock ticks every 10 ms.
        assertEquals(getTimeStr(now() - now() % 10), textOf(activity, R.id.textCurrentTime))
        // Local time of day: in a zone's winter no summer hour is added.
        val zoneOffsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000.0
        assertEquals(zoneOffsetMin, (now() - System.currentTimeMillis()) / 60_000.0, 10.0)

        openTab(activity, R.id.navigation_setup)
        click(activity, R.id.buttonTimeBlink)
        openTab(activity, R.id.navigation_time)
        assertEquals(getTimeStr(now() - now() % 10), textOf(activity, R.id.textCurrentTimeBig))
        // With blinking on, the background is red in even seconds and has no colour in odd ones; a
        // second press turns blinking off.
        assertEquals(setOf(true to 0xFFFF0000.toInt(), false to 0), backgroundBySecondParity())

        openTab(activity, R.id.navigation_setup)
        click(activity, R.id.buttonTimeBlink)
        openTab(activity, R.id.navigation_time)
        assertEquals(setOf(true to 0, false to 0), backgroundBySecondParity())
    }

    @Test
    fun clockOffsetStepsAreShownKeptAndRestored() {
        openTab(activity, R.id.navigation_setup)
        for (button in listOf(R.id.buttonTimeP10000, R.id.buttonTimeP1000, R.id.buttonTimeP100)) click(activity, button)
        idleMs(100)
        // +10 s, +1 s and +0.1 s show as +0:11.1; then −10, −1, −1 and −0.1 s leave −1.0 s, kept
        // in preferences as −1000 ms.
        assertEquals("+0:11.1", textOf(activity, R.id.textTimeOffset))
        for (button in listOf(R.id.buttonTimeM10000, R.id.buttonTimeM1000, R.id.buttonTimeM1000, R.id.buttonTimeM100)) click(activity, button)
        idleMs(100)
        assertEquals("-0:01.0", textOf(activity, R.id.textTimeOffset))
        assertEquals(-1000L, prefs().getLong("time_offset", 0))

        controller.pause().stop().destroy()
        // Clears the in-memory offset so the check below can only pass if startup reloads it from
        // preferences.
        timeOffset = 0
        controller = startApp()
        activity = controller.get()
        assertEquals(-1000L, timeOffset)
    }

    @Test
    fun settingsAreKeptAsTyped() {
        openTab(activity, R.id.navigation_setup)
        type(R.id.inputSoundThreshold, "7.5")
        type(R.id.inputLowPassValue, "900")
        type(R.id.inputHighPassValue, "3000")
        type(R.id.inputTestName, "Radar X")
        activity.findViewById<Switch>(R.id.switchUseUnprocessedAudio)!!.performClick()
        // The switch asks for a restart, yet its preference is written at once.
        assertEquals("Restart the application by swiping it off the task manager for changes to take effect", ShadowToast.getTextOfLatestToast())
        assertEquals(7.5f, prefs().getFloat("sound_threshold", 0f))
        // Low- and high-pass values reach the running recorder at once.
        assertEquals(900 to 3000, activity.beepingRecorder.getFilterParams())
        assertFalse(prefs().getBoolean("use_unprocessed_audio", true))

        openTab(activity, R.id.navigation_vis)
        idleMs(100)
        assertEquals("Radar X", textOf(activity, R.id.textTestName))
        openTab(activity, R.id.navigation_setup)
        // The threshold is shown again with two decimals.
        assertEquals("7.50", textOf(activity, R.id.inputSoundThreshold))
        assertEquals("900", textOf(activity, R.id.inputLowPassValue))
        assertFalse(activity.findViewById<Switch>(R.id.switchUseUnprocessedAudio)!!.isChecked)
    }

    @Test
    @Config(qualifiers = "de")
    fun thresholdShownInACommaLocaleIsEdited() {
        // In a German locale the threshold shows as 5,00; appending 1 gives 5,001, which is read
        // as 5.001.
        openTab(activity, R.id.navigation_setup)
        activity.findViewById<EditText>(R.id.inputSoundThreshold)!!.append("1")
        assertEquals(5.001f, prefs().getFloat("sound_threshold", 0f))
    }

    @Test
    fun numbersThatDoNotParseStoreTheDefaults() {
        openTab(activity, R.id.navigation_setup)
        type(R.id.inputSoundThreshold, "7.5")
        type(R.id.inputLowPassValue, "900")
        type(R.id.inputHighPassValue, "3000")
        type(R.id.inputSoundThreshold, "-")
        type(R.id.inputLowPassValue, "800.5")
        type(R.id.inputHighPassValue, "")
        // Input that does not parse stores the defaults: threshold 5, low pass 800, high pass
        // 3500. A fraction such as 800.5 is not taken as a whole number, and the typed text stays
        // in the field.
        assertEquals(5f, prefs().getFloat("sound_threshold", 0f))
        assertEquals(800 to 3500, activity.beepingRecorder.getFilterParams())
        assertEquals("-", textOf(activity, R.id.inputSoundThreshold))
    }

    @Test
    fun planIsEditedListedAndPicked() {
        prefs().edit().putString("plan", "Old").apply()
        openTab(activity, R.id.navigation_plan)
        assertEquals(listOf("1. Old"), planRows())
        click(activity, R.id.buttonEditPlan)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.windowTextInput)!!.visibility)
        assertEquals("Old", textOf(activity, R.id.editTextTestPlan))
        // For the list, blank lines are dropped and lines trimmed, but the plan text is stored
        // exactly as typed.
        type(R.id.editTextTestPlan, "A\n\n  B \n")
        click(activity, R.id.buttonSaveTestPlan)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.windowTextInput)!!.visibility)
        assertEquals(listOf("1. A", "2. B"), planRows())

        click(activity, R.id.buttonEditPlan)
        type(R.id.editTextTestPlan, "X")
        click(activity, R.id.buttonDiscardTestPlan)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.windowTextInput)!!.visibility)
        // Discard closes the editor and leaves the stored plan untouched.
        assertEquals("A\n\n  B \n", prefs().getString("plan", ""))
        assertEquals(listOf("1. A", "2. B"), planRows())

        // Picking row 1 makes B the current test; a name set afterwards replaces it on screen.
        activity.findViewById<ListView>(R.id.listViewPlan)!!.performItemClick(null, 1, 0)
        assertEquals("Current test updated", ShadowToast.getTextOfLatestToast())
        openTab(activity, R.id.navigation_vis)
        idleMs(100)
        assertEquals("B", textOf(activity, R.id.textTestName))
        prefs().edit().putString("test_name", "#5").apply()
        idleMs(100)
        assertEquals("#5", textOf(activity, R.id.textTestName))
    }

    @Test
    fun planNamesAndTheNextOne() {
        fun named(name: String): Pair<String, String?> {
            prefs().edit().putString("test_name", name).apply()
            return activity.getCurrentTestName() to activity.getNextTestName()
        }
        // With no plan, a #n name is shown as it is and has no next.
        assertEquals("#1" to null, named("#1"))
        prefs().edit().putString("plan", "A\n\n  \n B\nC").apply()
        assertEquals(listOf("A", "B", "C"), activity.getPlannedTests())
        // "#2" is the second entry, B, with "#3" next; "#3" is C with nothing after it. Names past
        // the plan, non-numeric names and "#2x" show as typed, while "#0" lies before the plan
        // with "#1" next.
        assertEquals("B" to "#3", named("#2"))
        assertEquals("C" to null, named("#3"))
        assertEquals("#4" to null, named("#4"))
        assertEquals("#0" to "#1", named("#0"))
        assertEquals("#2x" to null, named("#2x"))
        assertEquals("Radar" to null, named("Radar"))
    }

    @Test
    fun timeAndOffsetStrings() {
        // Times are taken within a day and tenths are truncated: 24 h + 999 ms shows as
        // 00:00:00.9.
        assertEquals("01:02:03.4", getTimeStr(3_723_400))
        assertEquals("00:00:00.9", getTimeStr(24L * 3600 * 1000 + 999))
        timeOffset = 125_300
        // Offsets show as sign, minutes:seconds and tenths, and minutes do not wrap at 60: 3 723
        // 400 ms is 62:03.4.
        assertEquals("+2:05.3", getTimeOffsetStr())
        timeOffset = -3_723_400
        assertEquals("-62:03.4", getTimeOffsetStr())
        timeOffset = 0
        assertEquals("+0:00.0", getTimeOffsetStr())
    }
}
