/*
 * Makes an HTTP POST that reports a call's ICE connection together with a flag for whether this is
 * a reconnection. It needs the session token and implements no Respondable, so no reply type is
 * parsed.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.model.IceConnection
import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Reports the selected candidate pair once per connection, without a handler.
 */
internal class ConnectedRequest(
    private val callId: String,
    private val iceConnection: IceConnection,
    private val isReconnection: Boolean
) : ApiRequest {
    /**
     * The call id goes through urlEncodeUTF8 before it is placed in the path.
     */
    override val url: String
        get() = "/v1/direct_calls/${callId.urlEncodeUTF8()}/connected"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * Example: a first connection gives {"ice_connection":{...},"is_reconnection":false}. The ICE
     * connection is serialized by the shared gson as a nested tree.
     */
    override val payload: String
        get() = JsonObject().apply {
            add("ice_connection", CommandFactory.gson.toJsonTree(iceConnection))
            addProperty("is_reconnection", isReconnection)
        }.let { CommandFactory.gson.toJson(it) }
}
