// Stand-in for com.paramsen.noise, which no registry here serves: only the members that BeepingRecorder
// calls, handing the transform to JTransforms.
package com.paramsen.noise

import org.jtransforms.fft.FloatFFT_1D

class Noise private constructor(private val size: Int) {
    private val transform = FloatFFT_1D(size.toLong())

    /**
     * The real FFT of the first size values of input, written to output (size + 2 floats) as the
     * size / 2 + 1 interleaved re/im pairs of bins 0 to size / 2; returns output.
     */
    fun fft(input: FloatArray, output: FloatArray): FloatArray {
        val packed = input.copyOf(size)
        // JTransforms packs Re(0), Re(size / 2), then the re/im pairs of bins 1 to size / 2 - 1.
        transform.realForward(packed)
        packed.copyInto(output, 2, 2, size)
        output[0] = packed[0]
        output[1] = 0f
        output[size] = packed[1]
        output[size + 1] = 0f
        return output
    }

    companion object {
        fun real(size: Int) = Noise(size)
    }
}
