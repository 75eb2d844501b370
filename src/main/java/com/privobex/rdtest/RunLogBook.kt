/*
 * Logs a run's position and beep samples and, while recording, turns the first activated beep into
 * an ActivationInfo by linear interpolation between the position samples around its timestamp.
 * pushBeepingInfo only marks that beep as pending, and a later pushDriverInfo resolves it once a
 * position sample after the beep exists. Every method that touches this state is synchronized on
 * the instance.
 */
package com.privobex.rdtest

import android.text.format.DateFormat
import android.widget.Toast
import com.privobex.app.utils.Coord
import java.util.Date

class RunLogBook(val context: MainActivity) {
    private var _driverInfos = mutableListOf<DriverInfo>() 
    private var _beepingInfos = mutableListOf<BeepingInfo>() 
    private var _activationInfo: ActivationInfo? = null 
    private var _isRecording: Boolean = false 
    private var _refPoint: Coord? = null
    private var _pendingBeepingInfo: BeepingInfo? = null 

    @Synchronized
    fun pushDriverInfo(di: DriverInfo) {
        // Extrapolated samples are never stored, so interpolation uses only received positions.
        if(di.isExtrapolated) { return } 
        _driverInfos.add(di)
        if(_pendingBeepingInfo != null) {
            val ts = _pendingBeepingInfo!!.ts 
            // The binary search needs _driverInfos sorted by ts. i2 is the last sample at or
            // before ts, e.g. i = -3 (insertion point 2) gives i2 = 1; a beep before the first
            // sample is extrapolated back from the first two.
            val i = _driverInfos.binarySearch { it.ts.compareTo(ts) } 
            val i2 = if(i < 0) { maxOf(-i - 2, 0) } else { i } 
            // This needs a sample after a. Without one the beep stays pending and the trim below
            // is skipped. For example, a.ts=1000, b.ts=1200 and ts=1050 give frac 0.25.
            if(i2 < _driverInfos.size - 1) {
                val a = _driverInfos[i2] 
                val b = _driverInfos[i2 + 1] 
                val frac = (ts - a.ts).toDouble()/(b.ts - a.ts)
                val coord = a.position + (b.position - a.position)*frac 
                val dist = a.distanceToPointM + (b.distanceToPointM - a.distanceToPointM)*frac 
                _activationInfo = ActivationInfo(ts, coord, dist) 
                _pendingBeepingInfo = null 
            } else { return }
        }
        // Outside recording, once a list passes 1000 entries only the newest 500 are kept.
        if(!_isRecording && _driverInfos.size > 1000) {
            _driverInfos = _driverInfos.takeLast(500).toMutableList()
        }
    }

    @Synchronized
    fun pushBeepingInfo(bi: BeepingInfo) {
        _beepingInfos.add(bi) 
        // Only the first activated beep of a recording is captured, and only once at least one
        // position sample exists.
        if(_activationInfo == null && _driverInfos.size > 0 && bi.isActivated && _pendingBeepingInfo == null && _isRecording) {
            _pendingBeepingInfo = bi 
        }
        if(!_isRecording && _beepingInfos.size > 1000) {
            _beepingInfos = _beepingInfos.takeLast(500).toMutableList()
        }
    }

    @Synchronized 
    fun reset() {
        _driverInfos.clear() 
        _beepingInfos.clear() 
        _activationInfo = null 
        _pendingBeepingInfo = null 
        _isRecording = false 
    }

    @Synchronized
    fun start(refPoint: Coord) {
        _refPoint = refPoint 
        // reset clears _isRecording but leaves _refPoint alone, so the flag is set again after it.
        reset() 
        _isRecording = true 
    }

    val activationInfo: ActivationInfo?
        @Synchronized get() { return _activationInfo }

    @Synchronized
    fun isActivatedNow(): Boolean {
        // With fewer than 45 beeps, all of them are checked.
        return _beepingInfos.takeLast(45).filter{it.isActivated}.size > 0
    }

    val recentBeepAmp: Double?
        @Synchronized get() {
        return _beepingInfos.takeLast(20).map{it.amplitude}.max()?.toDouble()
    }

    val isRecording: Boolean
        @Synchronized get() { return _isRecording } 

    @Synchronized 
    private fun getDataForSave(name: String): LogBookData {
        // The lists are copied under the lock, so saveToFile serializes a snapshot that later
        // pushes cannot change.
        return LogBookData(_driverInfos.toList(), _beepingInfos.toList(), _activationInfo) 
    }

    fun saveToFile(name: String) {
        // The stored key begins with the timestamp, so the descending sort in listStorage puts
        // newer runs first.
        val nowStr = "${DateFormat.format("yyyy-MM-dd HH:mm:ss",Date())} / $name"
        val data = getDataForSave(name)
        saveToFile(context, nowStr, data.toJson())
        // The Toast is posted to the UI thread, where it must be shown.
        context.runOnUiThread({
            Toast.makeText(context, "Data successfully saved", Toast.LENGTH_SHORT).show()
        })
    }
}
