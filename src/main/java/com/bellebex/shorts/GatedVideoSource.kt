/*
 * Serves a video of totalBytes through inner sources from the factory. Reads up to the gate's
 * prefix proceed at once, and reads past it wait until the gate approves. Each chunk opens a fresh
 * inner source for [position, chunkEnd), and read reopens a new chunk when one is used up. Every
 * entry point calls gate.check, so a cancellation surfaces as an IOException.
 */
package com.bellebex.shorts

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

@OptIn(UnstableApi::class)
class GatedVideoSource(
    private val factory: DataSource.Factory,
    private val gate: PlaybackGate,
    private val totalBytes: Long
) : DataSource {
    private val listeners = mutableListOf<TransferListener>()
    private var source: DataSource? = null
    private var spec: DataSpec? = null
    private var position = 0L
    private var chunkEnd = 0L
    private var end = 0L

    override fun addTransferListener(listener: TransferListener) {
        // Listeners are kept so that every later inner source gets them too.
        listeners += listener
        source?.addTransferListener(listener)
    }

    override fun getUri(): Uri? = spec?.uri
    override fun getResponseHeaders(): Map<String, List<String>> = source?.responseHeaders ?: emptyMap()

    override fun open(dataSpec: DataSpec): Long {
        gate.check()
        spec = dataSpec
        position = dataSpec.position
        // Position 0 with no length over 5_000_000 total bytes gives end 5_000_000. A set length
        // is capped at totalBytes.
        end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) totalBytes else minOf(totalBytes, position + dataSpec.length)
        openChunk()
        return end - position
    }

    // Bytes past the prefix are only requested once the gate has approved playback.
    private fun openChunk() {
        gate.check()
        if (position >= end) return
        // This blocks the reading thread until the gate decides or awaitApproval times out.
        if (position >= gate.prefixBytes && !gate.approved && !gate.awaitApproval()) throw IOException("Playback authorization unavailable")
        gate.check()
        // With a prefix of 1_000_000 and no approval, a chunk from 0 stops at 1_000_000. Once
        // approved, a chunk runs to end.
        chunkEnd = if (gate.approved) end else minOf(end, gate.prefixBytes)
        val next = spec!!.buildUpon().setPosition(position).setLength(chunkEnd - position).build()
        source = factory.createDataSource().also { data ->
            listeners.forEach(data::addTransferListener)
            data.open(next)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        gate.check()
        if (position >= end) return C.RESULT_END_OF_INPUT
        if (position >= chunkEnd) {
            source?.close()
            source = null
            openChunk()
        }
        val limit = minOf(length.toLong(), chunkEnd - position).toInt()
        val read = source!!.read(buffer, offset, limit)
        // An inner source ending before chunkEnd is treated as an error, not as end of input.
        if (read == C.RESULT_END_OF_INPUT) throw IOException("Incomplete prepared video prefix")
        position += read
        return read
    }

    override fun close() {
        source?.close()
        source = null
    }
}
