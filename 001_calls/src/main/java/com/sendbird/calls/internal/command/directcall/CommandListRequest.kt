/*
 * Makes an HTTP POST that fetches the command lists of several calls in one round trip. The
 * session token is required, and the reply is parsed as CommandListResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CommandListRequest(
    private val callIds: List<String>
) : ApiRequest, Respondable<CommandListResponse> {
    override val url: String
        get() = "/v1/direct_calls/command_lists"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * Example: ids a and b give {"call_ids":["a","b"]}, and an empty list gives {"call_ids":[]}.
     * The object is built and serialized again on each read.
     */
    override val payload: String
        get() = JsonObject().apply { add("call_ids", CommandFactory.gson.toJsonTree(callIds)) }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = CommandListResponse::class.java
}
