/*
 * Unit tests of RunLogBook on its own, fed hand-made fixes and beeps instead of GPS and
 * microphone; the activity is only created as a context. They cover how the first beep while
 * recording is placed between true fixes, when no activation is recorded and how much history an
 * idle book keeps. saved() writes the book, reads it back and deletes the file, so each save
 * leaves exactly one key.
 */
package com.privobex.rdtest

import com.privobex.app.utils.Coord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunLogBookTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    private val book = RunLogBook(controller.get())
    private val ref = Coord(60.0, 30.0)

    @After
    fun end() {
        controller.destroy()
    }

    /**
     * Each fix lies due south of ref at distanceM metres and moves north at 20 m/s.
     */
    private fun fix(ts: Long, distanceM: Double) = DriverInfo(ts, Coord(60.0 - distanceM / 110_574, 30.0), 20.0, 0.0, false, distanceM)

    private fun beep(ts: Long) = BeepingInfo(ts, 9f, true)

    private fun saved(): LogBookData {
        book.saveToFile("run")
        val key = listStorage(controller.get()).single()
        return LogBookData.fromJson(readFromFile(controller.get(), key)).also { deleteFile(controller.get(), key) }
    }

    @Test
    fun theFirstBeepWhileRecordingIsPlacedBetweenTheFixesAroundIt() {
        book.start(ref)
        book.pushDriverInfo(fix(1000, 500.0))
        book.pushDriverInfo(fix(2000, 400.0))
        book.pushBeepingInfo(beep(2250))
        // Pending until a fix after the beep arrives; extrapolated positions do not resolve it.
        book.pushDriverInfo(fix(2400, 360.0).copy(isExtrapolated = true))
        assertNull(book.activationInfo)
        book.pushDriverInfo(fix(3000, 300.0))
        val activation = book.activationInfo!!
        // 2250 is a quarter of the way from 2000 to 3000, so the distance is 400 − 0.25 × 100 =
        // 375 m.
        assertEquals(2250, activation.ts)
        assertEquals(375.0, activation.distanceM, 1e-9)
        assertEquals(60.0 - 375.0 / 110_574, activation.position.lat, 1e-9)

        book.pushBeepingInfo(beep(3500))
        book.pushDriverInfo(fix(4000, 200.0))
        // Only the first beep counts; a later beep leaves the activation unchanged.
        assertEquals(activation, book.activationInfo)
    }

    @Test
    fun aBeepStampedBeforeTheRunsFirstFixIsPlacedBeforeIt() {
        book.start(ref)
        book.pushDriverInfo(fix(1000, 500.0))
        book.pushBeepingInfo(beep(900))
        book.pushDriverInfo(fix(2000, 400.0))
        // Before the run's first fix, the line through the fixes at 1000 and 2000 is extended
        // backwards: 100 ms earlier is 10 m farther, 510 m.
        assertEquals(510.0, book.activationInfo!!.distanceM, 1e-9)
    }

    @Test
    fun beepsBeforeAnyFixOrWhileIdleAreNoActivation() {
        book.pushDriverInfo(fix(1000, 500.0))
        book.pushBeepingInfo(beep(1500))
        book.pushDriverInfo(fix(2000, 400.0))
        assertNull(book.activationInfo)

        // After start, a beep heard before the run has any fix gets no activation even once fixes
        // follow.
        book.start(ref)
        book.pushBeepingInfo(beep(2500))
        book.pushDriverInfo(fix(3000, 300.0))
        book.pushDriverInfo(fix(4000, 200.0))
        assertNull(book.activationInfo)
    }

    @Test
    fun onlyAnIdleLogBookIsTrimmed() {
        for (ts in 1L..1001L) {
            book.pushDriverInfo(fix(ts, 500.0))
            book.pushBeepingInfo(BeepingInfo(ts, 1f, false))
        }
        val idle = saved()
        // While idle only the last 500 of 1001 entries are kept, fixes 502 to 1001; while
        // recording nothing is dropped.
        assertEquals(500, idle.driverInfos.size)
        assertEquals(502L, idle.driverInfos.first().ts)
        assertEquals(500, idle.beepingInfos.size)

        book.start(ref)
        for (ts in 1L..1001L) {
            book.pushDriverInfo(fix(ts, 500.0))
            book.pushBeepingInfo(BeepingInfo(ts, 1f, false))
        }
        val recording = saved()
        assertEquals(1001, recording.driverInfos.size)
        assertEquals(1001, recording.beepingInfos.size)
    }
}
