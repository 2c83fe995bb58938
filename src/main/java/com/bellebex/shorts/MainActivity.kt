/*
 * The launcher activity. It creates the API client and the updater, runs the automatic update
 * check and offers the manual one, and plays the video that a VIEW intent names (data = its URL,
 * long extra "bytes" = its size) from the video cache through a gated source. The one video on
 * screen is the current one, so its gate is approved when playback starts and cancelled when the
 * activity goes away.
 */
package com.bellebex.shorts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout

class MainActivity : Activity() {
    private lateinit var updater: AppUpdater
    /** The first MiB may be read before playback is approved. */
    val gate = PlaybackGate(1L shl 20)
    var player: ExoPlayer? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updater = AppUpdater(this, Api(this))
        val frame = AspectRatioFrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(this@MainActivity).apply { text = "在线更新"; setOnClickListener { updater.check(true) } })
            addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        updater.check(false)
        val url = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW } ?: return
        val store = VideoStore.get(this)
        val bytes = intent.getLongExtra("bytes", 0L)
        val surface = SurfaceView(this).also { frame.addView(it, MATCH_PARENT, MATCH_PARENT) }
        player = ExoPlayer.Builder(this)
            .setLoadControl(PlaybackTuning.loadControl())
            .setMediaSourceFactory(ProgressiveMediaSource.Factory(DataSource.Factory { GatedVideoSource(store.factory, gate, bytes) }))
            .build().apply {
                setVideoSurfaceView(surface)
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) = store.setPlaybackBuffering(state == Player.STATE_BUFFERING)
                    override fun onVideoSizeChanged(size: VideoSize) {
                        if (size.height > 0) frame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height)
                        frame.resizeMode = VideoPresentation.resizeMode(size)
                    }
                })
                setMediaItem(MediaItem.Builder().setUri(url).setCustomCacheKey(url.toString()).build())
                prepare()
                play()
            }
        gate.approve()
    }

    override fun onDestroy() {
        gate.cancel()
        player?.release()
        updater.close()
        super.onDestroy()
    }
}
