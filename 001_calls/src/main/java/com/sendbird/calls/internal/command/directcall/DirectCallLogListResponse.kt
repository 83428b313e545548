/*
 * Holds one page of call logs: the logs themselves, a next token, and whether more pages follow.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DirectCallLogListResponse : ApiResponse {
    @SerializedName("call_logs")
    val directCallLogs: List<DirectCallLog> = listOf()

    @SerializedName("next")
    val nextToken: String? = null

    /**
     * Private so that callers read it only through hasNext(); it is false when the JSON omits it.
     */
    @SerializedName("has_next")
    private val _hasNext: Boolean = false

    fun hasNext(): Boolean = _hasNext
}
