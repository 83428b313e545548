/*
 * Gson fills these fields from JSON. PeerConnectionClient.setConfiguration turns them into one
 * IceServer, or none when urls is null or empty, plus a transport policy.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The TURN server a call may use; null policy means ALL.
 */
internal class TurnCredential {
    @SerializedName("username")
    val username: String? = null

    @SerializedName("password")
    val password: String? = null

    @SerializedName("urls")
    val urls: List<String>? = null

    @SerializedName("transport_policy")
    val transportPolicy: TransportPolicy? = null
}
