/*
 * Sends an HTTP PUT that adds or changes custom items on a call. The session token is required,
 * and the reply is parsed as UpdateCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.toJsonObject
import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UpdateCustomItemsRequest(
    private val callId: String,
    private val customItems: Map<String, String>
) : ApiRequest, Respondable<UpdateCustomItemsResponse> {
    /**
     * The call id goes through urlEncodeUTF8 before it is placed in the path.
     */
    override val url: String
        get() = "/v1/direct_calls/${callId.urlEncodeUTF8()}/custom_items"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.PUT
    override val isSessionTokenRequired: Boolean = true
    /**
     * The map is non-null, so custom_items is always present. Example: {"k":"v"} becomes
     * {"custom_items":{...}}, converted with toJsonObject and then serialized by the shared gson.
     */
    override val payload: String
        get() = JsonObject().apply { add("custom_items", customItems.toJsonObject()) }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = UpdateCustomItemsResponse::class.java
}
