/*
 * Routes each log call to Android's log under one tag and, separately from printing, hands it to
 * the registered LogCollector when one exists. Whether a line prints depends on level, compared by
 * enum order, or on DEBUG_ENABLED; debug and verbose lines print only with DEBUG_ENABLED.
 */
package com.sendbird.calls.internal.util

import android.util.Log
import java.util.Locale

object Logger {

    internal enum class LogLevel {
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE;

        override fun toString(): String = super.toString().lowercase(Locale.ROOT)
    }

    internal var logCollector: LogCollector? = null

    private const val TAG = "SendBirdCalls"

    internal var DEBUG_ENABLED = false

    internal var level: LogLevel = LogLevel.NONE

    @JvmStatic
    fun sendLogsToServer(logLevel: String?) {
        logLevel?.let {
            // The enum name is matched case-insensitively, so "warning" flushes WARNING and more
            // severe entries; a name outside the enum makes valueOf throw
            // IllegalArgumentException, and null does nothing.
            logCollector?.flush(LogLevel.valueOf(it.uppercase(Locale.ROOT)))
        }
    }

    @JvmStatic
    fun e(message: String) {
        // With level DEBUG or VERBOSE this range check fails, so errors print only when
        // DEBUG_ENABLED is set.
        if (level >= LogLevel.ERROR && level <= LogLevel.INFO) {
            Log.e(TAG, message)
        } else if (DEBUG_ENABLED) {
            Log.e(TAG, message)
        }
        logCollector?.addLog(LogLevel.ERROR, message)
    }

    @JvmStatic
    fun w(message: String) {
        if (level >= LogLevel.WARNING && level <= LogLevel.INFO) {
            Log.w(TAG, message)
        } else if (DEBUG_ENABLED) {
            Log.w(TAG, message)
        }
        logCollector?.addLog(LogLevel.WARNING, message)
    }

    @JvmStatic
    fun i(message: String) {
        if (level == LogLevel.INFO) {
            Log.i(TAG, message)
        } else if (DEBUG_ENABLED) {
            Log.i(TAG, message)
        }
        logCollector?.addLog(LogLevel.INFO, message)
    }

    @JvmStatic
    fun d(message: String) {
        if (DEBUG_ENABLED) {
            Log.d(TAG, message)
        }
        logCollector?.addLog(LogLevel.DEBUG, message)
    }

    @JvmStatic
    fun v(message: String) {
        if (DEBUG_ENABLED) {
            Log.v(TAG, message)
        }
        logCollector?.addLog(LogLevel.VERBOSE, message)
    }
}
