/*
 * Picks how playback is scaled: portrait video zooms to fill the view, and anything else fits
 * inside it.
 */
package com.bellebex.shorts

import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout

/** Pure display orientation decision for video playback. */
object VideoPresentation {
    fun isPortrait(width: Int, height: Int, pixelAspectRatio: Float = 1f): Boolean {
        if (width <= 0 || height <= 0) return false
        val ratio = if (pixelAspectRatio.isFinite() && pixelAspectRatio > 0f) pixelAspectRatio else 1f
        // Width is scaled by the pixel aspect ratio; 1440x1080 at ratio 0.75 gives 1080, which is
        // not below 1080, so the video fits.
        return width.toDouble() * ratio < height.toDouble()
    }

    fun resizeMode(size: VideoSize): Int =
        if (isPortrait(size.width, size.height, size.pixelWidthHeightRatio)) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else AspectRatioFrameLayout.RESIZE_MODE_FIT
}
