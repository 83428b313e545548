/*
 * Base for direct call commands sent over the socket or over REST; subclasses give the cmd and
 * type strings and the data object. requestId is fixed at construction, so both routes carry the
 * same id, while payload is rebuilt from dataObject on every read.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.UUID

/**
 * A direct-call request. The same frame goes over the socket or, when the socket is down, as the
 * body of the commands endpoint: {"cmd", "type", "request_id", "payload": dataObject}.
 */
internal abstract class DirectCallRequest(private val cmd: String, private val type: String) : WebSocketRequest, ApiRequest {
    override val requestId: String = UUID.randomUUID().toString()

    abstract val dataObject: JsonObject

    override val url: String
        get() = "/v1/direct_calls/commands"
    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true

    /**
     * For example: {"cmd":"CALL","type":"dial","request_id":"<uuid>","payload":{...}}.
     */
    override val payload: String
        get() = JsonObject().apply {
            addProperty("cmd", cmd)
            addProperty("type", type)
            addProperty("request_id", requestId)
            add("payload", dataObject)
        }.let { CommandFactory.gson.toJson(it) }
}
