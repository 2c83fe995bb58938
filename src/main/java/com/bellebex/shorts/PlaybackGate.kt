/*
 * Coordinates playback preparation between threads with two one-shot latches and volatile flags.
 * approve, stopReads and cancel set flags and release latches under one lock, while readers wait
 * or call check.
 */
package com.bellebex.shorts

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PlaybackGate(val prefixBytes: Long) {
    /**
     * decision is released by approve, stopReads or cancel. authorization is released only by
     * approve or cancel.
     */
    private val decision = CountDownLatch(1)
    private val authorization = CountDownLatch(1)
    @Volatile var approved = false
        private set
    @Volatile var cancelled = false
        private set

    @Synchronized
    fun approve() {
        approved = true
        authorization.countDown()
        decision.countDown()
    }
    @Synchronized
    fun stopReads() {
        cancelled = true
        decision.countDown()
    }
    @Synchronized
    fun cancel() {
        stopReads()
        authorization.countDown()
    }
    fun awaitApproval(): Boolean = decision.await(10, TimeUnit.MINUTES) && approved && !cancelled
    /**
     * This returns false on timeout or after a cancel without approval.
     */
    fun awaitConfirmation(): Boolean = authorization.await(20, TimeUnit.SECONDS) && approved
    fun check() {
        if (cancelled) throw IOException("Playback preparation cancelled")
    }
}
