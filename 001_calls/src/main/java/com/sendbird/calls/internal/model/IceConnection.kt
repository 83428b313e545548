package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The selected candidate pair's local side, as ConnectedRequest reports it.
 */
internal class IceConnection(
    @SerializedName("candidate_type") val candidateType: String = "",
    @SerializedName("relay_protocol") val relayProtocol: String = "",
    @SerializedName("ip") val ip: String = "",
    @SerializedName("port") val port: Int = 0,
    @SerializedName("protocol") val protocol: String = ""
)
