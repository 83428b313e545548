/*
 * Describes a session-authenticated POST to /v1/rooms that creates a room. The payload getter
 * rebuilds the JSON from roomParams on each read, and the reply is parsed as CreateRoomResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.RoomParams
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CreateRoomRequest(private val roomParams: RoomParams): RoomRequest(), Respondable<CreateRoomResponse> {

    override val url: String
        get() = "/v1/rooms"

    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST

    override val isSessionTokenRequired: Boolean = true

    override val payload: String
        get() {
            val json = JsonObject()
            // The room type is sent under "type" in its asString form.
            json.addProperty("type", roomParams.roomType.asString)

            // An empty customItems leaves the "custom_items" key out instead of sending an empty
            // object. Otherwise each entry becomes one property of that object.
            if (roomParams.customItems.isNotEmpty()) {
                val customItemsJson = JsonObject()
                for ((key, value) in roomParams.customItems) {
                    customItemsJson.addProperty(key, value)
                }
                json.add("custom_items", customItemsJson)
            }
            return CommandFactory.gson.toJson(json)
        }

    override val responseClass: Class<*>
        get() = CreateRoomResponse::class.java
}
