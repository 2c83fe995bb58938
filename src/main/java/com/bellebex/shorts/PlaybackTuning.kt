/*
 * Builds a load control that buffers 5 to 15 seconds, capped at 8 MiB.
 */
package com.bellebex.shorts

import androidx.media3.exoplayer.DefaultLoadControl

object PlaybackTuning {
    /**
     * Playback starts after 100 ms buffered, and resumes 1.5 s after a rebuffer.
     */
    fun loadControl() = DefaultLoadControl.Builder()
        .setBufferDurationsMs(5_000, 15_000, 100, 1_500)
        .setTargetBufferBytes(8 * 1024 * 1024)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
}
