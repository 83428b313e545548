/*
 * General helpers: one runs a block after a delay on a single shared background thread, and the
 * other removes matching list elements in place.
 */
package com.sendbird.calls.internal.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Created on first use. Its one daemon thread runs delayed blocks one after another in due-time
 * order and does not keep the JVM alive.
 */
private val delayedExecutor: ScheduledExecutorService by lazy {
    Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "runDelayed").apply { isDaemon = true } }
}

/**
 * Runs [block] once after [delayMillis] on a shared background thread.
 */
internal fun runDelayed(delayMillis: Long, block: () -> Unit) {
    // The returned future is not kept, and an exception thrown by block stays inside that future.
    delayedExecutor.schedule(Runnable { block() }, delayMillis, TimeUnit.MILLISECONDS)
}

/**
 * Removes every element matching [predicate]; true if any was removed.
 */
internal fun <T> MutableList<T>.removeIfExists(predicate: (T) -> Boolean): Boolean {
    var removed = false
    // Removing through the iterator avoids a ConcurrentModificationException and visits every
    // element, so all matches are removed, not just the first.
    val iterator = iterator()
    while (iterator.hasNext()) {
        if (predicate(iterator.next())) {
            iterator.remove()
            removed = true
        }
    }
    return removed
}
