/*
 * Holds one process-wide flag in an AtomicBoolean, so any thread can read or flip it.
 */
package com.sendbird.calls

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Build flags. isRunningOnTest is false in the library and set true by tests only.
 */
object BuildConfig {
    @JvmField
    val isRunningOnTest = AtomicBoolean(false)
}
