/*
 * Sends an HTTP DELETE with a JSON body, which removes custom items from a call. The session token
 * is required, and the reply is parsed as DeleteCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Null keys delete every item: the body is then {}.
 */
internal class DeleteCustomItemsRequest(
    private val callId: String,
    private val customItemKeys: Set<String>?
) : ApiRequest, Respondable<DeleteCustomItemsResponse> {
    /**
     * The call id goes through urlEncodeUTF8 before it is placed in the path.
     */
    override val url: String
        get() = "/v1/direct_calls/${callId.urlEncodeUTF8()}/custom_items"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true
    /**
     * Example: keys {"x","y"} give {"keys":["x","y"]}. An empty set still adds the key and gives
     * {"keys":[]}, which is not the same as passing null.
     */
    override val payload: String
        get() = JsonObject().apply { customItemKeys?.let { add("keys", CommandFactory.gson.toJsonTree(it)) } }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = DeleteCustomItemsResponse::class.java
}
