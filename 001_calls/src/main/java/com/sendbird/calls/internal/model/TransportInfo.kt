/*
 * Holds the local ICE candidate details taken from the selected candidate pair and converts them
 * in two ways. toIceConnection replaces missing fields with empty strings and port 0, while toJson
 * passes the nullable fields to addNullable under snake_case keys.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class TransportInfo(
    val networkType: String?,
    val ip: String?,
    val port: Int?,
    val protocol: String?,
    val relayProtocol: String?,
    val candidateType: String?
) {
    fun toIceConnection(): IceConnection {
        return IceConnection(
            candidateType = candidateType ?: "",
            relayProtocol = relayProtocol ?: "",
            ip = ip ?: "",
            port = port ?: 0,
            protocol = protocol ?: ""
        )
    }

    fun toJson(): JsonObject {
        return JsonObject().apply {
            addNullable("network_type", networkType)
            addNullable("ip", ip)
            addNullable("port", port)
            addNullable("protocol", protocol)
            addNullable("relay_protocol", relayProtocol)
            addNullable("candidate_type", candidateType)
        }
    }
}
