/*
 * Keeps a size-limited disk cache of video bytes and downloads the first bytes of upcoming videos
 * into it, so playback can start from disk. Reads go through a CacheDataSource factory that serves
 * the SimpleCache and falls back to the network. Writes take two paths: a single-thread executor
 * runs ticketed prefetch work that calls prefix, and a two-thread pool runs window jobs that
 * pumpWindow starts nearest-first. An epoch counter and the clearing flag gate both paths. Most
 * entry points lock the store, and worker threads take the same lock again to update job state.
 */
package com.bellebex.shorts

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class VideoStore(
    context: Context,
    directory: File,
    limit: Long = LIMIT_BYTES,
    upstream: DataSource.Factory? = null
) {
    /**
     * apply runs mkdirs before the evictor and the cache are built, so both get an existing
     * folder.
     */
    private val evictor = StorageCacheEvictor(directory.apply { mkdirs() }, limit)
    val cache = SimpleCache(directory, evictor, StandaloneDatabaseProvider(context))
    /**
     * With FLAG_IGNORE_CACHE_ON_ERROR, a request whose cache read fails goes on from upstream
     * instead of failing.
     */
    val factory: CacheDataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(
            upstream ?: DefaultDataSource.Factory(
                context,
                DefaultHttpDataSource.Factory()
                    .setUserAgent("Caca/${BuildConfig.VERSION_NAME} (Android; Media3)")
                    .setConnectTimeoutMs(12_000)
                    .setReadTimeoutMs(15_000)
            )
        )
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    /**
     * Each cancel increments this, so any ticket read earlier stops passing valid.
     */
    private val epoch = AtomicLong()
    private val clearing = AtomicBoolean()
    /**
     * One worker with an unbounded queue runs prefetch work in order, and the clear task too.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    private val windowExecutor = Executors.newFixedThreadPool(2)
    /**
     * Insertion order follows the request list, so the first entry is the nearest video.
     */
    private var windowJobs = linkedMapOf<String, WindowJob>()
    private val activeJobs = linkedSetOf<WindowJob>()
    private var playbackBuffering = false

    @Volatile
    private var writer: CacheWriter? = null
    fun limitBytes() = evictor.limit()
    fun isClearing() = clearing.get()
    /**
     * A ticket passes only if no cancel has happened since it was read and no clear is running.
     */
    fun valid(ticket: Long) = ticket == epoch.get() && !isClearing()

    @Synchronized
    fun cancel() {
        epoch.incrementAndGet()
        writer?.cancel()
        // During a clear the queued clear task must survive, so the queue is kept; queued prefetch
        // work then fails its ticket check and does nothing.
        if (!isClearing()) executor.queue.clear()
        (windowJobs.values + activeJobs).forEach { it.cancelled = true; it.writer?.cancel() }
        windowJobs.clear()
    }

    @Synchronized
    fun prefetchWindow(requests: List<VideoPrefix>, ready: (VideoPrefix) -> Unit) {
        if (isClearing()) return
        // Keys a, a, b, c, d give a, b, c: the first request per key, at most three, all with
        // positive length.
        val next = requests.filter { it.bytes > 0 }.distinctBy { it.key }.take(3)
            .associateTo(LinkedHashMap()) { request ->
                val old = windowJobs[request.key]
                // An old job is reused only if it is unchanged, live, not failed, and still fully
                // cached if it had completed.
                val job = if (old == null || old.cancelled || old.failed ||
                    old.request != request || (old.completed && !cache.isCached(
                            request.key,
                            0,
                            request.bytes
                        ))
                ) WindowJob(request, ready) else old
                job.ready = ready
                // A prefix already on disk counts as done without a download.
                if (!job.started && cache.isCached(request.key, 0, request.bytes)) job.completed = true
                request.key to job
            }
        windowJobs.values.filter { next[it.request.key] != it }
            .forEach { it.cancelled = true; it.writer?.cancel() }
        windowJobs = next
        // Completed jobs report ready again on every call, not just once.
        windowJobs.values.filter { it.completed }.forEach { it.ready(it.request) }
        pumpWindow()
    }

    @Synchronized
    fun setPlaybackBuffering(blocked: Boolean) {
        if (playbackBuffering == blocked) return
        playbackBuffering = blocked
        // Stopped jobs end as failed, and pumpWindow starts nothing while this flag is set; once
        // it clears, pending jobs start again.
        if (blocked) activeJobs.forEach { it.cancelled = true; it.writer?.cancel() } else pumpWindow()
    }

    @Synchronized
    private fun pumpWindow() {
        if (isClearing() || playbackBuffering) return
        while (activeJobs.size < 2) {
            // The nearest pending job must finish before later ones start; a failed one doesn't
            // hold them back.
            val first = windowJobs.values.firstOrNull { !it.cancelled && !it.failed }
            // While the nearest live job is running, nothing after it starts. Later jobs run two
            // at a time only once it has completed.
            if (first != null && !first.completed && first.started) return
            val job = windowJobs.values.firstOrNull {
                !it.started && !it.completed && !it.cancelled
            } ?: return
            job.started = true
            activeJobs += job
            windowExecutor.execute {
                try {
                    if (job.cancelled) return@execute
                    val request = job.request
                    val next = CacheWriter(
                        factory.createDataSource(),
                        DataSpec.Builder().setUri(request.url).setKey(request.key)
                            .setLength(request.bytes).build(),
                        null,
                        null
                    )
                    job.writer = next
                    // Checks again because a cancel may come before job.writer is set and so miss
                    // this writer.
                    if (!job.cancelled) next.cache()
                    synchronized(this) {
                        // Reports ready only if this job is still the current one for its key and
                        // the whole prefix is on disk.
                        if (!job.cancelled && !isClearing() &&
                            windowJobs[request.key] === job &&
                            cache.isCached(request.key, 0, request.bytes)) {
                            job.completed = true
                            job.ready(request)
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    synchronized(this) {
                        // Any unfinished end marks the job failed, so the next prefetchWindow
                        // replaces it rather than reusing it.
                        if (!job.completed) job.failed = true
                        job.writer = null
                        activeJobs -= job
                        // Releases clear, which may be waiting on this job.
                        job.finished.countDown()
                        // Fills the freed slot.
                        pumpWindow()
                    }
                }
            }
            if (first === job && !job.completed) return
        }
    }

    private class WindowJob(
        val request: VideoPrefix,
        var ready: (VideoPrefix) -> Unit
    ) {
        /**
         * Written under the lock but read by the worker thread without it.
         */
        @Volatile
        var cancelled = false
        var started = false
        var completed = false
        var failed = false

        @Volatile
        var writer: CacheWriter? = null
        val finished = CountDownLatch(1)
    }

    @Synchronized
    fun prefetch(work: (Long) -> Unit) {
        if (isClearing()) return
        // New prefetch work supersedes all earlier work; the ticket is read after cancel's
        // increment.
        cancel()
        val ticket = epoch.get()
        executor.execute { if (valid(ticket)) work(ticket) }
    }

    @Throws(IOException::class)
    fun prefix(ticket: Long, key: String, url: String, bytes: Long) {
        if (!valid(ticket) || bytes <= 0) return
        val next = CacheWriter(
            factory.createDataSource(),
            DataSpec.Builder().setUri(url).setKey(key).setLength(bytes).build(),
            null,
            null
        )
        // Published so that cancel can stop this download from another thread.
        writer = next
        try {
            if (valid(ticket)) next.cache()
        } finally {
            // Clears the field only if it still holds this writer, not a newer one.
            if (writer === next) writer = null
        }
    }

    fun bytes() = cache.cacheSpace
    /**
     * Counts keys that have at least one cached span, even if they were cached only in part.
     */
    fun videos() = cache.keys.count { cache.getCachedSpans(it).isNotEmpty() }

    @Synchronized
    fun clear(done: (Exception?) -> Unit): Boolean {
        // Returns false if a clear is already running; only one runs at a time.
        if (!clearing.compareAndSet(false, true)) return false
        cancel()
        // The snapshot is taken after cancel, so it holds jobs that are stopping but have not yet
        // left activeJobs.
        val running = activeJobs.toList()
        executor.execute {
            var error: Exception? = null
            try {
                // All waits share one 30-second deadline: if the first wait takes 20 s, the rest
                // get 10 s together.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
                running.forEach {
                    if (!it.finished.await(
                            (deadline - System.nanoTime()).coerceAtLeast(0),
                            TimeUnit.NANOSECONDS
                        )
                    ) error("缓存下载尚未结束，请重试")
                }
                // Runs only if every job finished in time. A timeout throws from error before this
                // line, and done receives that exception.
                cache.keys.toList().forEach(cache::removeResource)
            } catch (failure: Exception) {
                error = failure
            } finally {
                // The flag is reset and done runs on the executor thread, whether or not the clear
                // succeeded.
                clearing.set(false)
                done(error)
            }
        }
        return true
    }

    @Throws(InterruptedException::class)
    internal fun closeForTest() {
        cancel()
        windowExecutor.shutdown()
        executor.shutdown()
        windowExecutor.awaitTermination(20, TimeUnit.SECONDS)
        executor.awaitTermination(20, TimeUnit.SECONDS)
        cache.release()
    }

    companion object {
        /**
         * 128 shl 30 is 137,438,953,472 bytes (128 GiB), the default limit.
         */
        const val LIMIT_BYTES = 128L shl 30

        @Volatile
        private var instance: VideoStore? = null

        /**
         * A lazy singleton with double-checked locking. It is built with the application context
         * rather than the caller's.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: VideoStore(
                context.applicationContext,
                File(context.cacheDir, "video-v013")
            ).also { instance = it }
        }
    }
}
