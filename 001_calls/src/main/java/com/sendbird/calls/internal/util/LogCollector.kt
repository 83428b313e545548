/*
 * Keeps a bounded in-memory buffer of log entries, which Logger feeds through addLog because the
 * constructor registers this instance as Logger's collector. flush selects the entries at or above
 * a requested severity and sends them in one upload request with the overflow flag. It then
 * empties the buffer and resets the flag.
 */
package com.sendbird.calls.internal.util

import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.UploadLogsRequest
import com.sendbird.calls.internal.util.Logger.LogLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

internal class LogCollector(
    private val commandSender: CommandSender
) {

    internal class Log(
        val timestamp: Long,
        val logLevel: LogLevel,
        var message: String
    ) {
        override fun toString(): String {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            return "[${format.format(Date(timestamp))}][$logLevel]$message"
        }
    }

    /**
     * Once the buffer holds this many entries, each new entry evicts the oldest one and marks the
     * buffer as overflowed.
     */
    internal var maxLogCount = 500
    internal val logs = ConcurrentLinkedQueue<Log>()
    internal var isOverflowLogs = false

    init {
        Logger.logCollector = this
    }

    @Synchronized
    internal fun addLog(logLevel: LogLevel, message: String) {
        val log = Log(System.currentTimeMillis(), logLevel, message)
        if (logs.size >= maxLogCount) {
            isOverflowLogs = true
            logs.remove()
        }
        logs.add(log)
    }

    @Synchronized
    internal fun flush(logLevel: LogLevel): List<Log> {
        // Keep logs up to the requested level and mask private data before uploading.
        val flushLogs = logs.filter { it.logLevel.ordinal <= logLevel.ordinal }.map {
            it.apply {
                message = maskPrivateData(message)
            }
        }
        if (flushLogs.isNotEmpty()) {
            commandSender.send(UploadLogsRequest(flushLogs, isOverflowLogs)) { _, e ->
                if (e != null) {
                    Logger.w("uploadLogs($logLevel) failed: $e")
                }
            }
        }
        // Every buffered entry is cleared, including those the level filter left out of the
        // upload.
        logs.clear()
        isOverflowLogs = false
        return flushLogs
    }
}
