/*
 * Packages collected log entries into a session-authenticated POST to /v1/sdk/debug_logs. The
 * payload getter rebuilds the JSON from the list on each read. It adds a fixed format version and
 * the overflow flag, then one object per log entry.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.util.LogCollector
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UploadLogsRequest(
        private val logs: List<LogCollector.Log>,
        private val isOverflowLogs: Boolean) : ApiRequest, Respondable<UploadLogsResponse> {

    /**
     * Sent as the "version" field of every upload and fixed at 1.
     */
    private val version = 1

    override val method = HttpRequestMethod.POST
    override val isSessionTokenRequired = true
    override val url: String
        get() = "/v1/sdk/debug_logs"

    override val payload: String
        get() {
            val json = JsonObject()
            json.addProperty("version", this.version)
            json.addProperty("is_overflow_logs", this.isOverflowLogs)

            // With an empty list the "logs" key is left out entirely rather than sent as an empty
            // array.
            if (logs.isNotEmpty()) {
                val jsonArray = JsonArray()
                for (log in this.logs) {
                    val jsonLog = JsonObject()
                    jsonLog.addProperty("log_dt", log.timestamp)
                    jsonLog.addProperty("log_level", log.logLevel.toString())
                    jsonLog.addProperty("log_message", log.message)
                    jsonArray.add(jsonLog)
                }
                json.add("logs", jsonArray)
            }

            // The shared CommandFactory.gson instance turns the tree into the request body string.
            return CommandFactory.gson.toJson(json)
        }

    override val responseClass: Class<*>
        get() = UploadLogsResponse::class.java
}
