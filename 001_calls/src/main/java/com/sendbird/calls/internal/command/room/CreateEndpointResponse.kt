/*
 * Reply to the endpoint creation, holding the server's endpoint id and its answer SDP. Each stays
 * empty when the JSON lacks its key.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CreateEndpointResponse : ApiResponse {
    @SerializedName("endpoint_id")
    val endpointId: String = ""

    @SerializedName("sdp")
    val answerSdp: String = ""
}
