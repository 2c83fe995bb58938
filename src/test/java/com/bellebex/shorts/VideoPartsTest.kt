/*
 * Robolectric tests for the video parts that need no server. GatedVideoSource reads a 100-byte
 * ByteArrayDataSource, and most tests allow a 40-byte prefix before approval. WarmVideo's checks
 * run against an expiry of 1000, the presentation tests cover VideoPresentation.resizeMode, and
 * the tuning test checks PlaybackTuning's start thresholds. Reads that should block run on a
 * single background thread, so the test thread can time them out, approve or cancel.
 */
package com.bellebex.shorts

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.VideoSize
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Gated reading, preloaded-video checks, presentation and tuning. */
@RunWith(RobolectricTestRunner::class)
class VideoPartsTest {
    /**
     * The bytes 0..99 make any misplaced copy fail assertArrayEquals.
     */
    private val data = ByteArray(100) { it.toByte() }
    private val spec = DataSpec(Uri.parse("https://cdn.test/v.mp4"))
    private val background = Executors.newSingleThreadExecutor()

    private fun gated(gate: PlaybackGate) = GatedVideoSource(DataSource.Factory { ByteArrayDataSource(data) }, gate, data.size.toLong())

    /**
     * read may return fewer bytes than asked, so this loops until to or end of input and returns
     * the position reached.
     */
    private fun readAll(source: DataSource, into: ByteArray, from: Int, to: Int): Int {
        var at = from
        while (at < to) {
            val n = source.read(into, at, to - at)
            if (n == C.RESULT_END_OF_INPUT) break
            at += n
        }
        return at
    }

    @Test
    fun readsUpToThePrefixAtOnceAndThePastOnlyAfterApproval() {
        val gate = PlaybackGate(40)
        val source = gated(gate)
        // open reports the full length before approval.
        assertEquals(100L, source.open(spec))
        val buffer = ByteArray(100)
        // One read stops at the 40-byte prefix although 100 bytes were requested.
        assertEquals(40, source.read(buffer, 0, 100))
        val rest = background.submit<Int> { readAll(source, buffer, 40, 100) }
        // The 300 ms timeout shows that reading past the prefix blocks until approval.
        assertThrows(TimeoutException::class.java) { rest.get(300, TimeUnit.MILLISECONDS) }
        gate.approve()
        assertEquals(100, rest.get(5, TimeUnit.SECONDS))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(buffer, 0, 1))
        assertArrayEquals(data, buffer)
    }

    @Test
    fun cancelEndsAWaitingReadAndLaterCalls() {
        val gate = PlaybackGate(40)
        val source = gated(gate)
        // Opening at position 50, beyond the 40-byte prefix, blocks.
        val waiting = background.submit<Long> { source.open(spec.buildUpon().setPosition(50).build()) }
        Thread.sleep(200)
        gate.cancel()
        val error = runCatching { waiting.get(5, TimeUnit.SECONDS) }.exceptionOrNull()
        // The future wraps the source's IOException in an ExecutionException.
        assertTrue(error?.cause is IOException)
        assertThrows(IOException::class.java) { source.read(ByteArray(10), 0, 10) }
        // A cancelled gate also fails new sources at open.
        assertThrows(IOException::class.java) { gated(gate).open(spec) }
    }

    @Test
    fun warmVideoChecksIdentityExpiryGateAndFlags() {
        val video = WarmVideo("v1", "scope", "p", "https://cdn.test/v.mp4", "w", "pl", 1000L, PlaybackGate(10))
        // Expiry is exclusive: 999 passes and 1000 does not.
        assertTrue(video.permitted(999, "scope", "v1"))
        assertFalse(video.permitted(1000, "scope", "v1"))
        assertFalse(video.permitted(999, "other", "v1"))
        assertFalse(video.permitted(999, "scope", "v2"))
        // cached needs both prefixCached and buffered, and usable also needs firstFrame.
        assertFalse(video.cached(999, "scope", "v1"))
        assertFalse(video.usable(999, "scope", "v1"))
        video.prefixCached = true
        video.buffered = true
        assertTrue(video.cached(999, "scope", "v1"))
        assertFalse(video.usable(999, "scope", "v1"))
        video.firstFrame = true
        assertTrue(video.usable(999, "scope", "v1"))
        video.gate.cancel()
        // Cancelling the gate voids both checks.
        assertFalse(video.cached(999, "scope", "v1") || video.usable(999, "scope", "v1"))
    }

    @Test
    fun portraitZoomsAndEverythingElseFits() {
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, VideoPresentation.resizeMode(VideoSize(1080, 1920)))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, VideoPresentation.resizeMode(VideoSize(1920, 1080)))
        // 1440 wide at pixel ratio 0.75 displays as 1080x1080, which is square and so fits.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, VideoPresentation.resizeMode(VideoSize(1440, 1080, 0.75f)))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, VideoPresentation.resizeMode(VideoSize.UNKNOWN))
        // A NaN pixel ratio does not stop 1080x1920 counting as portrait.
        assertTrue(VideoPresentation.isPortrait(1080, 1920, Float.NaN))
    }

    @Test
    fun playbackStartsAfter100msAndResumes1500msAfterARebuffer() {
        val control = PlaybackTuning.loadControl()
        // bufferedMs * 1000 converts to the microseconds that LoadControl.Parameters expects.
        fun start(bufferedMs: Long, rebuffering: Boolean) = control.shouldStartPlayback(
            LoadControl.Parameters(
                PlayerId.UNSET, Timeline.EMPTY, MediaSource.MediaPeriodId(Any()), 0, bufferedMs * 1000, 1f, true,
                rebuffering, C.TIME_UNSET, C.TIME_UNSET
            )
        )
        // The thresholds are 100 ms of buffer for the first start and 1500 ms after a rebuffer.
        assertFalse(start(50, false))
        assertTrue(start(100, false))
        assertFalse(start(1_000, true))
        assertTrue(start(1_500, true))
    }
}
