/*
 * Robolectric tests of saving, listing, renaming, deleting and exporting runs, and of the storage
 * names and JSON under them. Runs are written either through the UI or straight through saveToFile
 * and LogBookData. The History tab is then read through its ListView adapter and driven by item
 * clicks, long presses and dialog buttons. Saving and export work off the main thread, so results
 * are awaited with waitFor while idling the looper for the UI work they post back. Each test
 * starts the app with both permissions granted.
 */
package com.privobex.rdtest

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import com.privobex.app.utils.Coord
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class SavedRunsTest {
    private val controller = startApp()
    private val activity = controller.get()
    private val ref = Coord(60.0, 30.0)

    @After
    fun end() {
        controller.pause().stop().destroy()
    }

    private fun driverInfo(ts: Long, lat: Double, distanceM: Double) = DriverInfo(ts, Coord(lat, 30.0), 20.0, 0.0, false, distanceM)

    // A run whose beep at 1500 lies halfway between fixes 500 m and 400 m from the point.
    private fun saveActivatedRun(name: String) {
        // The beep at 1500 is halfway between 1000 and 2000, so the activation lands at 450 m and
        // latitude halfway between the two fixes.
        activity.logBook.start(ref)
        activity.logBook.pushDriverInfo(driverInfo(1000, 59.9955, 500.0))
        activity.logBook.pushBeepingInfo(BeepingInfo(1500, 9f, true))
        activity.logBook.pushDriverInfo(driverInfo(2000, 59.9964, 400.0))
        activity.logBook.saveToFile(name)
    }

    private fun historyList(): ListView {
        openTab(activity, R.id.navigation_history)
        return activity.findViewById(R.id.listViewHistory)!!
    }

    private fun longPress(list: ListView, position: Int, action: Int) {
        // The long press opens an item dialog whose entry 0 renames and entry 1 deletes.
        list.onItemLongClickListener!!.onItemLongClick(list, null, position, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action)
        idleMs(0)
    }

    private fun rename(newName: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(newName)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMs(0)
    }

    /**
     * Keys in list order, which puts greater strings first: newer dates ahead of older ones, and
     * "Renamed" ahead of any dated key.
     */
    private fun keys(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }

    @Test
    fun savesTheRecordingUnderTheDateAndTestName() {
        activity.getPrefs().edit().putString("test_name", "Radar A").apply()
        activity.setRefPoint(ref)
        click(activity, R.id.buttonStartReset)
        sendFix(activity, 59.99, 30.0, 20f, 0f)
        idleMs(1000)
        sendFix(activity, 59.9902, 30.0, 20f, 0f)
        idleMs(100)
        assertEquals("Save", textOf(activity, R.id.buttonSaveNext))

        // Storage that can't be written to: the failure is shown and the recording is kept.
        val runs = File(activity.filesDir, "past_runs").apply { writeText("") }
        click(activity, R.id.buttonSaveNext)
        // Each round idles the looper so the toast posted from the saving thread gets shown.
        waitFor { idleMs(0); ShadowToast.getTextOfLatestToast()?.startsWith("Saving the data failed") == true }
        assertTrue(activity.logBook.isRecording)
        runs.delete()

        click(activity, R.id.buttonSaveNext)
        waitFor { idleMs(0); ShadowToast.getTextOfLatestToast() == "Data successfully saved" }
        val key = listStorage(activity).single()
        // The key is the save time in this fixed format, then " / " and the test name.
        assertTrue(key, key.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d / Radar A")))
        // Only the two true fixes are kept, not the extrapolated positions between them.
        assertEquals(listOf(59.99, 59.9902), LogBookData.fromJson(readFromFile(activity, key)).driverInfos.map { it.position.lat })
        // Recording stops only after a successful save.
        waitFor { idleMs(0); !activity.logBook.isRecording }
        idleMs(100)
        assertEquals("Record", textOf(activity, R.id.buttonStartReset))
    }

    @Test
    fun historyShowsRenamesAndDeletesRuns() {
        // An empty run with no activation and an early date, so it lists after the run saved next.
        saveToFile(activity, "2020-01-01 00:00:00 / old", LogBookData(listOf(), listOf(), null).toJson())
        saveActivatedRun("Radar B")
        val list = historyList()
        val newest = keys(list)[0]
        assertTrue(newest.endsWith(" / Radar B"))
        assertEquals("2020-01-01 00:00:00 / old", keys(list)[1])

        list.performItemClick(null, 0, 0)
        // 450 m shows as 1476 ft and 0.28 mi, and the activation time of 1500 ms as 00:00:01.5.
        assertEquals("Activated at 1476ft / 0.28mi / 450m.\nActivation time: 00:00:01.5",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        list.performItemClick(null, 1, 0)
        assertEquals("No activation happened", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        longPress(list, 1, 0)
        rename("Renamed")
        assertEquals(listOf("Renamed", newest), keys(list))
        // Renaming moves the stored run as well as the list entry.
        assertEquals(listOf("Renamed", newest), listStorage(activity))

        longPress(list, 1, 1)
        // Delete asks for confirmation before removing the run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMs(0)
        assertEquals(listOf("Renamed"), keys(list))
        assertEquals(listOf("Renamed"), listStorage(activity))
    }

    @Test
    fun renameRefusesAnEmptyOrTakenName() {
        saveToFile(activity, "2020-01-01 00:00:00 / a", LogBookData(listOf(), listOf(), null).toJson())
        saveToFile(activity, "2020-01-01 00:00:00 / b", LogBookData(listOf(), listOf(), null).toJson())
        val list = historyList()
        longPress(list, 0, 0)
        rename("  ")
        assertEquals("The name can't be empty", ShadowToast.getTextOfLatestToast())
        // A name already in storage is refused, and the dialog stays open for another try.
        rename("2020-01-01 00:00:00 / a")
        assertEquals("A run with this name already exists, please choose another name", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(listOf("2020-01-01 00:00:00 / b", "2020-01-01 00:00:00 / a"), keys(list))
    }

    @Test
    fun exportsEveryRunAsOneGzipJsonBundle() {
        saveToFile(activity, "2020-01-01 00:00:00 / old", LogBookData(listOf(), listOf(), null).toJson())
        saveActivatedRun("Radar C")
        historyList()
        click(activity, R.id.buttonExportAll)
        var chooser: Intent? = null
        // Export builds the bundle on another thread and then starts a chooser; polling catches
        // that start.
        waitFor { idleMs(0); chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; chooser != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/gzip", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served through the app's own content provider.
        assertEquals("com.privobex.rdtest.provider", uri.authority)
        val text = GZIPInputStream(activity.contentResolver.openInputStream(uri)!!).readBytes().decodeToString()
        // Decompressed, the bundle is one JSON object with a member per storage key, each holding
        // that run's JSON.
        val bundle = Json(JsonConfiguration.Stable).parseJson(text).jsonObject
        assertEquals(listStorage(activity).toSet(), bundle.keys)
        // A member written back out to text parses as a LogBookData again.
        val run = bundle.getValue(listStorage(activity)[0]).toString().toByteArray()
        assertEquals(450.0, LogBookData.fromJson(run).activationInfo!!.distanceM, 1e-9)
    }

    @Test
    fun runsGoThroughJsonWithAndWithoutAnActivation() {
        val driven = DriverInfo(1000, Coord(59.99, 30.0), 20.0, 0.5, true, 1105.74)
        val beep = BeepingInfo(1500, 7.25f, true)
        val run = LogBookData(listOf(driven), listOf(beep), ActivationInfo(1500, Coord(59.995, 30.0), 450.0))
        // An extrapolated fix comes back with isExtrapolated false; everything else round-trips
        // unchanged.
        assertEquals(run.copy(driverInfos = listOf(driven.copy(isExtrapolated = false))), LogBookData.fromJson(run.toJson()))
        val quiet = LogBookData(listOf(driven.copy(isExtrapolated = false)), listOf(beep.copy(isActivated = false)), null)
        assertEquals(quiet, LogBookData.fromJson(quiet.toJson()))
        // A beep is written as a compact array of ts, amplitude and 0 for not activated.
        assertTrue(quiet.toJson().decodeToString().contains("[1500,7.25,0]"))
    }

    @Test
    fun storageKeysWithBase64SpecialCharactersMakeSafeFilenames() {
        // "??>", "???" and "a" give the Base64 "Pz8+", "Pz8/" and "YQ==".
        val key = "??>???a"
        // '+' becomes '_', '/' becomes '!' and '=' becomes '-', so the encoded name holds no path
        // separator.
        assertEquals("Pz8_Pz8!YQ--", encodeFilename(key))
        assertEquals(key, decodeFileName(encodeFilename(key)))
        saveToFile(activity, key, "[]".toByteArray())
        assertTrue(checkFileExists(activity, key))
        assertEquals(listOf(key), listStorage(activity))
        assertEquals("[]", readFromFile(activity, key).decodeToString())
        // A key that was never saved is reported as absent.
        assertFalse(checkFileExists(activity, "a"))
    }
}
