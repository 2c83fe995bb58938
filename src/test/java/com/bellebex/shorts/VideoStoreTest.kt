package com.bellebex.shorts

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Video cache, prefetch and eviction. */
@RunWith(RobolectricTestRunner::class)
class VideoStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val videos = (0..4).associate { "https://cdn.test/$it.mp4" to ByteArray(3000) { b -> (b * it).toByte() } }
    private val slowStarted = CountDownLatch(1)
    private val slowRelease = CountDownLatch(1)
    private val upstream = DataSource.Factory {
        ByteArrayDataSource { uri ->
            if (uri.path == "/slow.mp4") { slowStarted.countDown(); slowRelease.await() }
            videos[uri.toString()] ?: videos.values.first()
        }
    }
    private val directory = File(context.cacheDir, "store-${System.nanoTime()}")
    private val store = VideoStore(context, directory, 1L shl 30, upstream)
    private val caches = mutableListOf<SimpleCache>()

    @After
    fun close() {
        slowRelease.countDown()
        store.closeForTest()
        caches.forEach(SimpleCache::release)
    }

    private fun prefix(n: Int, bytes: Long = 1000) = VideoPrefix("v$n", "https://cdn.test/$n.mp4", bytes)

    @Test
    fun prefetchWindowCachesTheFirstThreeKeysAndReportsFinishedOnesAgain() {
        val ready = Collections.synchronizedList(mutableListOf<VideoPrefix>())
        val threeReady = CountDownLatch(3)
        val requests = listOf(prefix(0), prefix(0, 2000), prefix(1), prefix(2), prefix(3))
        store.setPlaybackBuffering(true)
        store.prefetchWindow(requests) { ready += it; threeReady.countDown() }
        assertFalse(threeReady.await(300, TimeUnit.MILLISECONDS))
        store.setPlaybackBuffering(false)
        store.prefetchWindow(requests) { ready += it; threeReady.countDown() }
        assertTrue(threeReady.await(10, TimeUnit.SECONDS))
        assertEquals(listOf(prefix(0), prefix(1), prefix(2)), ready.sortedBy { it.key })
        assertEquals(3, store.videos())
        assertEquals(3000L, store.bytes())
        ready.clear()
        store.prefetchWindow(requests) { ready += it }
        assertEquals(3, ready.size)
    }

    @Test
    fun prefetchCachesAPrefixAndATicketFromBeforeACancelDoesNothing() {
        val done = CountDownLatch(1)
        var ticket = 0L
        store.prefetch { ticket = it; store.prefix(it, "v0", "https://cdn.test/0.mp4", 500); done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(store.cache.isCached("v0", 0, 500))
        store.cancel()
        store.prefix(ticket, "v1", "https://cdn.test/1.mp4", 500)
        assertEquals(500L, store.bytes())
    }

    @Test
    fun clearWaitsForRunningWindowJobsThenEmptiesTheCache() {
        val cached = CountDownLatch(1)
        store.prefetchWindow(listOf(prefix(0))) { cached.countDown() }
        assertTrue(cached.await(10, TimeUnit.SECONDS))
        store.prefetchWindow(listOf(VideoPrefix("slow", "https://cdn.test/slow.mp4", 1000))) {}
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS))
        val cleared = CountDownLatch(1)
        var error: Exception? = RuntimeException("not called")
        assertTrue(store.clear { error = it; cleared.countDown() })
        assertFalse(store.clear {})
        assertFalse(cleared.await(300, TimeUnit.MILLISECONDS))
        slowRelease.countDown()
        assertTrue(cleared.await(10, TimeUnit.SECONDS))
        assertNull(error)
        assertEquals(0L, store.bytes())
        assertEquals(0, store.videos())
    }

    private fun evictedCache(ceiling: Long, storage: Pair<Long, Long>): Pair<StorageCacheEvictor, SimpleCache> {
        val folder = File(context.cacheDir, "evict-${System.nanoTime()}").apply { mkdirs() }
        val evictor = StorageCacheEvictor(folder, ceiling) { storage }
        return evictor to SimpleCache(folder, evictor, StandaloneDatabaseProvider(context)).also { caches += it }
    }

    private fun SimpleCache.write(key: String, bytes: Long) {
        Thread.sleep(5)
        val source = CacheDataSource.Factory().setCache(this).setUpstreamDataSourceFactory(upstream).createDataSource()
        CacheWriter(source, DataSpec.Builder().setUri("https://cdn.test/0.mp4").setKey(key).setLength(bytes).build(), null, null).cache()
    }

    @Test
    fun evictorDropsTheLeastRecentlyUsedSpansToStayWithinItsBudget() {
        val (evictor, cache) = evictedCache(100, 0L to 0L)
        assertEquals(100L, evictor.limit())
        cache.write("a", 40)
        cache.write("b", 40)
        Thread.sleep(5)
        cache.startReadWriteNonBlocking("a", 0, 40)
        cache.write("c", 40)
        assertTrue(cache.isCached("a", 0, 40))
        assertFalse(cache.isCached("b", 0, 40))
        assertTrue(cache.isCached("c", 0, 40))
    }

    @Test
    fun evictorKeepsATenthOfTheVolumeFreeButNoMoreThan2GiB() {
        val (evictor, cache) = evictedCache(VideoStore.LIMIT_BYTES, (100L shl 30) to (2L shl 30) + 100)
        assertEquals(50L shl 30, evictor.limit())
        cache.write("a", 60)
        assertTrue(cache.isCached("a", 0, 60))
        cache.write("b", 120)
        assertFalse(cache.isCached("a", 0, 60))
        assertTrue(cache.isCached("b", 0, 120))
    }
}
