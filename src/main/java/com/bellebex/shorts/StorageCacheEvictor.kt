/*
 * Evicts the least recently touched media cache spans so the cache stays under a budget and the
 * device keeps free space. Cache callbacks keep a span set ordered by time and a running byte
 * total current. trim removes spans from the oldest end before each write starts and after each
 * span is added.
 */
package com.bellebex.shorts

import android.os.StatFs
import androidx.media3.common.C
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import java.io.File
import java.util.TreeSet

/** Keeps the media cache within both its own ceiling and a device free-space reserve. */
class StorageCacheEvictor(
    directory: File,
    private val ceiling: Long,
    private val storage: () -> Pair<Long, Long> = {
        val stat = StatFs(directory.absolutePath); stat.totalBytes to stat.availableBytes
    },
) : CacheEvictor {
    private var size = 0L
    // Ordered by last touch, then by key and position, so first() is the least recently used span.
    private val spans = TreeSet<CacheSpan>(compareBy<CacheSpan> { it.lastTouchTimestamp }.thenBy { it.key }.thenBy { it.position })

    fun limit(): Long = budget(storage().first, ceiling)
    override fun requiresCacheSpanTouches() = true
    override fun onCacheInitialized() = Unit
    // An unknown length reserves 5 MiB.
    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) = trim(cache, if (length == C.LENGTH_UNSET.toLong()) 5L shl 20 else length)
    override fun onSpanAdded(cache: Cache, span: CacheSpan) { spans.add(span); size += span.length; trim(cache, 0) }
    override fun onSpanRemoved(cache: Cache, span: CacheSpan) { spans.remove(span); size -= span.length }
    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) { spans.remove(oldSpan); spans.add(newSpan) }

    private fun trim(cache: Cache, incoming: Long) {
        val (total, initialFree) = storage()
        // At least a tenth of the volume is kept free, capped at 2 GiB; a 16 GiB volume needs 1.6
        // GiB.
        val targetFree = minOf(2L shl 30, total / 10)
        var free = if (total > 0) initialFree else Long.MAX_VALUE / 2
        val limit = budget(total, ceiling)
        while (spans.isNotEmpty() && (size + incoming > limit || free - incoming < targetFree)) {
            val span = spans.first(); cache.removeSpan(span); free += span.length
        }
    }

    companion object { fun budget(total: Long, ceiling: Long) = minOf(ceiling, if (total > 0) total / 2 else 256L shl 20) }
}
