/*
 * Base for pushes that target one peer connection; the id is null when the JSON lacks it.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class SignalingPushCommand : DirectCallPushCommand() {
    @SerializedName("peer_connection_id")
    val peerConnectionId: String? = null
}
