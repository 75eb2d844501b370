/*
 * Builds local-time millisecond timestamps from the monotonic elapsed clock plus fixed boot and
 * time-zone offsets and an adjustable user offset, and formats them.
 */
package com.privobex.rdtest

import android.os.SystemClock
import java.util.GregorianCalendar

var _userOffset: Long = 0 
val TZ_OFFSET = GregorianCalendar().timeZone.let{it.getOffset(System.currentTimeMillis())}
/**
 * This is computed once at load, so later wall-clock changes do not shift the timestamps.
 */
val UPTIME_OFFSET: Long = (System.currentTimeMillis() - SystemClock.elapsedRealtime())

var timeOffset: Long
    get() { return _userOffset } 
    set(value) { _userOffset = value }

fun tsFromElapsed(et: Long): Long {
    return (et + UPTIME_OFFSET + _userOffset + TZ_OFFSET) 
}

fun now(): Long {
    return tsFromElapsed(SystemClock.elapsedRealtime())
}

fun modTimeOffset(delta: Long) {
    _userOffset += delta
}

fun getTimeStr(ts: Long): String {
    // Keeps only the time of day, and the last field is tenths of a second. For example, 3723456
    // gives 01:02:03.4.
    val ts2 = ts % (1000 * 60 * 60 * 24)
    val msec = ts2 % 1000 / 100
    val sec = ts2 / 1000 % 60 
    val min = ts2 / (1000 * 60) % 60
    val hr = ts2 / (1000 * 60 * 60)
    return "%02d:%02d:%02d.%d".format(hr,min,sec,msec) 
}

fun getTimeOffsetStr(): String {
    val sgn = if(_userOffset < 0) "-" else "+"
    val ofs = Math.abs(_userOffset)
    // Minutes are not wrapped at 60. For example, -61500 gives -1:01.5.
    return "%s%d:%02d.%d".format(sgn,ofs/(1000*60),ofs/1000%60,ofs%1000/100) 
}
