/*
 * Records mono 16-bit PCM at 44100 Hz on an AsyncTask background thread and turns it into
 * beep-detection results. Each read adds 1000 samples to a sliding 4000-sample block. A real FFT
 * of that block is masked to a frequency band taken from preferences. The strongest fifth of the
 * masked magnitudes is reduced to one weighted score, checked against a threshold and sent to
 * updCallback as a BeepingInfo. start() builds and starts the recorder before execute(). stop()
 * only raises a flag; the loop notices it after its current read and then releases the recorder
 * and AGC in its finally block.
 */
package com.privobex.rdtest

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.os.AsyncTask
import android.os.Build

import com.paramsen.noise.Noise

import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToLong

class BeepingRecorder(
        val context: MainActivity,
        val updCallback: (BeepingInfo) -> Unit
) : AsyncTask<Unit, Unit, Unit>() {
    lateinit var ar: AudioRecord
    var agc: AutomaticGainControl? = null
    /**
     * Written by stop() on the caller's thread and read by the loop on the background thread,
     * hence volatile.
     */
    @Volatile var stopped: Boolean = false

    val SAMPLE_RATE = 44100  // hz
    val CHANNELS = 1  // 1 mono 2 stereo
    val WINDOW_STEP = 1000 // 1000 - 44.1Hz
    val N_WINDOWS = 4
    /**
     * 4000 samples span about 90.7 ms, and the FFT bin width is 44100 / 4000 = 11.025 Hz.
     */
    val FFT_SAMPLES = WINDOW_STEP * N_WINDOWS
    val noise = Noise.real(FFT_SAMPLES)

    fun start() {
        val useUnprocessed = context.getPrefs().getBoolean("use_unprocessed_audio", true)
        val audioSrcType =
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && useUnprocessed)
                    MediaRecorder.AudioSource.UNPROCESSED
                else
                    MediaRecorder.AudioSource.MIC
        // 44100 × 10 × 1 × 2 = 882000 bytes.
        val bufferSize = SAMPLE_RATE * 10 * CHANNELS * 2 // buffer in 10 seconds, encoding = 2

        ar = AudioRecord(audioSrcType, SAMPLE_RATE, CHANNELS, AudioFormat.ENCODING_PCM_16BIT, bufferSize)

        if(AutomaticGainControl.isAvailable()) // disable AGC
            agc = AutomaticGainControl.create(ar.audioSessionId).apply { setEnabled(false) }

        ar.startRecording()
        execute()
    }

    fun stop() {
        stopped = true
    }

    fun getFilterParams(): Pair<Int, Int> {
        val prefs = context.getPrefs()
        return prefs.getInt("low_pass_value", 800) to prefs.getInt("high_pass_value", 3500)
    }

    fun getFftCoefs(params: Pair<Int, Int>): List<Double> {
        val (lowPassF, highPassF) = params
        val lowPassFreq = lowPassF.toDouble()
        val highPassFreq = highPassF.toDouble()
        // Returns 2001 weights, one per bin i at frequency i × 11.025 Hz. With the defaults
        // 800..3500 only bins 73 (804.8 Hz) through 317 (3494.9 Hz) get 1.0.
        return (0 until (FFT_SAMPLES/2+1)).map {
            val freq = it.toDouble() * SAMPLE_RATE / FFT_SAMPLES
            if(freq >= lowPassFreq && freq <= highPassFreq) 1.0 else 0.0
        }
    }

    override fun doInBackground(vararg params: Unit?) {
        try {
            // Sized for interleaved re/im pairs of 2001 bins, and reused for every FFT.
            val nfftOut = FloatArray(FFT_SAMPLES + 2)
            // accumulate N_WINDOWS
            // execute fft
            // recalc values every WINDOW_STEP

            var bufferedWindows = ArrayList<List<Float>>()
            var prevParams = getFilterParams()
            var prevFftCoefs = getFftCoefs(prevParams)
            var ts = 0L

            while(!stopped) {
                val buffer = ShortArray(WINDOW_STEP)
                ar.read(buffer, 0, buffer.size)
                // ts counts every frame read so far and serves as the frame position that the
                // timestamp is projected to.
                ts += buffer.size

                val windowTs = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    now()
                else {
                    val audioTs = AudioTimestamp()
                    audioTs.framePosition = ts
                    val status = ar.getTimestamp(audioTs, AudioTimestamp.TIMEBASE_BOOTTIME)  // boot time base counts deep sleep too, like elapsedRealtime
                    // The device stamps the frame at its own framePosition; frame ts lies that many frames on.
                    val audioTsTime = ((audioTs.nanoTime + (ts - audioTs.framePosition) * 1E9 / SAMPLE_RATE) * 1E-6).roundToLong()
                    // Early in a recording there is no timestamp yet, and the clock stands in.
                    if(status == AudioRecord.SUCCESS) tsFromElapsed(audioTsTime) else now()  // convert elapsed realtime ms to a wall-clock timestamp
                }

                // Moves the stamp back by half the FFT block: 2000 samples, rounded to 45 ms. The
                // result marks the centre of the analysed audio rather than its end.
                val middleWindowTs = windowTs - (FFT_SAMPLES * 0.5 * 1000 / SAMPLE_RATE).roundToLong()

                // Dividing by 32768 maps the signed 16-bit samples into [-1, 1).
                val data = buffer.map { it.toFloat() / 2.0f.pow(15) }
                bufferedWindows.add(data)
                // The first three reads only fill the buffer, so no callback fires until four
                // windows exist.
                if (bufferedWindows.size < N_WINDOWS) continue
                // Keeps the newest four windows, so consecutive FFT blocks share 3000 samples.
                while(bufferedWindows.size > N_WINDOWS) bufferedWindows.removeAt(0)

                val nfftIn = bufferedWindows.flatten().toFloatArray()  // combine windows
                val nfftFft = noise.fft(nfftIn, nfftOut)

                // 4002 output floats give 2001 magnitudes, matching the 2001 filter coefficients
                // index for index.
                val nfftMags = (0 until (nfftFft.size / 2)).map {
                    val re = nfftFft[it * 2 + 0] // Re(i)
                    val im = nfftFft[it * 2 + 1] // Im(i)
                    hypot(re, im)
                }

                // Preferences are reread on every step, so band changes take effect live;
                // coefficients are rebuilt only when the pair changes.
                val currParams = getFilterParams()
                if(currParams != prevParams) {
                    prevFftCoefs = getFftCoefs(currParams)
                    prevParams = currParams
                }

                val filterFreqs = nfftMags.mapIndexed { i, v -> v * prevFftCoefs[i] }

                // calculate sum of peak frequencies
                val peak = filterFreqs
                        .sorted()
                        .takeLast(filterFreqs.size * 20 / 100)  // 20% top frequencies
                        .mapIndexed { i, v ->  v * (i + 1) }  // weight larger magnitudes more
                // With 2001 bins, integer division keeps 400 peaks, and the divisor is 400 × 401 /
                // 2 = 80200. The result is a weighted mean in which the largest magnitude weighs
                // 400 and the smallest 1.
                val trianglesum = (peak.count() * (peak.count() + 1) / 2)  // triangle sum aka arithmetic progression from 1 to n
                val result = peak.sum() / trianglesum
                // The threshold is also reread every step, defaulting to 5.0.
                val beepingDetected = result > context.getPrefs().getFloat("sound_threshold", 5.0f)

                updCallback(BeepingInfo(middleWindowTs, result.toFloat(), beepingDetected))
            }
        } finally {
            // Runs whether the loop ends through stop() or an exception, and executes on the
            // background thread.
            ar.stop()
            ar.release()
            agc?.release()
        }
    }
}
