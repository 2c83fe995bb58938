/*
 * Holds settle(), the polling helper that the other test classes also use, and one end-to-end
 * launch test. The test points a VIEW intent at a portrait MP4 on the stub server and installs a
 * pass-through AVC decoder. It then waits for playback, a full cache, install registration and the
 * zoom presentation. Finally it presses the update button and destroys the activity to check the
 * gate and the player.
 */
package com.bellebex.shorts

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.ViewGroup
import android.widget.Button
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

/** Runs the main looper, and lets its clock and background threads move on, until done() holds. */
fun settle(done: () -> Boolean) {
    // 400 rounds of 25 ms of looper time plus a 25 ms sleep give up after about 20 s.
    repeat(400) {
        // idleFor advances the paused main looper's clock, so delayed posts run. The sleep lets
        // real background threads move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        if (done()) return
        Thread.sleep(25)
    }
    // The latest toast is included because most flows end in one.
    throw AssertionError("timed out; last toast: ${ShadowToast.getTextOfLatestToast()}")
}

/** The start: MainActivity launched as the launcher would, playing a video from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The device's H.264 decoder, which Robolectric lacks: it hands each sample on as a frame. */
    private fun decoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ).build()
        )
        // 64 KiB buffers, with each input sample copied unchanged to the output.
        ShadowMediaCodec.addDecoder("test.avc.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }

    @Test
    fun launchPlaysTheVideoThroughTheCacheChecksForUpdatesAndStopsOnDestroy() {
        StubServer.start()
        decoder()
        // With no newer release, the manual check at the end answers with the up-to-date toast.
        File(StubServer.release, "release.properties").delete()
        val video = javaClass.getResource("/portrait.mp4")!!.readBytes()
        // The file goes under data/media/videos, where the server serves the URL's path.
        File(StubServer.data, "media/videos/portrait.mp4").apply { parentFile!!.mkdirs() }.writeBytes(video)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The "bytes" extra carries the full length that GatedVideoSource receives.
        val intent = Intent(launch).setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://api.shorts.example/media/videos/portrait.mp4"))
            .putExtra("bytes", video.size.toLong())
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val player = activity.player!!
        // Robolectric's SurfaceView has no surface to draw on; a SurfaceTexture's stands in for the display.
        player.setVideoSurface(Surface(SurfaceTexture(false)))
        settle { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        // The whole video ends up in VideoStore, so playback read through the cache.
        settle { VideoStore.get(activity).bytes() >= video.size }
        settle { app.getSharedPreferences("caca", 0).getString("install_id", "")!!.isNotEmpty() }
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val frame = root.getChildAt(1) as AspectRatioFrameLayout
        // The portrait video switches the frame to zoom.
        settle { frame.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM }
        (root.getChildAt(0) as Button).apply { assertEquals("在线更新", text) }.performClick()
        settle { ShadowToast.getTextOfLatestToast() == "当前已是可用的最新版本" }
        controller.pause().stop().destroy()
        // destroy cancels the gate and releases the player.
        assertTrue(activity.gate.cancelled)
        assertTrue(player.isReleased)
    }
}
