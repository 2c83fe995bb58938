/*
 * Tracks one preloaded video's identity, expiry and readiness flags; permitted checks video,
 * scope, expiry and the gate's cancellation, while cached and usable each add their own flags on
 * top.
 */
package com.bellebex.shorts

internal data class WarmVideo(
    val videoId: String,
    val scope: String,
    val preloadId: String,
    val url: String,
    val watchId: String,
    val playbackId: String,
    val expiresAt: Long,
    var gate: PlaybackGate,
    val fileBytes: Long = 0L,
) {
    var buffered: Boolean = false
    var firstFrame: Boolean = false
    var prefixCached: Boolean = false

    /**
     * Expiry is exclusive: with expiresAt 1000, now 999 passes and now 1000 fails.
     */
    fun permitted(now: Long, expectedScope: String, expectedVideo: String): Boolean =
        videoId == expectedVideo && scope == expectedScope && now < expiresAt && !gate.cancelled

    fun cached(now: Long, expectedScope: String, expectedVideo: String): Boolean =
        prefixCached && permitted(now, expectedScope, expectedVideo)

    fun usable(now: Long, expectedScope: String, expectedVideo: String): Boolean =
        permitted(now, expectedScope, expectedVideo) && buffered && firstFrame
}
