/*
 * Hosts a bottom-navigation UI with the screen kept on, and once location and audio permissions
 * are granted it starts a driver-info monitor and a beeping recorder whose callbacks feed a run
 * log book. Driver samples are split into true and extrapolated ones: true samples drive the
 * moving-towards-point flag and reference-point capture, while extrapolated samples drive the live
 * distance readout. Two self-rescheduling handlers refresh the status views every 100 ms and the
 * clock every 10 ms until onDestroy sets the destroyed flag. The reference point, test plan,
 * current test name, sound threshold and time offset all live in default shared preferences. The
 * Record/Reset and Save/Next buttons move the log book between recording and idle.
 */
package com.privobex.rdtest

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.privobex.app.utils.Coord
import com.privobex.app.utils.anglesDiffRad
import com.privobex.app.utils.distance
import com.privobex.rdtest.ui.DistanceView
import kotlin.math.PI

class MainActivity : AppCompatActivity() {
    lateinit var driverInfoMonitor: DriverInfoMonitor
    /**
     * When true, updateDisplayTime paints the time background red on even seconds, so it blinks
     * with a two-second period.
     */
    @Volatile
    var blinkTime = false
    @Volatile
    var destroyed = false
    /**
     * Holds a second count (ms / 1000) that updateDisplayTime compares with the current second;
     * when the two are equal, the time refresh is skipped.
     */
    @Volatile
    var latestTimeMod1KUpd = 0L
    /**
     * Holds the last non-extrapolated sample, whose ts decides whether it is fresh enough to
     * become the reference point.
     */
    var latestTrueDriverInfo: DriverInfo? = null
    /**
     * Holds the last extrapolated sample, which is the only position source for the live distance
     * to the reference point.
     */
    var latestExDriverInfo: DriverInfo? = null
    /**
     * Recomputed only on true samples while a reference point exists; otherwise it keeps its
     * previous value.
     */
    var movingTowardsPoint = false
    lateinit var beepingRecorder: BeepingRecorder
    lateinit var logBook: RunLogBook
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the periodic runnables run on that thread.
     */
    private val periodicHandler = Handler()
    private val periodicRunnable = object : Runnable {
        override fun run() {
            // Once destroyed is set, the runnable returns without reposting itself, which ends the
            // loop.
            if (destroyed)
                return
            runPeriodic()
            // The delay aligns the next run to the next multiple of 100 ms of now(): a now()
            // ending in 437 gives 100 - 37 = 63 ms, and the delay stays within 1..100 ms for
            // non-negative times.
            periodicHandler.postDelayed(this, 100 - (now() % 100))
        }
    }
    private val fastPeriodicHandler = Handler()
    private val fastPeriodicRunnable = object : Runnable {
        override fun run() {
            if (destroyed)
                return
            runPeriodicFast()
            // Uses the same alignment on a 10 ms grid; a now() ending in 7 waits 3 ms.
            fastPeriodicHandler.postDelayed(this, 10 - (now() % 10))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)!!
        val navController = findNavController(R.id.nav_host_fragment)
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_vis, R.id.navigation_time, R.id.navigation_setup, R.id.navigation_plan, R.id.navigation_history
            )
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The stored offset defaults to 0 when the key is absent.
        timeOffset = getPrefs().getLong("time_offset", 0)
        destroyed = false
        // post only queues the runnables, so they first run after onCreate returns, by which time
        // driverInfoMonitor, beepingRecorder and logBook (all read by updateDisplay) are assigned.
        periodicHandler.post(periodicRunnable)
        fastPeriodicHandler.post(fastPeriodicRunnable)
        latestTrueDriverInfo = null
        latestExDriverInfo = null
        driverInfoMonitor = DriverInfoMonitor(this) {
            onDriverInfoReceived(it)
        }
        beepingRecorder = BeepingRecorder(this) {
            onBeepingInfoReceived(it)
        }
        logBook = RunLogBook(this)

        // Nothing is started here unless both permissions are already granted; otherwise the
        // permission-result callback re-enters start.
        start()
    }

    /**
     * The sources are stopped first; setting destroyed then makes any queued periodic runnable
     * return without rescheduling.
     */
    override fun onDestroy() {
        super.onDestroy()
        beepingRecorder.stop()
        driverInfoMonitor.stop()
        destroyed = true
    }

    fun getPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Asks for one permission at a time, location before audio, and each grant calls start again,
     * so the monitor and recorder start only once both are granted.
     */
    fun start() {
        if (!checkHasLocationPermission()) {
            requestLocationPermission()
            return
        }
        if (!checkHasAudioPermission()) {
            requestAudioPermission()
            return
        }
        driverInfoMonitor.start()
        beepingRecorder.start()
    }

    fun getRefPoint(): Coord? {
        val refPointStr = getPrefs().getString("refpoint", "") ?: ""
        if (refPointStr.isEmpty())
            return null
        val refPointLL = refPointStr.split(",").map {
            it.toDouble()
        }
        return Coord(refPointLL[0], refPointLL[1])
    }

    fun setRefPoint(position: Coord) {
        // Writes the same "lat,lon" form that getRefPoint parses; apply commits asynchronously.
        val newRefStr = "${position.lat},${position.lon}"
        getPrefs().edit().apply {
            putString("refpoint", newRefStr)
            apply()
        }
    }

    /**
     * Accepts the latest true sample only if its ts is within 3000 ms of now(): ts 10000 with now
     * 13500 gives 3500 > 3000, so the sample is stale. The returned text is shown by
     * setCurrentRefPoint.
     */
    fun setCurrentRefPointImpl(): String {
        val ti = latestTrueDriverInfo
        if (ti != null) {
            if (now() - ti.ts > 3000) {
                return "GPS location is stale"
            } else {
                setRefPoint(ti.position)
                return "Successfully updated reference point"
            }
        } else {
            return "No GPS location yet"
        }
    }

    fun setCurrentRefPoint() {
        val msg = setCurrentRefPointImpl()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Uses the extrapolated sample rather than the true one, and returns null when either that
     * sample or the reference point is missing.
     */
    fun getDistanceToPointM(): Double? {
        val di = latestExDriverInfo
        if (di == null)
            return null
        val coord = di.position
        val refPoint = getRefPoint()
        if (refPoint == null)
            return null
        return distance(coord, refPoint)
    }

    /**
     * The plan is newline-separated; each line is trimmed and blank lines are dropped, so " a ",
     * "", "b" becomes [a, b].
     */
    fun getPlannedTests(): List<String> {
        val plan = getPrefs().getString("plan", "")
        if (plan != null) {
          return plan.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        } else {
          return listOf()
        }
    }

    /**
     * A test_name of the form "#N" is a 1-based index into the plan: "#2" with plan [a, b] gives
     * "b". An N outside the plan returns the raw "#N", and any other name is returned unchanged.
     */
    fun getCurrentTestName(): String {
        val name = getPrefs().getString("test_name", "") ?: return ""
        val tagPattern = "^#(\\d+)$".toRegex()
        val tagMatch = tagPattern.find(name)
        if (tagMatch != null) {
            val currentIndex = tagMatch.groupValues[1].toInt()
            val plannedTests = getPlannedTests()
            return plannedTests.getOrNull(currentIndex - 1) ?: name
        } else {
            return name
        }
    }

    /**
     * Only "#N" names advance: "#2" with three planned tests gives "#3", "#3" gives null, and a
     * free-text name gives null.
     */
    fun getNextTestName(): String? {
        val plannedTests = getPlannedTests()
        val curName = getPrefs().getString("test_name", "") ?: return null
        val tagPattern = "^#(\\d+)$".toRegex()
        val tagMatch = tagPattern.find(curName)
        if (tagMatch != null) {
            val currentIndex = tagMatch.groupValues[1].toInt()
            val nextIndex = currentIndex + 1
            if (nextIndex in 1..plannedTests.size) {
                return "#$nextIndex"
            } else {
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Extrapolated samples only replace latestExDriverInfo, while true samples also refresh
     * movingTowardsPoint; every sample is logged and triggers a display refresh.
     */
    fun onDriverInfoReceived(di: DriverInfo) {
        if (di.isExtrapolated) {
            latestExDriverInfo = di
        } else {
            latestTrueDriverInfo = di
            val refPoint = getRefPoint()
            if (refPoint != null) {
                // Requires speedMps above 10 and an anglesDiffRad below 0.75π (135°) between the
                // heading and the bearing of refPoint minus position.
                movingTowardsPoint = di.speedMps > 10 && anglesDiffRad(di.bearingRad, (refPoint - di.position).bearingRad) < (PI * 0.75)
            }
        }
        logBook.pushDriverInfo(di)
        updateDisplay()
    }

    fun onBeepingInfoReceived(bi: BeepingInfo) {
        logBook.pushBeepingInfo(bi)
    }

    /**
     * While recording, discarding needs confirmation and only "Yes" resets; when idle, recording
     * starts only with a reference point, which is handed to logBook.start.
     */
    fun onStartResetClick() {
        if (logBook.isRecording) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setMessage("Are you sure want to discard this recording?")
            alertDialog.setTitle("Confirmation required")
            alertDialog.setPositiveButton("Yes") {
                _, _ -> logBook.reset()
            }
            alertDialog.setNegativeButton("No") {
                _, _ ->
            }
            alertDialog.setCancelable(true)
            alertDialog.create().show()
        } else {
            val refPoint = getRefPoint()
            if (refPoint != null) {
                logBook.start(refPoint)
            } else {
                Toast.makeText(this, "Please set the reference location first", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * While recording, this saves under getCurrentTestName(); when idle, it advances test_name to
     * the next planned "#N" if one exists.
     */
    fun onSaveNextClick() {
        if (logBook.isRecording) {
            val progressDialog = ProgressDialog(this)
            progressDialog.apply {
                setTitle("Please wait")
                setMessage("Saving the data")
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setCancelable(false)
            }
            progressDialog.show()
            // Saving runs off the UI thread. If saveToFile throws, reset is skipped, the failure is
            // shown and the recording is kept, but the dialog is still dismissed.
            Thread {
                try {
                    logBook.saveToFile(getCurrentTestName())
                    logBook.reset()
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, "Saving the data failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    progressDialog.dismiss()
                }
            }.start()
        } else {
            val nextName = getNextTestName()
            if (nextName != null) {
                // The new name reaches the screen on the next updateDisplay pass.
                getPrefs().edit().apply {
                    putString("test_name", nextName)
                    apply()
                }
            }
        }
    }

    /**
     * Formats the time once per call and posts the view updates to the UI thread, so both time
     * labels show the same string.
     */
    fun updateDisplayTime() {
        val t = now()
        if (latestTimeMod1KUpd == (t / 1000)) {
            return
        }
        val timeStr = getTimeStr(t)
        runOnUiThread {
            findViewById<TextView>(R.id.textCurrentTime)?.apply {
                this.text = timeStr
            }
            findViewById<TextView>(R.id.textCurrentTimeBig)?.apply {
                this.text = timeStr
            }
            findViewById<View>(R.id.viewTimeBackground)?.apply {
                // (t / 1000) % 2 picks the colour: t = 4200 is second 4, so red; t = 5200 is
                // second 5, so transparent.
                if (blinkTime && (t / 1000) % 2 == 0L) {
                    this.setBackgroundColor(Color.RED)
                } else {
                    this.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    /**
     * Runs from the 100 ms loop and after every driver sample; views absent from the current
     * layout are skipped through the safe calls.
     */
    fun updateDisplay() {
        runOnUiThread {
            findViewById<TextView>(R.id.textCurrentLocation)?.apply {
                val refLoc = getRefPoint()
                val distM = getDistanceToPointM()
                // With no reference point, only a notice is shown; with a point but no
                // extrapolated sample, coordinates appear; with both, the distance is added,
                // rounded to whole metres.
                this.text = if (refLoc == null)
                    "Reference point not set"
                else if (distM == null)
                    "%.7f, %.7f".format(refLoc.lat, refLoc.lon)
                else
                    "%.7f, %.7f (%.0fm away)".format(refLoc.lat, refLoc.lon, distM)
            }

            // activationInfo supplies the recorded distance, and activatedNow flags the live
            // distance view.
            val activationInfo = logBook.activationInfo
            val activatedNow = logBook.isActivatedNow()
            findViewById<DistanceView>(R.id.viewCurrentDistance)?.also {
                it.setValue(getDistanceToPointM(), activatedNow)
            }
            findViewById<DistanceView>(R.id.viewRecordedDistance)?.also {
                it.setValue(activationInfo?.distanceM, false)
            }

            val recentBeepAmp = logBook.recentBeepAmp
            if (recentBeepAmp == null) {
                findViewById<TextView>(R.id.textSoundLevel)?.apply {
                    this.text = "--"
                }
                findViewById<TextView>(R.id.textSoundLevel)?.apply {
                    this.setTextColor(Color.DKGRAY)
                }
            } else {
                // The threshold defaults to 5.0 when unset, and only an amplitude strictly above
                // it turns the text red; when there is no amplitude, the big clock's colour is
                // left as it was.
                val thresh = getPrefs().getFloat("sound_threshold", 5.0f).toDouble()
                val aboveThresh = recentBeepAmp > thresh
                findViewById<TextView>(R.id.textSoundLevel)?.apply {
                    // Shows the threshold, then the amplitude: 5.0 and 7.345 give "5.00 / 7.35".
                    this.text = "%.2f / %.2f".format(thresh, recentBeepAmp)
                }
                findViewById<TextView>(R.id.textSoundLevel)?.apply {
                    this.setTextColor(if (aboveThresh) Color.RED else Color.DKGRAY)
                }
                findViewById<TextView>(R.id.textCurrentTimeBig)?.apply {
                    this.setTextColor(if (aboveThresh) Color.RED else Color.BLACK)
                }
            }

            findViewById<TextView>(R.id.textTestName)?.apply {
                this.text = getCurrentTestName()
            }

            findViewById<TextView>(R.id.textNoRecording)?.apply {
                // Visible whenever not recording; while moving towards the point it blinks, shown
                // only in the first 500 ms of each second.
                this.visibility = if (!logBook.isRecording && (!movingTowardsPoint || (now() % 1000) < 500)) View.VISIBLE else View.GONE
            }

            findViewById<TextView>(R.id.textTimeOffset)?.apply {
                this.text = getTimeOffsetStr()
            }

            findViewById<Button>(R.id.buttonSaveNext)?.apply {
                val nextName = getNextTestName()
                val recording = logBook.isRecording
                // INVISIBLE keeps the button's layout space, unlike GONE.
                this.visibility = if (recording || nextName != null) View.VISIBLE else View.INVISIBLE
                this.text = if (recording) "Save" else "Next"
            }

            findViewById<Button>(R.id.buttonStartReset)?.apply {
                this.text = if (logBook.isRecording) "Reset" else "Record"
            }

            findViewById<Button>(R.id.buttonMarkLocation)?.apply {
                this.visibility = if (!logBook.isRecording) View.VISIBLE else View.GONE
            }
        }
    }

    fun runPeriodic() {
        updateDisplay()
    }

    fun runPeriodicFast() {
        updateDisplayTime()
    }

    private fun checkHasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        // Request code 123 is the one onRequestPermissionsResult matches for location.
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 123)
    }

    private fun checkHasAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestAudioPermission() {
        // Request code 456 is the one onRequestPermissionsResult matches for audio.
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), 456)
    }

    /**
     * A grant calls start again so the next missing permission is requested; a denial or an empty
     * result only shows a toast and leaves both sources stopped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 123) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                start()
            } else {
                // Still no permission, show a toast
                Toast.makeText(this,"Location permission is required. Please grant the permission and restart the application.", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == 456) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                start()
            } else {
                // Still no permission, show a toast
                Toast.makeText(this,"Audio permission is required. Please grant the permission and restart the application.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
