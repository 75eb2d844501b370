package com.privobex.rdtest

import android.media.AudioTimestamp
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

// Microphone samples for ShadowAudioRecord: a steady sine of frequencyHz at 0.9 of full scale, silence at
// 0, and no samples at all (reads wait) while null.
class ToneSource : ShadowAudioRecord.AudioRecordSource {
    @Volatile var frequencyHz: Double? = null
    private var sample = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        while (frequencyHz == null) Thread.sleep(5)
        val f = frequencyHz!!
        for (i in 0 until sizeInShorts) {
            audioData[offsetInShorts + i] = (0.9 * Short.MAX_VALUE * sin(2 * PI * f * sample++ / 44100)).toShort()
        }
        Thread.sleep(2)
        return sizeInShorts
    }
}

// A device fills the AudioTimestamp that AudioRecord.getTimestamp is given; Robolectric leaves it at 0,
// so here it starts at the boot time of its making, which is when the recorder reads its window.
@Implements(AudioTimestamp::class)
class ShadowAudioTimestamp {
    @RealObject lateinit var timestamp: AudioTimestamp

    @Implementation
    fun __constructor__() {
        timestamp.nanoTime = SystemClock.elapsedRealtimeNanos()
    }
}
